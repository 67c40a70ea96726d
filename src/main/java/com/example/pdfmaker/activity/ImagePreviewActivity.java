/*
 * Shows the app-wide image list as a horizontal one-page-at-a-time pager, and keeps a thumbnail
 * strip of the app-wide selection list in step with it. Both lists are the shared objects held by
 * PdfApplication, so the select toggle and thumbnail delete change them in place for the screens
 * that follow. onCreate reads the launch extras before initData builds the views, because the
 * initial highlight and scroll position depend on them. Import runs each selected image through
 * compression, rotation, optional edge detection and A4 layout off the UI thread. The result is
 * then routed by the "from" extra.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.AddImageActivity;
import com.example.pdfmaker.adapter.PreviewPhotosAdapter;
import com.example.pdfmaker.adapter.SelectedPhotosAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.widget.PreviewRecyclerView;
import com.selrarix.CaptureEngine;
import com.top.zibin.luban.Luban;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 图片预览界面
 */

public class ImagePreviewActivity extends FragmentActivity implements
        PreviewPhotosAdapter.OnClickListener,SelectedPhotosAdapter.OnSelectedClickListener {

    /**
     * Pager data; it is the same list object as PdfApplication.mImageList, so the add-mark removal
     * in onCreate also changes the shared list.
     */
    private   ArrayList<ImageFile> mArrayDatas;
    /**
     * Selection shown in the thumbnail strip and handed to the next screen; it is the shared
     * PdfApplication list, mutated in place.
     */
    private   ArrayList<ImageFile> mSelectImageList;

    private RecyclerView rv_preview_selected_photos;
    private TextView importTextView ;
    private LinearLayoutManager lm;
    private PagerSnapHelper snapHelper;
    /**
     * Index in mArrayDatas of the centred page; the scroll listener compares against it to skip
     * repeated updates for the same page.
     */
    private int lastPosition = 0;

    /**
     * Import-button limit: 49 passes and 50 is rejected. Its digits are also the text swapped for
     * ImportActivity.MAX_SELECTED_COUNT in the tip4 message.
     */
    private  int nMaxCount = 49;
    /**
     * Casts context to Activity, so callers must pass an Activity or the cast throws; the result
     * comes back under ConstValue.RQ_SELECT_IMAGE_PREVIEW.
     */
    public static  void start(Context context, String from, String subFrom, PdfFile pdfFile, ImageFile imageFile, int selectIndex)
    {

        // These keys must match the ones read back in onCreate.
        Bundle data = new Bundle();
        data.putSerializable("pdfFile", pdfFile);
        data.putSerializable("imageFile", imageFile);
        data.putString("from", from);
        data.putString("subFrom", subFrom);
        data.putInt("selectIndex",selectIndex);
        Intent starter = new Intent(context, ImagePreviewActivity.class);
        starter.putExtras(data);
        ((Activity) context).startActivityForResult(starter,ConstValue.RQ_SELECT_IMAGE_PREVIEW);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_easy_photos);
        FirebaseUtils.logEvent("PREVIEWIMAGE_DISPLAY");
        Intent intent = getIntent();
        // Falls back to an empty list when the application has none, so the loops below and the
        // adapter never see null.
        mArrayDatas =  PdfApplication.mImageList;
        if(mArrayDatas == null)
        {
            mArrayDatas = new ArrayList<ImageFile>();
        }
        // Drops only the first add-mark entry, then stops. For example, [A, +, B] becomes [A, B];
        // the break also avoids walking indices that shifted after the removal.
        for(int i =0; i<mArrayDatas.size();i++)
        {
            if(mArrayDatas.get(i).isAddMark())
            {
                mArrayDatas.remove(i);
                break;
            }
        }
        mSelectImageList =   PdfApplication.mSelectImageList;
        if(mSelectImageList == null)
        {
            mSelectImageList = new ArrayList<ImageFile>();
        }
        // selectIndex defaults to 0, the pager's first page, when the extra is missing.
        mPdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
        imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
        from = intent.getStringExtra("from");
        mszSubfrom = intent.getStringExtra("subFrom");
        imageFileIndex = intent.getIntExtra("selectIndex", 0);
        // Must run after the fields above are set, because setThumbGallery reads imageFile and the
        // pager setup reads imageFileIndex.
        initData();
    }

    /**
     * Created lazily on the first handleBitmap call and reused for later images.
     */
    CaptureEngine mCaptureEngine;
    private String from;
    private PdfFile mPdfFile;
    private String mszSubfrom;
    private RelativeLayout mToolBar;
    ExportProgressDialog mExportProgressDlg;
    /**
     * Publishes from and subFrom to PageListActivity's static fields before anything else, so they
     * are set even when the selection is empty and only the toast shows.
     */
    private void importImage() {
        PageListActivity.FROM = from;
        PageListActivity.SUBFROM = mszSubfrom;
        if(mSelectImageList.size()>0) {


            // Two dialogs are used: ExportProgressDialog shows per-image progress, and ProgressDlg
            // drives the background work and its callback.
            mExportProgressDlg = new ExportProgressDialog(this);
            mExportProgressDlg.show();
            progressDlg = new ProgressDlg(this);
                    progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... strings) {
                    ArrayList<Bitmap> bitmapDataList = new ArrayList();
                    long llStart = System.currentTimeMillis();
                    int  i = 0;

                    new Compressor(ImagePreviewActivity.this)
                            .setDestinationDirectoryPath(PathUtils.getOriImageRootPath());
                    // Incremented for every image, detected or not, so it always equals i. With
                    // auto crop on and 12 images, only indices 0–9 get edge detection; scanIdCard
                    // imports detect every image.
                    int autoCropCount = 0;
                    for(i = 0; i<mSelectImageList.size();i++)
                    {

                        {
                            // Copied into a final local so the Runnable can capture it. Progress
                            // is posted before the image is processed, so the first image reports
                            // 0 of the total.
                            final int nCurrent = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mExportProgressDlg.setProgress(nCurrent, mSelectImageList.size());
                                }
                            });
                        }

                        ImageFile imageFile = mSelectImageList.get(i) ;
                        // Stamps each image with the filter type current in ViewEditFilterHelper
                        // at import time.
                        imageFile.filterType = ViewEditFilterHelper.getFilterType();
                        long llStartCompressor = System.currentTimeMillis();
                        // Luban writes a compressed copy into the original-image root and
                        // imagePath is repointed to it; on IOException imagePath keeps the source
                        // file and processing continues.
                        try {
                            imageFile.imagePath = Luban.with(ImagePreviewActivity.this)
                                    .setTargetDir(PathUtils.getOriImageRootPath())
                                    .get(imageFile.imagePath).getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        XLog.i("压缩图片耗时:索引-" + (i + 1) + "时长:" +(System.currentTimeMillis() - llStartCompressor) + " ms");

                        // When the file reports a rotation, the bitmap is rotated and saved under
                        // a date-based name with the same extension, and imagePath moves to it, so
                        // later decoding sees the upright image.
                        int rotationDegree = BitmapUtils.readPictureDegree(imageFile.imagePath);
                        Bitmap bitmapRotate;
                        if (rotationDegree != 0) {
                            bitmapRotate = BitmapUtils.rotateBitmap(rotationDegree, BitmapFactory.decodeFile(imageFile.imagePath));
                            long llStart1 = System.currentTimeMillis();
                            String szRotateImagePath = PathUtils.getOriImageRootPath() + File.separator + Utility.getStrDateByCurrentDate() + Utility.getFileExtends(imageFile.imagePath, true);
                            BitmapUtils.saveBitmap(bitmapRotate, szRotateImagePath, ConstValue.BITMAP_COMPRESS_QUALITY);
                            imageFile.imagePath = szRotateImagePath;
                            XLog.i("保存旋转图片耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - llStart1) + " ms");
                        } else {
                            bitmapRotate = BitmapFactory.decodeFile(imageFile.imagePath);
                        }

                        long llStart2 = System.currentTimeMillis();
                        Bitmap bitmapProcess =bitmapRotate;
                        // Edge detection runs for the first ten images when auto crop is on, or
                        // for every image when coming from scanIdCard.
                        if((GlobalSetting.isAutoCrop && autoCropCount < 10)
                                || "scanIdCard".equals(from))
                        {
                            // Only ID-card scans get the perspective warp; otherwise handleBitmap
                            // just records crop points and returns the decoded bitmap unchanged.
                            boolean needWrapBitmap = "scanIdCard".equals(from) ? true : false;
                            // The temp check-rect path is stored only for the duration of the
                            // detection call and cleared straight after.
                            SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
                            bitmapProcess = handleBitmap(BitmapFactory.decodeFile(imageFile.imagePath), imageFile, needWrapBitmap);
                            SpUtils.clearTempCheckRectPath();
                            imageFile.setDefaultAllAutoStatus(getResources().getString(R.string.all));
                        }
                        autoCropCount++;

                        // Both paths start at the compressed, rotated file; the ID-card branch
                        // below may replace szOriginA4Path.
                        imageFile.szCurrentImagePath = imageFile.imagePath;
                        imageFile.szOriginA4Path = imageFile.imagePath;

                        XLog.i("检测图片边缘耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - llStart2) + " ms");

                        // Single-sided ID cards are laid onto an A4 page, saved in the crop folder
                        // and used as the view image. The double-sided case is handled once all
                        // images are done.
                        if ("scanIdCard".equals(from)&&!mszSubfrom.equals("idCard_Double")) {
                            bitmapProcess = BaseActivity.createA4Page(bitmapProcess);
                            String szProcessA4Path = PathUtils.getCropImagePath() + File.separator + Utility.getStrDateByCurrentDate() + Utility.getFileExtends(imageFile.imagePath, true);
                            BitmapUtils.saveBitmap(bitmapProcess, szProcessA4Path, ConstValue.BITMAP_COMPRESS_QUALITY);
                            imageFile.setViewImagePath(szProcessA4Path);
                            imageFile.szOriginA4Path = szProcessA4Path;
                        }

                        // One bitmap per selected image, in selection order; the list is only
                        // consumed by handDoubleA4Page.
                        bitmapDataList.add(bitmapProcess);
                        imageFile.imageTmpPath = imageFile.imagePath;



                    }

                    Logger.i("TIMEMILSEC", "总耗时:" + (System.currentTimeMillis() - llStart) + " ms");

                    // subFrom must be non-null here for every import, since equals is called on it
                    // unconditionally.
                    if(mszSubfrom.equals("idCard_Double")) {
                        BaseActivity.handDoubleA4Page(bitmapDataList, mSelectImageList);
                    }

                    // The return value is unused; onMainExecute works from the mutated
                    // mSelectImageList instead.
                    return  null;
                }

                @Override
                public void onMainExecute(Object o) {
                    // Closes both dialogs. The isDestroyed check avoids dismissing a dialog whose
                    // activity window is already gone.
                    if(progressDlg != null)
                    {
                        progressDlg.closeProgressDlg();
                    }
                    if(mExportProgressDlg!= null)
                    {
                        if(!isDestroyed())
                        {
                            if(mExportProgressDlg.isShowing()) {
                                mExportProgressDlg.dismiss();
                            }}}
                    XLog.i("-->from = " + from);
                    // addEdit returns the processed list to the activity that called start, via
                    // the result Intent.
                    if("addEdit".equals(from))
                    {
                        Intent mIntent = new Intent();
                        mIntent.putExtra("arrayImages", mSelectImageList);
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                    else if(!"noShadow".equals(from)&& !"imageToText".equals(from)&& !"scanIdCard".equals(from)){
                        // editAddImage and replace use only the first selected image and ignore
                        // any others.
                        if ("editAddImage".equals(from)) {
                            FirebaseUtils.logEvent("INSERTIMAGE_NEXT_TAP");
                            AddImageActivity.navThis(ImagePreviewActivity.this, mSelectImageList.get(0));
                            finish();
                        } else if ("replace".equals(from)) {
                            Intent intent = new Intent();
                            intent.setAction("ACTION_REPLACE");
                            intent.putExtra("imageFile", mSelectImageList.get(0));
                            sendBroadcast(intent);
                            finish();
                        } else {

                            // A single image goes to the crop screen; two or more go to the
                            // multi-page editor.
                            if (mSelectImageList.size() == 1) {
                                Cut2Activity.navThis(ImagePreviewActivity.this, from, mPdfFile, mSelectImageList);
                            } else {
                                MulPageListEditActivity.navThis(ImagePreviewActivity.this, from, mPdfFile, mSelectImageList, true, 0);
                            }
                            finish();
                        }
                    }
                    else if ("imageToText".equals(from)||"scanIdCard".equals(from))
                    {
                        MulPageListEditActivity.navThis(ImagePreviewActivity.this, from, mPdfFile, mSelectImageList);

                    }
                    else if ("noShadow".equals(from))
                    {


                        MulPageListEditActivity.navThis(ImagePreviewActivity.this, from, mPdfFile, mSelectImageList);
                    }
                }
            }, false);


        }
        else
        {
            // Normally unreachable from the import button, which refreshImportNum disables when
            // nothing is selected.
            Toast.makeText(this, R.string.tip12, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Matches by imagePath rather than object identity, returns the first match, or -1 when
     * absent.
     */
    private int indexOfImageList(ImageFile item) {
        for (int i = 0; i < mArrayDatas.size(); i++) {
            if (mArrayDatas.get(i).imagePath.equals(item.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null-safe on the argument and skips null entries; matches by imagePath and returns -1 when
     * not selected.
     */
    private int indexOfSelectImageFile(ImageFile item) {
        if(item == null) return -1;
        for (int i = 0; i < mSelectImageList.size(); i++) {
            ImageFile imageFile = mSelectImageList.get(i);
            if (imageFile == null) {
                continue;
            }
            if (imageFile.imagePath.equals(item.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    private PreviewRecyclerView rv_photos;
    private PreviewPhotosAdapter adapter;
    private SelectedPhotosAdapter mSelectAdapter;
    private LinearLayout ll_select;
    private ImageView iv_selector;
    private RelativeLayout mBottomBar;
    private ImageFile imageFile;
    private int imageFileIndex;
    /**
     * Views are looked up before setThumbGallery because it sets iv_selector's icon.
     * mSelectAdapter must exist before the scroll and click listeners below can run.
     */
    private void initData() {
        mToolBar =  findViewById(R.id.rl_action_bar);

        mBottomBar = findViewById(R.id.rl_bottom_container);

        ll_select = findViewById(R.id.ll_select);
        iv_selector = findViewById(R.id.iv_selector);
        importTextView = findViewById(R.id.importTextView);

        setThumbGallery();

        refreshImportNum();

        //设置横向RecyclerView
        rv_photos = findViewById(R.id.rv_photos);
        // This activity is the adapter's click listener, receiving onClickBigPhoto and
        // onPhotoScaleChanged.
        adapter = new PreviewPhotosAdapter(this, mArrayDatas, this);
        lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_photos.setLayoutManager(lm);

        rv_photos.setAdapter(adapter);


        // Only positive indices scroll, since 0 is already the first page. lastPosition is set
        // too, so the listener does not treat the initial page as a change.
        if(imageFileIndex>0)
        {
            lastPosition = imageFileIndex;
            rv_photos.scrollToPosition(imageFileIndex);

        }

        // The select button acts on the image in its tag; the scroll listener and thumbnail taps
        // keep this tag pointed at the current image.
        ll_select.setTag(imageFile);
        //使用PagerSnapHelper辅助类完成横向分页效果
        snapHelper = new PagerSnapHelper();
        // Snaps the pager so exactly one image is centred after each fling.
        snapHelper.attachToRecyclerView(rv_photos);

        rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The centred page is looked up on every state change, but lastPosition, the
                // selector and the thumbnail strip are updated only once scrolling is idle.
                View centerView = snapHelper.findSnapView(lm);
                // Null when the pager has no laid-out children, for example with an empty list.
                if (centerView == null) {
                    return;
                }
                int position = lm.getPosition(centerView);
                if (lastPosition == position) return;

                if( newState == RecyclerView.SCROLL_STATE_IDLE ){
                    lastPosition = position;
                    XLog.i("-->position = " + position);
                    ImageFile imageFile = mArrayDatas.get(lastPosition);
                    ll_select.setTag(imageFile);
                    // If the centred image is selected, its thumbnail is highlighted and scrolled
                    // into view; otherwise any highlight is cleared.
                    int index = indexOfSelectImageFile(imageFile);
                    if (index > -1) {
                        iv_selector.setImageResource(R.mipmap.ic_import_checked);
                        mSelectAdapter.setChecked(index);
                        rv_preview_selected_photos.smoothScrollToPosition(index);
                    } else {
                        iv_selector.setImageResource(R.mipmap.ic_un_checked);
                        mSelectAdapter.resetChecked();
                    }

                }
            }
        });
        ll_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("PREVIEWIMAGE_SELECT_TAP");
                XLog.i("-->lastPosition = " + lastPosition);
                // Toggles selection of the tagged image: a selected image is removed by object,
                // and an unselected one is appended unless the cap is reached.
                ImageFile imageFile = (ImageFile) v.getTag();
                int index = indexOfSelectImageFile(imageFile);
                if (index > -1) {
                    iv_selector.setImageResource(R.mipmap.ic_un_checked);
                    mSelectImageList.remove(imageFile);
                    mSelectAdapter.notifyDataSetChanged();
                    mSelectAdapter.resetChecked();
                } else {
                    // The error text is tip4 with nMaxCount's digits replaced by the cap, so a cap
                    // of 30 turns "49" into "30".
                    if(mSelectImageList.size()>=ImportActivity.MAX_SELECTED_COUNT)
                    {
                        String szTip = getResources().getString(R.string.tip4).replace(nMaxCount+"",ImportActivity.MAX_SELECTED_COUNT+"");
                        Utility.toastMakeError(ImagePreviewActivity.this, szTip);
                        return;
                    }
                    iv_selector.setImageResource(R.mipmap.ic_import_checked);
                    mSelectImageList.add(imageFile);
                    // The new image was appended, so its thumbnail is the last one.
                    index = mSelectImageList.size() - 1;
                    mSelectAdapter.setChecked(index);
                    rv_preview_selected_photos.scrollToPosition(index);
                }
                refreshImportNum();
            }
        });
        importTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XLog.i("-->selectedImageList.size() = " + mSelectImageList.size());
                Bundle bundle = new Bundle();
               bundle.putInt("num",mSelectImageList.size());
               FirebaseUtils.logEvent("PREVIEWIMAGE_IMPORT_TAP",bundle);

                // This 49 limit is checked separately from MAX_SELECTED_COUNT, which the select
                // toggle enforces.
                if(mSelectImageList.size()>nMaxCount) {
                    FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE49_CHECKED");
                    Toast.makeText(ImagePreviewActivity.this, R.string.tip4, Toast.LENGTH_SHORT).show();
                    return;
                }
                importImage();
            }
        });

    }

    private ProgressDlg progressDlg;
    /**
     * Fills gallery_import with the selection count. A literal "(0)" is stripped, so an empty
     * selection shows the bare label, and the button is disabled and greyed.
     */
    private void refreshImportNum() {
        String szNumber = "" + mSelectImageList.size();
        String szImport = String.format(getResources().getString(R.string.gallery_import),szNumber);
        szImport = szImport.replace("(0)","");//去掉导入0张 只显示 导入
        importTextView.setText(szImport);
        if(mSelectImageList.size() == 0) {
            importTextView.setEnabled(false);
            importTextView.setBackground(getDrawable(R.drawable.shape_button_background_disable_1));
        } else  {
            importTextView.setEnabled(true);
            importTextView.setBackground(getDrawable(R.drawable.selector_button_style));
        }
    }

    /**
     * Builds the thumbnail strip over the shared selection and highlights the launch image if it
     * is already selected.
     */
    private void setThumbGallery() {
        rv_preview_selected_photos = findViewById(R.id.rv_preview_selected_photos);
        mSelectAdapter = new SelectedPhotosAdapter(this, mSelectImageList, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv_preview_selected_photos.setLayoutManager(linearLayoutManager);
        rv_preview_selected_photos.setAdapter(mSelectAdapter);

        int pos = indexOfSelectImageFile(imageFile);
        if(pos > -1) {
            iv_selector.setImageResource(R.mipmap.ic_import_checked);
            rv_preview_selected_photos.scrollToPosition(pos);
            mSelectAdapter.setChecked(pos);
        }
        else
        {
            iv_selector.setImageResource(R.mipmap.ic_un_checked);
        }
    }

    /**
     * 工具栏是否可见
     */
    private boolean mVisible = true;

    /**
     * 显示工具栏
     */
    private void show() {
        // Any running fade is cleared first; all three bars share one 300 ms fade-in.
        mVisible = true;
        mToolBar.clearAnimation();
        mBottomBar.clearAnimation();
        rv_preview_selected_photos.clearAnimation();
        mToolBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        rv_preview_selected_photos.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f,1.0f);
        animation.setDuration(300);
        rv_preview_selected_photos.startAnimation(animation);
        mBottomBar.startAnimation(animation);
        mToolBar.startAnimation(animation);

    }

    /**
     * 隐藏工具栏
     */
    private void hide() {
        // The views become GONE only when the fade-out ends, so they stay visible while fading.
        mVisible = false;
        mToolBar.clearAnimation();
        mBottomBar.clearAnimation();
        rv_preview_selected_photos.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1.0f,0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mToolBar.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                rv_preview_selected_photos.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(300);
        rv_preview_selected_photos.startAnimation(animation);
        mBottomBar.startAnimation(animation);
        mToolBar.startAnimation(animation);
    }

    /**
     * 界面显示切换 如果从 全屏 就是隐藏， 隐藏就是全屏
     */
    private void toggle() {
        // Switches between the two states using mVisible, which show and hide keep current.
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }




    /**
     * Leaves without setting a result or importing anything.
     */
    public void onBackClick(View v) {
        FirebaseUtils.logEvent("PREVIEWIMAGE_EXIT_TAP");
        finish();
    }


    /**
     * Detects the document rectangle and, on a zero result, stores the points on imageFile and
     * works out an output size. Returns a warped bitmap only when needWrap is set and the size is
     * non-zero; otherwise returns the input bitmap.
     */
    public Bitmap handleBitmap(Bitmap bitmap, ImageFile imageFile, boolean needWrap) {
        if (mCaptureEngine == null) {
            mCaptureEngine = new CaptureEngine(this);
        }
        // Output buffer the engine fills with the detected corner points.
        float[] rectF = new float[4*8];

        int result = mCaptureEngine.RectangleDetectByBitmapWithOffset(bitmap, rectF, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        if (result == 0) {
            // The same array is stored as both the real crop points and the original-image points.
            imageFile.cropRealPoints = rectF;
            imageFile.cropPointsOriginImage = rectF;
            imageFile.setDefaultAllAutoStatus(PdfApplication.getContext().getString(R.string.all));

            //自动识别长短边比例
            int a4Height = bitmap.getWidth() * 297 / 210;
            int nSize[] = new int[2];
            // Size is computed from the corner points; if the closest standard paper aspect is
            // within DEFAULT_DISTANCE_ASPECT_VALUE, that aspect's size replaces it.
            mCaptureEngine.ComputeBitmapSizeByPoints(rectF, nSize);
            int nAsceptSize[] = new int[2];
            float fMinDistance = mCaptureEngine.MinDistanceFromPapersAspect(nSize, nAsceptSize);
            int nAsceptAspectWith  = nAsceptSize[0];
            int nAsceptAspectHeight = nAsceptSize[1];
            if(fMinDistance < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE)
            {
                nSize[0] = nAsceptAspectWith;
                nSize[1] = nAsceptAspectHeight;
            }

            // A zero width or height skips the warp and leaves the decoded bitmap as the result.
            if(needWrap && (nSize[0] != 0 && nSize[1] != 0))
            {
                bitmap = mCaptureEngine.WrapBitmap(bitmap, rectF, nSize[0], nSize[1]);
            }
        }
        return bitmap;
    }

    @Override
    public void onPhotoScaleChanged() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onSelectedClickPhoto(ImageFile value, int position) {
        ll_select.setTag(value);
        FirebaseUtils.logEvent("PREVIEWIMAGE_SELETEDIMAGE_TAP");
        int index = indexOfImageList(value);
        XLog.i("-->position = " + position + "\tindex = " + index);
        // When the image is no longer in the pager list, nothing else happens apart from updating
        // the tag.
        if(index>-1)
        {
            lastPosition = index;
            rv_photos.scrollToPosition(index);

            iv_selector.setImageResource(R.mipmap.ic_import_checked);
            mSelectAdapter.setChecked(position);
        }

    }

    @Override
    public void onSelectedClickDelete(ImageFile value, int position) {
        XLog.i("-->onSelectedClickDelete");
        FirebaseUtils.logEvent("PREVIEWIMAGE_SELETEDIMAGEDELETE_TAP");
        iv_selector.setImageResource(R.mipmap.ic_un_checked);
        mSelectImageList.remove(value);

        mSelectAdapter.resetChecked();
        if (mSelectImageList.size() > 0) {
            int index = mSelectImageList.size() - 1;
            rv_preview_selected_photos.scrollToPosition(index);
        }

        refreshImportNum();
    }

    @Override
    public void onClickBigPhoto() {
        XLog.i("-->onClickBigPhoto");
        FirebaseUtils.logEvent("PREVIEWIMAGE_IMAGE_TAP");
        toggle();
    }

    /**
     * Highlights a thumbnail; -1 is passed to setChecked but skips the scroll.
     */
    public void setSelectedPosition(int position) {
        mSelectAdapter.setChecked(position);
        if(position != -1) {
            rv_preview_selected_photos.smoothScrollToPosition(position);
        }
    }
}
