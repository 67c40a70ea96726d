package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;

/**
 * The single-page crop screen. It shows one page image in the polygon cropper, lets the user drag
 * the four corners, switch between the detected corners and the whole image, and rotate. OK warps
 * the image to the chosen quad, turns it by the chosen rotation and saves it under the crop folder.
 * <p>
 * Started with navThis (a page list, as the camera, the import and CutActivity do), the first page
 * takes the cropped file as its view path and the edit screen CutActivity follows. Started with
 * only an "imagePath" extra (CutActivity's crop button), the cropped file goes back as the result
 * extras "imagePath" (the source) and "newImagePath" (the cropped file).
 */
public class Cut2Activity extends BaseActivity {

    @ViewInject(R.id.backView)
    ImageView backView;

    @ViewInject(R.id.cropImageView)
    CropImageView mCropImageView;

    @ViewInject(R.id.ll_rotate_left)
    LinearLayout ll_rotate_left;

    @ViewInject(R.id.ll_rotate_right)
    LinearLayout ll_rotate_right;

    @ViewInject(R.id.ll_all)
    LinearLayout ll_all;

    @ViewInject(R.id.tv_all_auto)
    TextView tv_all_auto;

    @ViewInject(R.id.img_all_auto)
    ImageView img_all_auto;

    @ViewInject(R.id.tv_crop_finish)
    TextView tv_crop_finish;

    private String from;
    private PdfFile pdfFile;
    private ArrayList<ImageFile> mImageFileList;

    /**
     * The page being cropped: the first list entry, or a page built from the "imagePath" extra.
     */
    private ImageFile mImageFile;

    /**
     * True when only "imagePath" was given; the crop then goes back as the activity result.
     */
    private boolean mIsSingleImagePath;

    /**
     * Decoded once from the page's original imagePath; the detected corners (cropRealPoints) are
     * in its pixels.
     */
    private Bitmap mBitmap;

    /**
     * Clockwise rotation chosen here, in degrees. The cropper shows its bitmap turned by it; its
     * points stay in the unrotated bitmap's pixels.
     */
    private int mRotateDegree = 0;

    private CaptureEngine mEngine;

    /**
     * Starts this screen for the first image of the list, under "arrayImages", with "from" and
     * "pdfFile". The context must be an Activity, because it is cast to one to set the slide-in
     * transition.
     */
    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> imageFileList) {
        Intent intent = new Intent();
        intent.setClass(ctx, Cut2Activity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", imageFileList);
        intent.putExtras(bundle);
        intent.putExtra("from", from);
        intent.putExtra("pdfFile", pdfFile);

        ctx.startActivity(intent);
        ((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut2);

        Intent intent = getIntent();
        mImageFileList = (ArrayList<ImageFile>) intent.getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
        from = intent.getStringExtra("from");

        if (mImageFileList != null && mImageFileList.size() > 0) {
            mImageFile = mImageFileList.get(0);
        } else {
            String imagePath = intent.getStringExtra("imagePath");
            if (!Utility.isNullOrEmpty(imagePath)) {
                mIsSingleImagePath = true;
                mImageFile = new ImageFile();
                mImageFile.imagePath = imagePath;
            }
        }

        mEngine = new CaptureEngine(mCtx);

        initView();
        initData();
    }

    @Override
    protected void initView() {
        super.initView();

        backView.setOnClickListener(v -> {
            finish();
        });

        mCropImageView.setAutoZoomEnabled(false);
        mCropImageView.setShowCropOverlay(true);

        ll_rotate_left.setOnClickListener(v -> {
            mRotateDegree -= 90;
            mCropImageView.rotateImage(-90);
        });

        ll_rotate_right.setOnClickListener(v -> {
            mRotateDegree += 90;
            mCropImageView.rotateImage(90);
        });

        // Toggles between the detected corners and the whole image. The label names what the next
        // tap does, so "All" is shown while the detected quad is active.
        ll_all.setOnClickListener(v -> {
            if (mBitmap == null || mImageFile.cropRealPoints == null) return;
            if (mIsWholeImage) {
                mCropImageView.setCropPoints(mImageFile.cropRealPoints);
                showAllAutoLabel(false);
            } else {
                mCropImageView.setCropPoints(mCropImageView.getWholeCropPoints());
                showAllAutoLabel(true);
            }
        });

        tv_crop_finish.setOnClickListener(v -> {
            // A double tap must not start two saves.
            if (ClickUtils.isFastClick()) return;
            saveCrop();
        });
    }

    /**
     * True while the quad covers the whole image, false while it holds the detected corners.
     */
    private boolean mIsWholeImage = false;

    private void showAllAutoLabel(boolean isWholeImage) {
        mIsWholeImage = isWholeImage;
        tv_all_auto.setText(isWholeImage ? R.string.auto : R.string.all);
        img_all_auto.setImageResource(isWholeImage ? R.mipmap.ic_full_auto : R.mipmap.ic_full_all);
    }

    /**
     * Decodes the original image off the main thread. With auto-crop on and no corners yet, the
     * edges are detected on the same bitmap (handleBitmap stores them in cropRealPoints). The
     * crop points are set after the view has been laid out.
     */
    @Override
    protected void initData() {
        if (mImageFile == null) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.tip6));
            finish();
            return;
        }
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(mImageFile.imagePath);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                if (bitmap != null && mImageFile.cropRealPoints == null && GlobalSetting.isAutoCrop) {
                    handleBitmap(bitmap, mImageFile);
                }
                return bitmap;
            }

            @Override
            public void onMainExecute(Object o) {
                if (isDestroy) return;
                if (o == null) {
                    XLog.e("Cut2Activity: cannot decode " + mImageFile.imagePath);
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.tip6));
                    finish();
                    return;
                }
                mBitmap = (Bitmap) o;
                mCropImageView.setImageBitmap(mBitmap);

                // Without detected corners there is nothing to switch back to.
                if (mImageFile.cropRealPoints == null) {
                    ll_all.setVisibility(View.GONE);
                } else {
                    ll_all.setVisibility(View.VISIBLE);
                    showAllAutoLabel(false);
                }

                mCropImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroy) return;
                        if (mImageFile.cropRealPoints != null) {
                            mCropImageView.setCropPoints(mImageFile.cropRealPoints);
                        } else {
                            mCropImageView.setCropPoints(mCropImageView.getWholeCropPoints());
                        }
                    }
                });
            }
        });
    }

    /**
     * Warps the bitmap to the current quad, turns it by the chosen rotation and saves it as "cropped_<time>.jpg" in the crop folder. The output size comes from the quad and snaps
     * to a paper size when the aspect is within DEFAULT_DISTANCE_ASPECT_VALUE of one, as in the
     * multi-page editor.
     */
    private void saveCrop() {
        final Bitmap source = mCropImageView.getBitmap();
        if (source == null) return;
        final float[] cropPoints = mCropImageView.getPolygonViewCropPoints();

        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                try {
                    Bitmap endBitmap = source;
                    if (cropPoints != null) {
                        int[] arrSizePaper = new int[2];
                        mEngine.ComputeBitmapSizeByPoints(cropPoints, arrSizePaper);
                        int[] objSize = new int[2];
                        if (mEngine.MinDistanceFromPapersAspect(arrSizePaper, objSize) < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE) {
                            arrSizePaper[0] = objSize[0];
                            arrSizePaper[1] = objSize[1];
                        }
                        if (arrSizePaper[0] > 0 && arrSizePaper[1] > 0) {
                            endBitmap = mEngine.WrapBitmap(source, cropPoints, arrSizePaper[0], arrSizePaper[1]);
                        }
                    }
                    if (endBitmap != null && mRotateDegree % 360 != 0) {
                        endBitmap = BitmapUtils.rotateBitmap(mRotateDegree, endBitmap);
                    }
                    if (endBitmap == null) return "";

                    File newFile = new File(PathUtils.getCropImagePath(),
                            "cropped_" + Utility.getStrDateByCurrentDate() + ".jpg");
                    return BitmapUtils.saveBitmap(endBitmap, newFile.getAbsolutePath(), 100);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    return "";
                }
            }

            @Override
            public void onMainExecute(Object o) {
                String newImagePath = Utility.getSafeString(o);
                if (Utility.isNullOrEmpty(newImagePath)) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.opera_fail));
                    return;
                }
                XLog.i("Cut2Activity cropped -> " + newImagePath);
                onCropSaved(newImagePath, cropPoints);
            }
        });
    }

    /**
     * The single-path form returns both paths. Otherwise the page keeps its original imagePath
     * (so a later crop starts from the original again), shows the cropped file, and the list goes
     * on to the edit screen. The corners are kept as cropRealPoints only when the image was not
     * rotated, as a later crop from the original would not turn it again.
     */
    private void onCropSaved(String newImagePath, float[] cropPoints) {
        if (mIsSingleImagePath) {
            Intent data = new Intent();
            data.putExtra("imagePath", mImageFile.imagePath);
            data.putExtra("newImagePath", newImagePath);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

        if (cropPoints != null && ((mRotateDegree % 360) + 360) % 360 == 0) {
            mImageFile.cropRealPoints = cropPoints;
        }
        mImageFile.setViewImagePath(newImagePath);
        mImageFile.imageTmpPath = newImagePath;

        CutActivity.navThis(mCtx, from, pdfFile, mImageFileList);
        finish();
    }
}
