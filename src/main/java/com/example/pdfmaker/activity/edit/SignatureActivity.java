/*
 * Lets the user hand-draw a signature on a blank canvas, pick a pen colour from the colour row,
 * and save the drawn area as a PNG whose absolute path goes back to the caller in the result
 * intent. initControl wires the buttons and posts initDoodle to the container, so the canvas is
 * built after layout, when the container height is known. The wrapper view sets mIsDoodle on any
 * touch, and the OK, clear and back handlers read it. Saving runs through mDoodle.save(), whose
 * onSaved callback crops, writes the file and finishes the activity.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.forward.androids.utils.Util;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_signature)
public class SignatureActivity extends BaseFragmentActivity {

    /**
     * Result extra holding the saved PNG's absolute path; it is set only in onSaved after the file
     * is written.
     */
    public static final String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    @ViewInject(R.id.doodle_container)
    private FrameLayout doodle_container;

    @ViewInject(R.id.btn_clear)
    Button btn_clear;

    @ViewInject(R.id.cv_ok)
    CardView cv_ok;

    @ViewInject(R.id.tv_place_holder)
    TextView tv_place_holder;

    private DoodleView mDoodleView;
    private IDoodle mDoodle;

    private DoodleOnTouchGestureListener mTouchGestureListener;

    /**
     * The canvas is screen-wide and as tall as the container, or screen-tall if the container is
     * not measured yet. The new int array is zero-filled, so every ARGB pixel starts fully
     * transparent; for example, a 1080-pixel-wide screen with a 900-pixel container gives a
     * 1080x900 bitmap from 972,000 ints.
     */
    private Bitmap createEmptyBitmap() {
        int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mCtx.getResources().getDisplayMetrics().heightPixels;
        int viewHeight = doodle_container.getHeight();
        if (viewHeight == 0) {
            viewHeight = mCtx.getResources().getDisplayMetrics().heightPixels;
        }
        return Bitmap.createBitmap(new int[screenWidth * viewHeight], screenWidth, viewHeight, Bitmap.Config.ARGB_8888);
    }

    @ViewInject(R.id.ll_color_container)
    LinearLayout ll_color_container;

    /**
     * A new listener is made for each colour option. Each option must be a LinearLayout whose
     * first child is a CardView. The pen colour comes from the card's background colour, not its
     * tag, so the tag only picks which analytics event is logged; an unknown tag logs nothing but
     * still changes the colour.
     */
    private View.OnClickListener cv_color_selected() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalColorView();
                LinearLayout parent = (LinearLayout) view;
                parent.setBackground(getDrawableByRsid(R.drawable.shape_white_circle));
                CardView cardView = (CardView) parent.getChildAt(0);
                String cardViewTag = Utility.getSafeString(cardView.getTag());
                if ("#000000".equals(cardViewTag)) {
                    FirebaseUtils.logEvent("HANDWRITTENSIGN_BLACK_TAP");
                } else if ("#297EE6".equals(cardViewTag)) {
                    FirebaseUtils.logEvent("HANDWRITTENSIGN_BLUE_TAP");
                } else if ("#FA4A4A".equals(cardViewTag)) {
                    FirebaseUtils.logEvent("HANDWRITTENSIGN_RED_TAP");
                }
                int defaultColor = cardView.getCardBackgroundColor().getDefaultColor();
                mDoodleView.setColor(new DoodleColor(defaultColor));
                mDoodleView.resetAllItemColor();
            }
        };
    }

    /**
     * Clears the highlight from every option before the tapped one is highlighted. The cast means
     * the container may hold only LinearLayouts.
     */
    private void normalColorView() {
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout) ll_color_container.getChildAt(i);
            parent.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sees every touch before the doodle handles it, so the flags are set and the placeholder is
     * hidden as soon as the user touches the canvas.
     */
    class DoodleViewWrapper extends DoodleView {

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean onlyLoadBitmap, IDoodleListener doodleListener) {
            super(context, bitmap, onlyLoadBitmap, doodleListener);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // mIsRecorded is never reset, not even by clear, so the write event is logged at most
            // once per activity instance.
            if (!mIsRecorded) {
                FirebaseUtils.logEvent("HANDWRITTENSIGN_SIGNATURE_WRITE");
            }
            mIsRecorded = true;
            mIsDoodle = true;
            tv_place_holder.setVisibility(View.INVISIBLE);
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * True after any touch on the canvas and false again after clear. It decides whether OK may
     * save and whether back asks before leaving.
     */
    private boolean mIsDoodle;
    boolean mIsRecorded = false;
    private void initDoodle() {
        Bitmap emptyBitmap = createEmptyBitmap();
        // Makes the container exactly as tall as the canvas, so the view added below matches the
        // bitmap.
        doodle_container.getLayoutParams().height = emptyBitmap.getHeight();
        mDoodleView = new DoodleViewWrapper(mCtx, emptyBitmap, true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {

                // Crops to the rectangle from getValidateRect, clamped so it stays inside the
                // bitmap and createBitmap does not get an out-of-range area. Example: a
                // 1080-pixel-wide bitmap with left 1000 and right 1100 gives width 100, which is
                // clamped to 80.
                Rect validateRect = mDoodleView.getValidateRect();
                int cropWidth = validateRect.right - validateRect.left;
                int cropHeight = validateRect.bottom - validateRect.top;
                if (cropWidth > bitmap.getWidth() - validateRect.left) {
                    cropWidth = bitmap.getWidth() - validateRect.left;
                }
                if (cropHeight > bitmap.getHeight() - validateRect.top) {
                    cropHeight = bitmap.getHeight() - validateRect.top;
                }
                // An empty crop finishes without setResult, so the caller gets RESULT_CANCELED and
                // no path.
                if (cropHeight == 0 || cropWidth == 0) {
                    finish();
                } else {
                    Bitmap fBitmap = Bitmap.createBitmap(bitmap, validateRect.left, validateRect.top, cropWidth, cropHeight);
                    File dir = new File(PathUtils.getImageSignRootPath());
                    // The file name is the current time in milliseconds. mkdirs must run before
                    // the stream is opened, because FileOutputStream fails when the folder does
                    // not exist.
                    File sign = new File(dir, System.currentTimeMillis() + ".png");
                    dir.mkdirs();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(sign);
                        fBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        Intent intent = new Intent();
                        intent.putExtra(KEY_IMAGE_PATH, sign.getAbsolutePath());
                        // The result is set before finish so the calling activity receives the
                        // path.
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a write error the activity stays open and shows a toast, so the user
                        // can try again.
                        Utility.toastMakeError(mCtx, getString(R.string.save_err));
                    } finally {
                        Util.closeQuietly(fos);
                        // Runs whether the write worked or not: closes the stream and hands
                        // control back to the doodle library.
                        callback.run(); // call this method to continue
                    }
                }
            }

            @Override
            public void onReady(IDoodle doodle) {
                // Default pen: a 3dp hand-writing brush in black. This is set only when the view
                // becomes ready, not on each colour tap.
                mDoodle.setSize(Utility.dip2px(mCtx, 3));
                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setColor(new DoodleColor(Color.BLACK));
            }
        });
        // The same object as mDoodleView, kept through the IDoodle interface for clear and save.
        mDoodle = mDoodleView;
        // Both selection callbacks are empty, so touches only draw strokes.
        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
            }

            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
            }
        });
        DoodleTouchDetector mDetector = new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(mDetector);
        mDoodleView.setIsDrawableOutside(false);
        doodle_container.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onBaseCreate() {

    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("HANDWRITTENSIGN_DISPLAY");
        setStatusTitle(getResources().getString(R.string.draw_your_signature));
        // Posting waits until the container has been laid out, so createEmptyBitmap can read a
        // real height.
        doodle_container.post(new Runnable() {
            @Override
            public void run() {
                initDoodle();
            }
        });
        // The title-bar Clear button just clicks btn_clear, so both share the same logging and
        // reset.
        setRightBtnText(getResources().getString(R.string.clear), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_clear.performClick();
            }
        });

        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            ll_color_container.getChildAt(i).setOnClickListener(cv_color_selected());
        }
        // Resets mIsDoodle and shows the placeholder again; mIsRecorded keeps its value.
        btn_clear.setOnClickListener((View view) -> {
            FirebaseUtils.logEvent("HANDWRITTENSIGN_CLEAR_TAP");
            mIsDoodle = false;
            mDoodle.clear();
            tv_place_holder.setVisibility(View.VISIBLE);
        });
        // Saving is refused until something has been drawn. Otherwise save() hands the bitmap to
        // onSaved, which finishes the activity.
        cv_ok.setOnClickListener((View view) -> {
            FirebaseUtils.logEvent("HANDWRITTENSIGN_NEXT_TAP");
            if (!mIsDoodle) {
                Utility.toastMakeError(mCtx, "Please sign on the screen");
                return;
            }
            mDoodle.save();
        });
    }

    @Override
    public void initData() {

    }

    public static String KEY_SIGNATURE_DATA = "KEY_SIGNATURE_DATA";

    /**
     * After drawing, the user must confirm the discard dialog; OK finishes with no result set and
     * Cancel stays on the screen. With nothing drawn, the base back handling runs.
     */
    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEvent("HANDWRITTENSIGN_EXIT_TAP");
        if (mIsDoodle) {
            ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    finish();
                }
            });
        } else {
            super.onBackClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        // Passes a null view; the drawn branch of onBackClick does not use it.
        onBackClick(null);
        logDeviceBack();
    }

    /**
     * The context must be an Activity because of the cast. The path returns to it in
     * onActivityResult under RQ_SIGNATURE and KEY_IMAGE_PATH.
     */
    public static void navThis(Context context) {
        Intent intent = new Intent(context, SignatureActivity.class);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SIGNATURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the stored prompt flag is false, the prompt is shown 300 ms after each resume.
        if (!SpUtils.getSignaturePrompt()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showSignaturePrompt(mCtx);
                }
            }, 300);
        }
    }
}
