package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodleParams;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Draws over one page image: type 1 hides (smudges) areas with the mosaic pen, type 2 marks the
 * page up with a coloured brush. OK saves the page with the drawing as a JPEG under
 * DoodleParams.mSavePath and returns its path under KEY_IMAGE_PATH.
 */
@ContentView(R.layout.activity_doodle)
public class DoodleActivity extends BaseFragmentActivity {

    /**
     * Result extra holding the saved image path; CutActivity and MulPageListEditActivity read it
     * for request code 257.
     */
    public static final String KEY_IMAGE_PATH = "key_image_path";

    /** DoodleParams.mDoodleType: hide areas with the mosaic pen. */
    public static final int DOODLE_TYPE_SMUDGE = 1;
    /** DoodleParams.mDoodleType: mark up with the brush. */
    public static final int DOODLE_TYPE_ANNOTATE = 2;

    @ViewInject(R.id.doodle_container)
    FrameLayout doodle_container;

    @ViewInject(R.id.ll_color_container)
    LinearLayout ll_color_container;

    @ViewInject(R.id.tv_save)
    TextView tv_save;

    private DoodleParams mDoodleParams;
    private ImageFile mImageFile;

    private DoodleView mDoodleView;
    private IDoodle mDoodle;
    private DoodleOnTouchGestureListener mTouchGestureListener;

    /**
     * Set by the first touch on the canvas and cleared by "clear". Without a drawing OK closes the
     * screen without a result.
     */
    private boolean mIsDoodle = false;

    private static final String KEY_PARAMS = "key_doodle_params";
    private static final String KEY_IMAGE_FILE = "imageFile";

    /**
     * The result (KEY_IMAGE_PATH) comes back to the caller's onActivityResult under requestCode.
     */
    public static void startActivityForResult(Activity activity, DoodleParams params, ImageFile imageFile, int requestCode) {
        Intent intent = new Intent(activity, DoodleActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        intent.putExtra(KEY_IMAGE_FILE, imageFile);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 1 = smudge (hide), 2 = annotate (markup).
     */
    public int getDoodleTypeDoodle() {
        return mDoodleParams.mDoodleType;
    }

    @Override
    public void onBaseCreate() {
        mDoodleParams = mIntent.getParcelableExtra(KEY_PARAMS);
        mImageFile = (ImageFile) mIntent.getSerializableExtra(KEY_IMAGE_FILE);
    }

    @Override
    public void initControl() {
        if (mDoodleParams.mDoodleType == DOODLE_TYPE_SMUDGE) {
            setStatusTitle("Hide");
            ll_color_container.setVisibility(View.GONE);
        } else {
            setStatusTitle("Markup");
            ll_color_container.setVisibility(View.VISIBLE);
            for (int i = 0; i < ll_color_container.getChildCount(); i++) {
                ll_color_container.getChildAt(i).setOnClickListener(onColorSelected());
            }
        }

        setRightBtnText("Clear", v -> {
            if (mDoodle == null) return;
            mIsDoodle = false;
            mDoodle.clear();
        });

        tv_save.setOnClickListener(v -> {
            if (mDoodle == null) return;
            if (!mIsDoodle) {
                // Nothing drawn: the page is unchanged, so there is nothing to return.
                finish();
                return;
            }
            mDoodle.save();
        });

        // Posted so the container is laid out before the canvas is built.
        doodle_container.post(new Runnable() {
            @Override
            public void run() {
                initDoodle();
            }
        });
    }

    @Override
    public void initData() {
    }

    /**
     * The page as it is shown now (its view path, e.g. after a crop), or the params' image when
     * the page has no such file.
     */
    private String getSourcePath() {
        if (mImageFile != null) {
            String szViewPath = mImageFile.getViewImagePath();
            if (!Utility.isNullOrEmpty(szViewPath) && new File(szViewPath).exists()) {
                return szViewPath;
            }
        }
        return mDoodleParams.mImagePath;
    }

    class DoodleViewWrapper extends DoodleView {

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean onlyLoadBitmap, IDoodleListener doodleListener) {
            super(context, bitmap, onlyLoadBitmap, doodleListener);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            mIsDoodle = true;
            return super.dispatchTouchEvent(event);
        }
    }

    private void initDoodle() {
        if (isFinishing()) return;
        Bitmap bitmap = null;
        String szSource = getSourcePath();
        try {
            if (!Utility.isNullOrEmpty(szSource)) {
                bitmap = BitmapFactory.decodeFile(szSource);
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        if (bitmap == null) {
            XLog.e("DoodleActivity: cannot decode " + szSource);
            Utility.toastMakeError(mCtx, getResources().getString(R.string.tip6));
            finish();
            return;
        }

        // One paint unit is 1% of the picture's shorter side, so strokes look alike on any
        // resolution; sizes are in bitmap pixels.
        final float fUnit = Math.max(1f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 100f);
        mDoodleView = new DoodleViewWrapper(mCtx, bitmap, true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap doodleBitmap, Runnable callback) {
                String szSavedPath = saveDoodleBitmap(doodleBitmap);
                callback.run();
                if (Utility.isNullOrEmpty(szSavedPath)) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.opera_fail));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_IMAGE_PATH, szSavedPath);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onReady(IDoodle doodle) {
                // mDoodle is assigned right after the constructor; onReady comes once the view is
                // laid out.
                doodle.setShape(DoodleShape.HAND_WRITE);
                if (mDoodleParams.mDoodleType == DOODLE_TYPE_SMUDGE) {
                    doodle.setPen(DoodlePen.MOSAIC);
                    doodle.setSize(fUnit * mDoodleParams.mPaintUnitSize * 4);
                } else {
                    doodle.setPen(DoodlePen.BRUSH);
                    doodle.setSize(fUnit * mDoodleParams.mPaintUnitSize);
                    doodle.setColor(new DoodleColor(getDefaultMarkupColor()));
                }
            }
        });
        mDoodle = mDoodleView;
        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
            }

            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
            }
        });
        DoodleTouchDetector detector = new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(detector);
        mDoodleView.setIsDrawableOutside(false);
        doodle_container.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The first swatch's colour; the params' paint colour when the row is empty.
     */
    private int getDefaultMarkupColor() {
        if (ll_color_container.getChildCount() > 0) {
            View child = ll_color_container.getChildAt(0);
            Object tag = child.getTag();
            if (tag != null) {
                try {
                    return Color.parseColor(Utility.getSafeString(tag));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return mDoodleParams.mPaintColor;
    }

    /**
     * Each swatch carries its colour as an "#RRGGBB" tag. The pick applies to new strokes only.
     */
    private View.OnClickListener onColorSelected() {
        return view -> {
            if (mDoodle == null) return;
            try {
                int color = Color.parseColor(Utility.getSafeString(view.getTag()));
                mDoodle.setColor(new DoodleColor(color));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * A directory save path gets "doodle_<time>.jpg" inside it; otherwise the path is the file.
     * Returns "" when writing fails.
     */
    private String saveDoodleBitmap(Bitmap bitmap) {
        String szSavePath = mDoodleParams.mSavePath;
        if (Utility.isNullOrEmpty(szSavePath)) return "";
        File file;
        if (mDoodleParams.mSavePathIsDir) {
            File dir = new File(szSavePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            file = new File(dir, "doodle_" + sdf.format(new Date()) + ".jpg");
        } else {
            file = new File(szSavePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        return BitmapUtils.saveBitmap(bitmap, file.getAbsolutePath(), 100);
    }
}
