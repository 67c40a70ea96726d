/*
 * Shows a swipeable pager of scanned pages where the user can retake, rotate, filter, crop, sign,
 * mark up, OCR or watermark pages, then hands the processed list on. The launch extras and the
 * shared-or-open state decide which menus appear and which finishing path runs. The doc source
 * goes through onNext and relaunches this screen, scanIdCardEdit returns its pages to the caller,
 * and other sources continue to OCR or the page list. mArrayDatas is the one list behind
 * ImageAdapter, and the adapter reads mIsFilterMode and mIsCropMode on each bind to choose which
 * crop view to attach, so list or mode changes need an adapter notify before they show. Heavy
 * bitmap work runs in ProgressDlg background callbacks or the shared thread pool, and the UI is
 * updated afterwards on the main thread.
 */
package com.example.pdfmaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.util.FileUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogDeletePage;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.viewholder.MultiImageViewHolder;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.transformer.AlphaPageTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mul_edit_page)
public class MulPageListEditActivity extends BaseFragmentActivity {
    @ViewInject(R.id.crop_image_for_crop)
    CropImageView crop_image_for_crop;
    @ViewInject(R.id.banner)
    Banner banner;
    @ViewInject(R.id.txv_common_title)
    TextView txv_common_title;
    @ViewInject(R.id.img_page_left)
    ImageView img_page_left;
    @ViewInject(R.id.tv_numbers)
    
    TextView tv_numbers;
    @ViewInject(R.id.img_page_right)
    ImageView img_page_right;
    @ViewInject(R.id.ll_retake)
    public LinearLayout ll_retake;
    @ViewInject(R.id.ll_rotate)
    LinearLayout ll_rotate;
    @ViewInject(R.id.ll_filter)
    LinearLayout ll_filter;
    @ViewInject(R.id.ll_crop)
    LinearLayout ll_crop;
    @ViewInject(R.id.ll_next)
    LinearLayout ll_next;
    @ViewInject(R.id.ll_filter_container)
    LinearLayout ll_filter_container;
    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;

    @ViewInject(R.id.img_apply_all)
    ImageView img_apply_all;
    @ViewInject(R.id.cv_apply_all)
    CardView cv_apply_all;
    @ViewInject(R.id.ll_apply_all)
    LinearLayout ll_apply_all;
    @ViewInject(R.id.ll_apply_all_0)
    LinearLayout ll_apply_all_0;
    @ViewInject(R.id.ll_filter_container_0)
    LinearLayout ll_filter_container_0;
    @ViewInject(R.id.ll_filter_container_1)
    LinearLayout ll_filter_container_1;

    //Rotate
    @ViewInject(R.id.ll_rotate_left)
    LinearLayout ll_rotate_left;
    @ViewInject(R.id.ll_rotate_right)
    LinearLayout ll_rotate_right;
    @ViewInject(R.id.ll_all)
    LinearLayout ll_all;
    @ViewInject(R.id.img_all_auto)
    ImageView img_all_auto;
    @ViewInject(R.id.tv_all_auto)
    TextView tv_all_auto;
    @ViewInject(R.id.cv_crop_finish)
    CardView cv_crop_finish;
    @ViewInject(R.id.ll_crop_container)
    LinearLayout ll_crop_container;

    //普通页面
    @ViewInject(R.id.ll_rotate_left_0)
    LinearLayout ll_rotate_left_0;
    @ViewInject(R.id.ll_rotate_right_0)
    LinearLayout ll_rotate_right_0;
    @ViewInject(R.id.ll_all_0)
    LinearLayout ll_all_0;
    @ViewInject(R.id.img_all_auto_0)
    ImageView img_all_auto_0;
    @ViewInject(R.id.tv_all_auto_0)
    TextView tv_all_auto_0;

    @ViewInject(R.id.ll_anti_theft)
    LinearLayout ll_anti_theft;
    @ViewInject(R.id.ll_edit)
    LinearLayout ll_edit;
    @ViewInject(R.id.view_dot)
    View view_dot;
    @ViewInject(R.id.img_recognize_vip)
    ImageView img_recognize_vip;
    @ViewInject(R.id.img_signature_vip)
    ImageView img_signature_vip;
    @ViewInject(R.id.tv_tap_crop)
    TextView tv_tap_crop;

    @ViewInject(R.id.ll_page_swiper_container)
    LinearLayout ll_page_swiper_container;

    // 签名
    @ViewInject(R.id.ll_signature)
    LinearLayout ll_signature;
    // 涂鸦
    @ViewInject(R.id.ll_markup)
    LinearLayout ll_markup;
    //文本识别
    @ViewInject(R.id.ll_ocr)
    LinearLayout ll_ocr;

    // 底部切换按钮公共容器
    @ViewInject(R.id.ll_menu_container)
    LinearLayout ll_menu_container;

    Drawable drawableLeft;
    Drawable drawableLeftDisable;
    Drawable drawableRight;
    Drawable drawableRightDisable;
    Drawable drawableCircleChecked;
    Drawable drawableCircleUnChecked;

    /**
     * Pages shown by the pager. The same list instance is handed to ImageAdapter, so adding or
     * removing here changes what the banner shows once the adapter is notified. Code that adds an
     * add placeholder appends it last and inserts new pages before it.
     */
    ArrayList<ImageFile> mArrayDatas;
    ImageAdapter mAdapterImage;
    /**
     * Page the filter panel is working on. filterCurrent reassigns it on each page change while
     * the panel is visible, and the strip's onFilter callback applies the chosen type to it.
     */
    ImageFile mCurrentImageFile;
    ViewEditFilterHelper mFilterHelper;

    /**
     * Set when launched from a page's edit action. It hides retake, rotate, filter and crop, shows
     * signature, markup and OCR, skips the first-bind animation and switches analytics names to
     * the PAGEEDIT family.
     */
    boolean mIsEdit = false;
    /**
     * True while the filter panel opened from the bottom menu is active. finishFilterMenu clears
     * it, and the adapter hides delete icons and shortens its item count while it is set.
     */
    boolean mIsFilterMode;
    /**
     * True while crop editing is active. While it is set, the adapter attaches the full-image
     * cropImageViewForCrop instead of the thumbnail view, so the adapter must be notified whenever
     * it changes.
     */
    boolean mIsCropMode;
    // 排除空的
    ArrayList<ImageFile> mArrayImageFileForDelete = new ArrayList<>();

    /**
     * Pager index to open on, from the selectIndex extra with 0 as default. It is passed to the
     * banner without a range check; only the delete-icon flag is guarded.
     */
    int mSelectedIndex;
    PdfFile mPdfFile;
    /**
     * Source tag from the intent, replaced by noShadow for shared or opened files. initControl
     * calls equals on it directly, so it must be non-null by then.
     */
    String mszFrom;
    String mszSubFrom;

    /**
     * Created in onBaseCreate and used by wrapBitmap to measure the crop polygon, choose an output
     * size and warp the image.
     */
    CaptureEngine mEngine = null;

    /**
     * Previous pager position, compared in onPageSelected to tell a forward swipe from a backward
     * one. It starts at mSelectedIndex.
     */
    int nLastPosition = 0;

    boolean mHasDoodle;//是否添加了涂鸦
    boolean mHasSign;//是否添加了签名
    boolean mIsFromArrowClicked = false;//是否点击了Arwor，如果没有，就是手动滑动的，要记录到Firebase，
    boolean mIsCropDragRecorded;//crop页面，是否记录了裁剪框的拖动事件（避免重复记录）
    boolean mIsFilterRecorded;//crop页面，是否记录了滤镜切换事件（避免重复记录）
    boolean mIsAddNewPage = false;//是否需要加"+添加页面"

    /**
     * These overloads fill in defaults and end in the seven-argument form: an empty subFrom, no
     * edit mode and the first page selected.
     */
    public static void navThis(Context context,
                               String from, PdfFile pdfFile,
                               ArrayList<ImageFile> arrayImages) {
        navThis(context, from, pdfFile, arrayImages, false, 0);
    }

    public static void navThis(Context context,
                               String from, PdfFile pdfFile,
                               ArrayList<ImageFile> arrayImages,
                               boolean isEdit, int nSelectedIndex) {
        navThis(context, from, "", pdfFile, arrayImages, isEdit, nSelectedIndex);
    }

    public static void navThis(Context context,
                               String from, String subFrom, PdfFile pdfFile,
                               ArrayList<ImageFile> arrayImages) {
        navThis(context, from, subFrom, pdfFile, arrayImages, false, 0);
    }

    /**
     * This screen reads no extra for the second flag, so it is not put; the rest goes on as the
     * 7-arg form puts it.
     */
    public static void navThis(Context context,
                               String from, String subFrom, PdfFile pdfFile,
                               ArrayList<ImageFile> arrayImages,
                               boolean isEdit, boolean bUnused, int nSelectedIndex) {
        navThis(context, from, subFrom, pdfFile, arrayImages, isEdit, nSelectedIndex);
    }

    public static void navThis(Context context,
                               String from, String subFrom, PdfFile pdfFile,
                               ArrayList<ImageFile> arrayImages,
                               boolean isEdit, int nSelectedIndex) {
        // Packs the arguments into a Bundle under the keys onBaseCreate reads and starts this
        // screen for result with RQ_EDIT_PAGE. The cast means context must be an Activity.
        Intent intent = new Intent(context, MulPageListEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", pdfFile);
        bundle.putSerializable("arrayImages", arrayImages);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putInt("selectIndex", nSelectedIndex);
        bundle.putString("from", from);
        bundle.putString("subFrom", subFrom);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_EDIT_PAGE);
    }

    /**
     * Plays the scan-line animation on the first real page bound. It is cleared as soon as one
     * animation is posted and set false up front in edit mode, so at most one runs per screen.
     */
    boolean mIsFilterAnimate = true;

    @Override
    public void onBaseCreate() {
        // Reads the launch extras and normalises the page list before any view work. A missing
        // list becomes an empty one, so the size checks that follow need no null checks.
        mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        if (mArrayDatas == null) {
            mArrayDatas = new ArrayList<>();
        }

        //去掉+号，重新添加
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile imageFile = mArrayDatas.get(i);
            // Only the first add placeholder found is removed. If the screen wants one, a fresh
            // placeholder is appended below so that it ends up last.
            if (imageFile.isAddMark()) {
                mArrayDatas.remove(i);
                break;
            }
        }

        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
        mIsEdit = mIntent.getBooleanExtra("isEdit", false);
        mSelectedIndex = mIntent.getIntExtra("selectIndex", 0);
        mszFrom = mIntent.getStringExtra("from");
        mszSubFrom = mIntent.getStringExtra("subFrom");
        if(mIsEdit){
            FirebaseUtils.logEvent("PAGEEDIT_DISPLAY");
        }
        // Shared or opened files run the no-shadow flow, overriding whatever source was passed in.
        if(BaseActivity.isSharedOrOpen(this)){
            mszFrom = "noShadow";
        }

        //是否需要添加“add page”
        if("scanIdCard".equals(mszFrom)
                || "doc".equals(mszFrom)
                || mIsEdit){
            // ID-card, doc and edit launches get no add-page slot. With a single page, the page
            // counter and arrows are hidden because there is nowhere to move.
            mIsAddNewPage = false;
            //不需要添加+ page的，需要隐藏页面滑块
            if(mArrayDatas.size() == 1){
                ll_page_swiper_container.setVisibility(View.GONE);
            }
        }
        else {
            mIsAddNewPage = true;
        }
        XLog.i("mIsAddNewPage = " + mIsAddNewPage);
        // The placeholder is appended last. hasAddNewPage, the counter methods and the adapter's
        // camera tile look for it at the final index.
        if(mIsAddNewPage){
            mArrayDatas.add(getAddImageFile());
        }

        XLog.i("mArrayDatas = " + mArrayDatas.size());
        mEngine = new CaptureEngine(mCtx);

        // Seeds swipe-direction tracking with the starting page, so the first onPageSelected
        // compares against it.
        nLastPosition = mSelectedIndex;
    }

    /**
     * Builds the placeholder entry that the adapter renders as a camera tile instead of an image.
     */
    private ImageFile getAddImageFile() {
        ImageFile imageFile = new ImageFile();
        imageFile.setIsAddMark();
        return imageFile;
    }

    /**
     * Latest filter type chosen in, or shown by, the filter strip. The apply-to-all path writes it
     * into every real page.
     */
    int mFilterType = 0;

    /**
     * Reports whether the last entry is the add placeholder. An empty list gives false, and only
     * the final position is inspected.
     */
    private boolean hasAddNewPage(){
        boolean bHasAddPage = false;
        if(mArrayDatas.size() > 0){
            ImageFile imageFile = mArrayDatas.get(mArrayDatas.size() - 1);
            bHasAddPage = imageFile.isAddMark();
        }
        return bHasAddPage;
    }

    /**
     * Sets up the toolbar and menus for the launch source, builds and positions the banner, and
     * wires the click handlers. It needs mArrayDatas and mszFrom to be set already.
     */
    @Override
    public void initControl() {
        // Watermark settings chosen on the ID-card screen are kept for the nested scanIdCardEdit
        // screen, whose nextStep applies them. Any other launch starts with none.
        if(!"scanIdCardEdit".equals(mszFrom)){
            GlobalSetting.mImageAntiTheftConfigModel = null;
        }
        // The subscription broadcast hides the VIP badges while this screen is alive. onDestroy
        // unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        mCtx.registerReceiver(mBroadcastRecv, intentFilter);

        XLog.i("-->GlobalSetting.isVip = " + GlobalSetting.isVip);
        XLog.i("-->mIsEdit = " + mIsEdit +
                "\n mIsCropMode = " + mIsCropMode +
                "\n mIsFilterMode = " + mIsFilterMode);

        XLog.i("-->mszFrom = " + mszFrom);
        // Sets the counter text early. It runs again with mSelectedIndex once the arrow drawables
        // are loaded and the banner is built.
        resetNumbers(0);

        //如果点击page 的"EDIT"进来
        if (mIsEdit) {
            ((LinearLayout) ll_retake.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_filter.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_signature.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_markup.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_ocr.getParent()).setVisibility(View.VISIBLE);

            // In edit mode the filter strip is shown straight away, without the apply-to-all
            // option, and the first-bind scan animation is skipped.
            ll_filter_container_0.setVisibility(View.VISIBLE);
            ll_apply_all_0.setVisibility(View.GONE);

            mIsFilterAnimate = false;
        }
        // Each launch source below reshapes the menus. The noShadow flow removes the bottom bar,
        // shows the filter strip and preselects filter type 1, labelled no_shadow in the analytics
        // switches, on every page.
        if (mszFrom.equals("noShadow")) {
            setStatusTitle(R.string.tools_no_shadow);
            view_dot.setVisibility(View.GONE);

            txv_common_title.setEnabled(false);
            if(mArrayDatas.size() == 1){
                ll_apply_all.setVisibility(View.GONE);
            }
            //去掉最后一个add mark
            mArrayDatas.remove(mArrayDatas.size() - 1);
            // The last entry, expected to be the placeholder appended in onBaseCreate, has just
            // been dropped, so the size check below counts real pages.
            ll_bottom_container.setVisibility(View.GONE);
            ll_filter_container_0.setVisibility(View.VISIBLE);
            if (mArrayDatas.size() == 1) {
                ll_apply_all.setVisibility(View.GONE);
                ll_page_swiper_container.setVisibility(View.GONE);
            }
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.filterType = 1;
            }
        } else if (mszFrom.equals("scanIdCard")) {
            // The ID-card flow titles the new document with the default name and offers watermark
            // and edit actions instead of retake, rotate and crop. Tapping a page also opens the
            // editor; see onBindView.
            String szFileName = "";
            szFileName = PdfFile.getDefaultFileName();
            txv_common_title.setText(szFileName);

            ((LinearLayout) ll_retake.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_anti_theft.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_edit.getParent()).setVisibility(View.VISIBLE);
            tv_tap_crop.setVisibility(View.VISIBLE);
        }
        else if ("scanIdCardEdit".equals(mszFrom)) {
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_anti_theft.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_edit.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_filter.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_rotate_left_0.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_rotate_right_0.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_all_0.getParent()).setVisibility(View.VISIBLE);

            // The nested ID-card editor opens straight into crop mode with swiping disabled, and
            // every page shows its crop overlay.
            mIsCropMode = true;
            setHasGalleryEffect(false);
            banner.setUserInputEnabled(false);
            // Each page's display path is reset to imagePath, so the overlay is drawn over the
            // unedited image.
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.isShowCropOverlay = true;
                imageFile.isShowDelIcon = false;
                imageFile.hasRotate = false;
                imageFile.setViewImagePath(imageFile.imagePath);
            }
        }else if ("doc".equals(mszFrom)) {
            // The doc flow also starts in crop mode, with retake, rotate and the all/auto toggle,
            // and it finishes through onNext rather than nextStep; see ll_next.
            mIsCropMode = true;
            banner.setUserInputEnabled(false);
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.isShowCropOverlay = true;
                imageFile.isShowDelIcon = false;
                imageFile.hasRotate = false;
                imageFile.setViewImagePath(imageFile.imagePath);
            }
            ((LinearLayout) ll_retake.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_all_0.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_filter.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);
        }

        // Arrow and check-circle drawables are loaded once and kept, because the apply-all toggle
        // compares drawables by identity.
        drawableLeft = getDrawableByRsid(R.mipmap.ic_page_left);
        drawableLeftDisable = getDrawableByRsid(R.mipmap.ic_page_left_disable);
        drawableRight = getDrawableByRsid(R.mipmap.ic_page_right);
        drawableRightDisable = getDrawableByRsid(R.mipmap.ic_page_right_disable);
        drawableCircleChecked = getDrawableByRsid(R.mipmap.ic_circle_checked);
        drawableCircleUnChecked = getDrawableByRsid(R.mipmap.ic_circle_uncheck);

        img_page_left.setImageDrawable(drawableLeftDisable);
        img_page_right.setImageDrawable(drawableRight);
        img_apply_all.setImageDrawable(drawableCircleUnChecked);

        // VIP users do not see the lock badges on signature and OCR.
        if(GlobalSetting.isVip){
            img_signature_vip.setVisibility(View.INVISIBLE);
            img_recognize_vip.setVisibility(View.INVISIBLE);
        }

        //如果有add new page,就要-1
        if(hasAddNewPage()){
            // Apply-to-all is hidden when there is a single real page: two entries with the
            // placeholder, or one without.
            if(mArrayDatas.size() == 2){
                ll_apply_all.setVisibility(View.GONE);
            }
        }
        else {
            if(mArrayDatas.size() == 1){
                ll_apply_all.setVisibility(View.GONE);
            }
        }

        // The banner and its adapter must exist before the pager is positioned and before
        // filterCurrent, which reads the current item.
        initBanner();
        XLog.i("-->mSelectedIndex = " + mSelectedIndex);
        // Jumps without animation to the requested page, which then shows its delete icon.
        banner.setCurrentItem(mSelectedIndex, false);
        if (mArrayDatas.size() > mSelectedIndex) {
            mArrayDatas.get(mSelectedIndex).isShowDelIcon = true;
        }

        // If the filter strip is already visible, as in edit or noShadow launches, the current
        // page gets its filter applied right away.
        if (ll_filter_container_0.getVisibility() == View.VISIBLE) {
            filterCurrent();
        }
        resetNumbers(mSelectedIndex);

        if (mIsCropMode) {
            FirebaseUtils.logEvent("CROPBATCH_DISPLAY");
        }

        //事件
        img_page_left.setOnClickListener((view) -> {
            // Marks the move as arrow-driven so onPageSelected skips the swipe analytics for it.
            // The event name depends on the edit, crop and filter state.
            mIsFromArrowClicked = true;
            if(mIsEdit){
                if(mIsCropMode){
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_LEFTICON_TAP");
                }else if(mIsFilterMode){
                    FirebaseUtils.logEvent("FILTERCHOICE_LEFTICON_TAP");
                }else {
                    FirebaseUtils.logEvent("PAGEEDIT_LEFTICON_TAP");
                }
            }else {
                if(mIsCropMode){
                    FirebaseUtils.logEvent("CROPBATCH_LEFTICON_TAP");
                }else if(mIsFilterMode){
                    FirebaseUtils.logEvent("FILTERCHOICE_LEFTICON_TAP");
                }else {
                    FirebaseUtils.logEvent("CROPBATCH_LEFTICON_TAP");
                }
            }
            // Moving left stops at index 0. The counter is refreshed here and again by
            // onPageSelected.
            int nCur = banner.getCurrentItem() - 1;
            if (nCur >= 0) {
                banner.setCurrentItem(nCur, true);
                resetNumbers(nCur);
            }
        });

        img_page_right.setOnClickListener((view) -> {
            mIsFromArrowClicked = true;
            if(mIsEdit){
                if(mIsCropMode){
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_RIGHTICON_TAP");
                }else if(mIsFilterMode){
                    FirebaseUtils.logEvent("FILTERCHOICE_RIGHTICON_TAP");
                }else {
                    FirebaseUtils.logEvent("PAGEEDIT_RIGHTICON_TAP");
                }
            }else {
                if(mIsCropMode){
                    FirebaseUtils.logEvent("CROPBATCH_RIGHTICON_TAP");
                }else if(mIsFilterMode){
                    FirebaseUtils.logEvent("FILTERCHOICE_RIGHTICON_TAP");
                }else {
                    FirebaseUtils.logEvent("CROPBATCH_RIGHTICON_TAP");
                }
            }
            // Moving right stops at the last entry, which may be the add placeholder.
            int nCur = banner.getCurrentItem() + 1;
            if (nCur < mArrayDatas.size()) {
                banner.setCurrentItem(nCur, true);
                resetNumbers(nCur);
            }
        });

        // Retake opens the camera in addEdit mode without passing this page list or the PdfFile.
        ll_retake.setOnClickListener((view) -> {
            FirebaseUtils.logEvent("CROPBATCH_RETAKE_TAP");
            //不需要之前的param
            NewCameraActivity.navThis(mCtx, "addEdit", null, null);
        });

        ll_rotate.setOnClickListener((view) -> {
            FirebaseUtils.logEvent("CROPBATCH_ROTATE_TAP");
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                XLog.i("-->imageFile = " + imageFile.toString());
                // rotateDegree is the turn not yet baked into the view image (a crop bakes it in and
                // resets it), while rotateDegreeInc adds up the turns made
                // in this screen. A non-zero rotateDegreeInc is what makes cropImageMainThread and
                // onNext re-render a page that was not cropped.
                imageFile.setRotateDegree(imageFile.rotateDegree - 90);
                imageFile.rotateDirection = -1;
                imageFile.rotateDegreeInc -= 90;
                refreshCurrent();
            }
        });

        // Renames through a throwaway PdfFile that carries the current title into the dialog. On
        // OK its fileName is shown and, when this screen has a PdfFile, saved to the database.
        txv_common_title.setOnClickListener((view) -> {
            FileService fileService = new FileService();
            PdfFile pdfFile = new PdfFile();
            pdfFile.fileName = txv_common_title.getText().toString();
            fileService.showRenameWindow(mCtx, pdfFile, null,
                    new BaseDialogView.IOnClickedCallback() {
                        @Override
                        public void onOk() {
                            String fileName = pdfFile.fileName;
                            txv_common_title.setText(fileName);
                            if(mPdfFile != null){
                                DBService.getInstance().renameFile(mPdfFile, fileName);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        });

        ll_signature.setOnClickListener((view) ->{
            FirebaseUtils.logEvent("PAGEEDIT_SIGN_TAP");
            // Signature, markup and OCR act on the current page and do nothing when
            // getCurrentImageFile returns null.
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                SignaturePreviewActivity.navThis(mCtx, imageFile);
            }
        });

        ll_markup.setOnClickListener((view) ->{
            FirebaseUtils.logEvent("PAGEEDIT_MARKUP_TAP");
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                ViewUtils.showPopupMarkMenu(mCtx,
                        getWindow().getDecorView(), imageFile);
            }
        });

        ll_ocr.setOnClickListener((view) ->{
            FirebaseUtils.logEvent("PAGEEDIT_RECOGNIZE_TAP");
            // Non-VIP users are sent to the subscription screen, and OCR does not start.
            if(!GlobalSetting.isVip){
                VipActivity.navThis(mCtx, "edit_ocr");
                return;
            }
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                OCRActivity.navThis(mCtx, imageFile.imagePath, imageFile.filterType);
            }
        });

        // Only real pages go to the watermark screen. Its result returns as RQ_ANTI_THEFT and
        // replaces the whole list.
        ll_anti_theft.setOnClickListener(view ->{
            List<ImageFile> images = new ArrayList<>();
            for (int i = 0; i < mArrayDatas.size(); i++) {
                ImageFile imageFile = mArrayDatas.get(i);
                if(imageFile.isAddMark()) continue;
                images.add(imageFile);
            }
            AntiWatermarkActivity.navThis(mCtx, mszFrom, null, images, false);
        });

        // Opens a nested copy of this screen in scanIdCardEdit mode at the current page. Its
        // result comes back under RQ_EDIT_PAGE.
        ll_edit.setOnClickListener(view -> {
            ArrayList<ImageFile> arrayDatas = mArrayDatas;
            String szSubFrom = "";

            // When the first page is a merged two-sided card, its obj holds the pages it was built
            // from (see cropImageMainThread). Those pages are edited instead and tagged
            // idCard_Double.
            if("scanIdCard".equals(mszFrom) && mArrayDatas.size() > 0){
                ImageFile imageFile = mArrayDatas.get(0);
                if(imageFile.obj instanceof List){
                    arrayDatas = (ArrayList<ImageFile>) imageFile.obj;
                    szSubFrom = "idCard_Double";
                }
            }
            // Uses the eight-argument form, which drops its second boolean.
            MulPageListEditActivity.navThis(mCtx, "scanIdCardEdit", szSubFrom,
                    null, arrayDatas, false, false, banner.getCurrentItem());
        });


        // The doc flow crops and relaunches through onNext; every other source finishes through
        // nextStep.
        ll_next.setOnClickListener((view) -> {
            if("doc".equals(mszFrom)){
                FirebaseUtils.logEvent("CROPBATCH_NEXT_TAP");
                onNext();
            }else {
                nextStep();
            }
        });
        // Filter and crop handlers are wired last, after the view state they read has been set.
        initFilterEvent();
        initCropEvent();
    }

    /**
     * Listens for the subscription broadcast. The null check skips the update when the badge field
     * is not set.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                if (img_recognize_vip != null) {
                    img_recognize_vip.setVisibility(View.INVISIBLE);
                    img_signature_vip.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Wires the filter panel. Opening it backs up each page's filter, the card confirms for one
     * page or all of them, and the circle toggles apply-to-all.
     */
    private void initFilterEvent() {
        ll_filter.setOnClickListener((view) -> {
            if(mIsEdit){
                FirebaseUtils.logEvent("FILTERCHOICE_DISPLAY");
            }else {
                FirebaseUtils.logEvent("CROPBATCH_FILTERCHOICE_TAP");
            }
            setHasGalleryEffect(false);
            mIsFilterMode = true;
            ll_filter_container_0.setVisibility(View.VISIBLE);
            ll_bottom_container.setVisibility(View.GONE);
            mCurrentImageFile = getCurrentImageFile();
            //备份原图或者上一次选择的滤镜，以防返回时恢复
            for (ImageFile imageFile : mArrayDatas) {
                // The backups let finishFilterMenu(false) restore each page's filter when the
                // panel is cancelled with back.
                if(imageFile.isAddMark()) continue;
                imageFile.filterTypeBackup = imageFile.filterType;
            }
            // Applies the current page's filter so the strip starts on its type.
            filterCurrent();
        });

        // The apply-all circle's drawable decides the scope. It is compared by reference, so it
        // must be one of the two drawables loaded in initControl.
        cv_apply_all.setOnClickListener((view) -> {
            if (img_apply_all.getDrawable() == drawableCircleChecked) {
                //Apply to all pages
                mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                    @Override
                    public Object doInBackground(String... strings) {
                        // Runs off the UI thread. Every real page takes mFilterType and its
                        // thumbnail is filtered again; a page without a thumbnail keeps the new
                        // type without being filtered.
                        for (ImageFile imageFile : mArrayDatas) {
                            if (imageFile.isAddMark()) continue;
                            imageFile.filterType = mFilterType;
                            Bitmap bitmapThumb = imageFile.getBitmapThumb();
                            if (bitmapThumb != null) {
                                imageFile.filterImage(mCtx, bitmapThumb, true);
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onMainExecute(Object o) {
                        // Maps the filter type to its analytics label. Type 0 and any unknown type
                        // report as orignal.
                        String filter;
                        switch (mFilterType) {
                            case 1:
                                filter = "no_shadow";
                                break;
                            case 2:
                                filter = "gray";
                                break;
                            case 3:
                                filter = "bw";
                                break;
                            case 4:
                                filter = "lighten";
                                break;
                            case 5:
                                filter = "magic";
                                break;
                            default:
                                filter = "orignal";
                                break;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("filter", filter);
                        bundle.putString("Apply_to_all_pages", "yes");
                        FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);
                        // Redraws all pages after the batch filter. The noShadow flow then goes
                        // straight to nextStep through the next button.
                        mAdapterImage.notifyDataSetChanged();
                        if("noShadow".equals(mszFrom)){
                            ll_next.performClick();
                        }
                    }
                }, getResources().getString(R.string.handling));
            } else {
                //OnlyApplyToCurrent Page
                ImageFile imageFile = getCurrentImageFile();
                // Only the current page is affected. Its filter was already applied live by the
                // strip's onFilter callback, so this branch only logs and, for noShadow,
                // continues.
                if (imageFile != null) {
                    String filter;
                    switch (imageFile.filterType) {
                        case 1:
                            filter = "no_shadow";
                            break;
                        case 2:
                            filter = "gray";
                            break;
                        case 3:
                            filter = "bw";
                            break;
                        case 4:
                            filter = "lighten";
                            break;
                        case 5:
                            filter = "magic";
                            break;
                        default:
                            filter = "orignal";
                            break;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("filter", filter);
                    bundle.putString("Apply_to_all_pages", "no");
                    FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);
                    if("noShadow".equals(mszFrom)){
                        ll_next.performClick();
                    }
                }

            }
            // Other flows close the panel at once and keep the filters. In the apply-all case this
            // runs before the background job finishes.
            if(!"noShadow".equals(mszFrom)){
                finishFilterMenu(true);
            }
        });

        ll_apply_all.setOnClickListener((view) -> {
            FirebaseUtils.logEvent("FILTERCHOICE_APPLY2ALL_TAP");
            // Flips the circle between the two stored drawables that cv_apply_all tests.
            if (img_apply_all.getDrawable() == drawableCircleUnChecked) {
                img_apply_all.setImageDrawable(drawableCircleChecked);
            } else {
                img_apply_all.setImageDrawable(drawableCircleUnChecked);
            }
        });

    }

    /**
     * Wires the crop panel and its rotate, all/auto and finish actions. The _0 variants forward
     * their clicks to the panel buttons.
     */
    private void initCropEvent() {
        ll_crop.setOnClickListener((view) -> {
            XLog.i("-->ll_crop mIsEdit = " + mIsEdit);
            if(mIsEdit){
                FirebaseUtils.logEvent("PAGEEDIT_CROP_TAP");
            }
            else {
                FirebaseUtils.logEvent("CROPBATCH_CROP_TAP");
            }
            // Entering crop mode locks swiping and resets the all/auto toggle to All. It also puts
            // every page into overlay state on its imagePath image before a full rebind attaches
            // the crop views.
            mIsCropMode = true;
            setHasGalleryEffect(false);
            banner.setUserInputEnabled(false);
            ll_crop_container.setVisibility(View.VISIBLE);
            ll_bottom_container.setVisibility(View.GONE);
            tv_all_auto.setText(R.string.all);
            tv_all_auto_0.setText(tv_all_auto.getText());
            img_all_auto.setImageResource(R.mipmap.ic_full_all);
            img_all_auto_0.setImageResource(R.mipmap.ic_full_all);
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.isShowCropOverlay = true;
                imageFile.isShowDelIcon = false;
                imageFile.hasRotate = false;
                imageFile.setViewImagePath(imageFile.imagePath);
            }

            mAdapterImage.notifyDataSetChanged();
        });

        // Each turn moves rotateDegree by 90, records the direction and adds to rotateDegreeInc;
        // left subtracts and right adds. For example, two left taps give rotateDegreeInc -180.
        ll_rotate_left.setOnClickListener((view -> {
            if(mIsEdit){
                FirebaseUtils.logEvent("PAGEEDIT_CROP_LEFT_TAP");
            }
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                imageFile.setRotateDegree(imageFile.rotateDegree - 90);
                imageFile.rotateDirection = -1;
                imageFile.rotateDegreeInc -= 90;
                refreshCurrent();
            }
        }));

        ll_rotate_right.setOnClickListener((view -> {
            if(mIsEdit){
                FirebaseUtils.logEvent("PAGEEDIT_CROP_RIGHT_TAP");
            }
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                imageFile.setRotateDegree(imageFile.rotateDegree + 90);
                imageFile.rotateDirection = 1;
                imageFile.rotateDegreeInc += 90;
                refreshCurrent();
            }
        }));

        // Toggles the current page's two crop views between the stored detected points and the
        // whole image. The label shows the action the next tap will take.
        ll_all.setOnClickListener((view) -> {
            XLog.i("-->mIsEdit = " + mIsEdit);
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                if (tv_all_auto.getText().equals(getResources().getText(R.string.auto))) {
                    if(mIsEdit){
                        FirebaseUtils.logEvent("PAGEEDIT_CROP_AUTO_TAP");
                    }
                    else {
                        FirebaseUtils.logEvent("CROPBATCH_AUTO_TAP");
                    }
                    // Restores the stored detected points on both views, so cropRealPoints must be
                    // set for this page.
                    imageFile.cropImageView.setCropPoints(imageFile.cropRealPoints);
                    imageFile.cropImageViewForCrop.setCropPoints(imageFile.cropRealPoints);
                    tv_all_auto.setText(R.string.all);
                    img_all_auto.setImageResource(R.mipmap.ic_full_all);
                    tv_all_auto_0.setText(tv_all_auto.getText());
                    img_all_auto_0.setImageResource(R.mipmap.ic_full_all);
                } else {
                    if(mIsEdit){
                        FirebaseUtils.logEvent("PAGEEDIT_CROP_ALL_TAP");
                    }else {
                        FirebaseUtils.logEvent("CROPBATCH_ALL_TAP");
                    }
                    tv_all_auto.setText(R.string.auto);
                    img_all_auto.setImageResource(R.mipmap.ic_full_auto);
                    tv_all_auto_0.setText(tv_all_auto.getText());
                    img_all_auto_0.setImageResource(R.mipmap.ic_full_auto);
                    // Each view takes its own whole-image points because the thumbnail and the
                    // decoded imagePath bitmap can differ in size.
                    imageFile.cropImageView.setCropPoints(imageFile.cropImageView.getWholeCropPoints());
                    imageFile.cropImageViewForCrop.setCropPoints(imageFile.cropImageViewForCrop.getWholeCropPoints());
                }
            }
        });

        // The _0 buttons sit in the other menu layout and reuse the panel handlers through
        // performClick.
        ll_rotate_left_0.setOnClickListener((view -> {
            ll_rotate_left.performClick();
        }));

        ll_rotate_right_0.setOnClickListener((view -> {
            ll_rotate_right.performClick();
        }));

        ll_all_0.setOnClickListener((view -> {
            ll_all.performClick();
        }));

        // Confirms the crop: shows the progress dialog and processes every page on a worker
        // thread.
        cv_crop_finish.setOnClickListener((view) -> {
            XLog.i("-->mIsEdit = " + mIsEdit);
            if(mIsEdit){
                FirebaseUtils.logEvent("PAGEEDIT_CROP_NEXT_TAP");
            }else {
                FirebaseUtils.logEvent("CROPBATCH_NEXT_TAP");
            }
            mProgressDlg.showDialog();
            cropImage(0);
        });
    }

    /**
     * Runs the crop on the shared thread pool. It then returns to the UI thread to close the
     * dialog, leave crop mode while keeping results, rebind all pages and re-enable the bottom
     * menu.
     */
    private void cropImage(int index) {
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                cropImageMainThread();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.closeProgressDlg();
                        //保存裁剪结果
                        finishCropMenu(true);
                        mAdapterImage.notifyDataSetChanged();
                        enableBottomMenu(true);
                    }
                });
            }
        });
    }

    /**
     * Bakes crops and rotations into new files and points each page's display at its result. It
     * runs off the UI thread, called from cropImage and, for scanIdCardEdit, from nextStep. For
     * idCard_Double it then merges the results into a single page.
     */
    private void cropImageMainThread() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile imageFile = mArrayDatas.get(i);
            imageFile.isShowCropOverlay = false;

            // Pages with no crop points and no turn in this screen are left as they are, apart
            // from clearing their overlay flag.
            if (imageFile.cropRealPoints == null && imageFile.rotateDegreeInc == 0) continue;

            // The output is named after the current display file. For example, scan.jpg becomes
            // cropped_scan.jpg in the crop folder, and cropping that page again writes
            // cropped_cropped_scan.jpg.
            String newFileName = "cropped_"
                    + FileUtils.getFileName(imageFile.getViewImagePath());
            String newFileDir = PathUtils.getCropImagePath();
            File newFile = new File(newFileDir, newFileName);

            int[] arrResult = new int[1];
            // Warps the imagePath image with the crop polygon. A page whose image cannot be
            // decoded is skipped, and its display path stays unchanged.
            Bitmap endBitmap = wrapBitmap(imageFile, arrResult);
            if(endBitmap == null) continue;

            //需要旋转
            if(imageFile.getRotateDegree() != 0){
                // The pending rotateDegree is applied to the warped bitmap, after the crop.
                endBitmap = BitmapUtils.rotateBitmap(imageFile.getRotateDegree(), endBitmap);
            }

            // Collected for the two-sided merge below. The list holds the rotated bitmap from
            // before any A4 wrapping.
            bitmaps.add(endBitmap);
            if(arrResult[0] == 1){
                FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_A4");
            }else {
                FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_NOTA4");
            }

            // A single ID-card side is laid onto a page by createA4Page; two-sided cards are
            // merged later instead.
            if("scanIdCardEdit".equals(mszFrom)
                && !"idCard_Double".equals(mszSubFrom)){
                endBitmap = createA4Page(endBitmap);
            }
            BitmapUtils.saveBitmap(endBitmap, newFile.getAbsolutePath(), 100);
            imageFile.setViewImagePath(newFile.getAbsolutePath());
            // rotateDegree is zeroed because the turn is now part of the saved file.
            imageFile.rotateDegree = 0;
        }
        //合并两个文件
        if("idCard_Double".equals(mszSubFrom)){
            // Merges the collected bitmaps into one image saved under a timestamped name. The
            // merge gets only the pages that produced a bitmap.
            Bitmap endBitmap = BaseActivity.createDoubleA4page(bitmaps);
            String newFileName = "cropped_"
                    + Utility.getStrDateByCurrentDate()
                    + ".jpg";
            String newFileDir = PathUtils.getCropImagePath();
            File newFile = new File(newFileDir, newFileName);
            BitmapUtils.saveBitmap(endBitmap, newFile.getAbsolutePath(), 100);

            // The merged page keeps the pre-merge pages in obj, which ll_edit reads to reopen them
            // for editing.
            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = newFile.getAbsolutePath();
            imageFile.szOriginA4Path = imageFile.imagePath;
            imageFile.setViewImagePath(newFile.getAbsolutePath());

            // A new list is filled so that clearing mArrayDatas below does not empty obj.
            ArrayList<ImageFile> arrayDatas = new ArrayList<>();
            for (ImageFile img : mArrayDatas) {
                arrayDatas.add(img);
            }
            imageFile.obj = arrayDatas;
            // The screen's list becomes the single merged page.
            mArrayDatas.clear();
            mArrayDatas.add(imageFile);
        }
    }

    /**
     * Creates the adapter over mArrayDatas and adds the fade transformer. It also hooks page
     * changes to update the counter, delete icon, filter and analytics.
     */
    private void initBanner() {
        setHasGalleryEffect(true);
        mAdapterImage = new ImageAdapter(mArrayDatas);
        banner.setAdapter(mAdapterImage);
        banner.addPageTransformer(new AlphaPageTransformer());

        // Rebinds whichever page is current 600 ms after setup; by then initControl has moved the
        // pager to mSelectedIndex.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterImage.notifyItemChanged(banner.getCurrentItem());
            }
        }, 600);

        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only user swipes are logged, because arrow taps set mIsFromArrowClicked first. A
                // higher position logs SWIPE_LEFT and a lower one SWIPE_RIGHT; for example, moving
                // from page 1 to page 2 logs a left swipe.
                if (!mIsFromArrowClicked) {
                    if (mIsEdit) {
                        if (mIsCropMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_CROP_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_CROP_SWIPE_RIGHT");
                            }
                        } else if (mIsFilterMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_RIGHT");
                            }
                        } else {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_SWIPE_RIGHT");
                            }
                        }
                    } else {
                        if (mIsCropMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_RIGHT");
                            }
                        } else if (mIsFilterMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_RIGHT");
                            }
                        } else {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_RIGHT");
                            }
                        }
                    }
                }

                // The arrow flag is cleared here, so it covers only the page change it caused.
                nLastPosition = position;
                mIsFromArrowClicked = false;

                // Flags the newly selected page to show its delete icon, refreshes the counter and
                // arrows, and filters the page again if the strip is showing.
                ImageFile imageFile = mArrayDatas.get(position);
                imageFile.isShowDelIcon = true;
                resetNumbers(position);
                if (ll_filter_container_0.getVisibility() == View.VISIBLE) {
                    filterCurrent();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Stores type on the page even when it has no thumbnail. It then filters the thumbnail with
     * the flag set to true and redraws the given pager index; a negative index skips the redraw.
     */
    final void filterImage(ImageFile imageFile, int type, int index) {
        imageFile.filterType = type;
        Bitmap bitmap = imageFile.getBitmapThumb();
        if (bitmap == null) return;
        imageFile.filterImage(mCtx, bitmap, true);
        if (index >= 0) {
            mAdapterImage.notifyItemChanged(index);
        }
    }

    /**
     * Returns the imagePath image warped to the page's crop polygon, or the plain decoded image
     * when there are no crop points, or null when imagePath cannot be decoded. arrResult[0] is 1
     * when the output size came from the engine's objSize, else 0.
     */
    private Bitmap wrapBitmap(ImageFile imageFile, int[] arrResult){
        String filePath = imageFile.imagePath;
        arrResult[0] = 0;
        Bitmap inpputImage = BitmapFactory.decodeFile(filePath);;
        if(inpputImage == null) return null;
        float[] cropPoints = imageFile.cropRealPoints;
        if(cropPoints == null) return inpputImage;
        // When the page's crop view exists, its live polygon takes priority over the stored
        // points.
        if(imageFile.cropImageViewForCrop != null){
            cropPoints = imageFile.cropImageViewForCrop.getPolygonViewCropPoints();
        }
        if(cropPoints == null) return inpputImage;

        int width = inpputImage.getWidth();
        int height = width * 297 / 210;
        int[] arrSizePapper = new int[2];
        // The engine writes the measured output width and height into arrSizePapper.
        mEngine.ComputeBitmapSizeByPoints(cropPoints, arrSizePapper);

        int[] objSize = new int[2];
        // When the engine's distance result is below the threshold, the size it wrote into objSize
        // replaces the measured one, and the A4 analytics flag is set.
        if(mEngine.MinDistanceFromPapersAspect(arrSizePapper, objSize) < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE){
            arrSizePapper[0] = objSize[0];
            arrSizePapper[1] = objSize[1];
            arrResult[0] = 1;
        }
        // The warp output has the chosen width and height.
        Bitmap endBitmap = mEngine.WrapBitmap(inpputImage, cropPoints, arrSizePapper[0], arrSizePapper[1]);

        return endBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // Picked images are inserted before the add placeholder in a crop-ready state, and the
            // pager jumps to the last new page.
            if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                ArrayList<ImageFile> selectedList = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                XLog.i("-->RQ_SELECTED_IMAGE");
                if (selectedList != null && selectedList.size() > 0) {
                    for (ImageFile imageFile : selectedList) {
                        imageFile.isShowCropOverlay = true;
                        imageFile.isShowDelIcon = false;
                        imageFile.hasRotate = false;
                        imageFile.setViewImagePath(imageFile.imagePath);
                        // New pages go before the placeholder when there is one, so the
                        // placeholder stays last.
                        if (hasAddNewPage()) {
                            mArrayDatas.add(mArrayDatas.size() - 1, imageFile);
                        } else {
                            mArrayDatas.add(imageFile);
                        }
                    }
                    mAdapterImage.notifyDataSetChanged();
                    int nCur = mArrayDatas.size();
                    XLog.i("-->nCur = " + nCur);
                    // Moves to the last page just added. For example, two pages plus the
                    // placeholder, then two picked, give size 5, so nCur = 5 - 2 = 3, which is the
                    // second new page.
                    nCur = hasAddNewPage() ? nCur - 2 : nCur - 1;
                    resetNumbers(nCur);
                    banner.setCurrentItem(nCur);
                }
            } else if (requestCode == ConstValue.RQ_SIGNATURE || requestCode == ConstValue.RQ_EDIT_IMAGE) {
                // The returned page's imagePath becomes the current page's display path. mHasSign
                // is set for both signature and image-edit results.
                ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");

                ImageFile currentImageFile = getCurrentImageFile();
                if (currentImageFile != null) {
                    currentImageFile.setViewImagePath(imageFile.imagePath);
                    refreshCurrent();
                    mHasSign = true;
                }
            } else if (requestCode == ConstValue.RQ_DOODLE) {
                // A doodle result comes back as a path under key_image_path and replaces the
                // current page's display path.
                String imagePath = data.getStringExtra("key_image_path");
                ImageFile currentImageFile = getCurrentImageFile();
                if (currentImageFile != null) {
                    currentImageFile.setViewImagePath(imagePath);
                    refreshCurrent();
                    mHasDoodle = true;
                }
            }
            else if (requestCode == ConstValue.RQ_ANTI_THEFT) {
                // The watermark screen's list replaces all pages, and a placeholder is appended
                // whatever mIsAddNewPage says.
                ArrayList<ImageFile> selectedList = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                mArrayDatas.clear();
                mArrayDatas.addAll(selectedList);
                mArrayDatas.add(getAddImageFile());
                mAdapterImage.notifyDataSetChanged();
            }
            else if(requestCode == ConstValue.RQ_EDIT_PAGE){
                // Only results from the nested scanIdCardEdit screen are applied. Its processed
                // pages replace the list, plus a placeholder when this screen uses one.
                String from = data.getStringExtra("from");
                if("scanIdCardEdit".equals(from)){
                    ArrayList<ImageFile> arrayDatas = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                    mArrayDatas.clear();
                    mArrayDatas.addAll(arrayDatas);
                    if(mIsAddNewPage){
                        mArrayDatas.add(getAddImageFile());
                    }
                    mAdapterImage.notifyDataSetChanged();
                }

            }
        }
        // Every result, handled here or not, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toolbar back. Outside the noShadow and from_multi_image_crop flows, it first closes an open
     * filter panel (when not in edit mode) or crop panel, cancelling their changes, and leaves the
     * screen only when neither is open.
     */
    @Override
    public void onBackClick(View view) {
        XLog.i("-->mszFrom = " + mszFrom + "\n mIsEdit = " + mIsEdit);
        if("noShadow".equals(mszFrom) || "from_multi_image_crop".equals(mszFrom)){
        }else {
            // Cancelling the filter panel restores each page's backed-up filter type.
            if (ll_filter_container_0.getVisibility() == View.VISIBLE && !mIsEdit) {
                FirebaseUtils.logEvent("FILTERCHOICE_EXIT_TAP");
                finishFilterMenu(false);
                return;
            }
            // Cancelling crop mode calls restoreLastImagePath on each page instead of keeping
            // results.
            if (ll_crop_container.getVisibility() == View.VISIBLE) {
                if(mIsEdit){
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_EXIT_TAP");
                }
                finishCropMenu(false);
                return;
            }
            if(mIsEdit){
                FirebaseUtils.logEvent("PAGEEDIT_EXIT_TAP");
            }
            else {
                FirebaseUtils.logEvent("CROPBATCH_EXIT_TAP");
            }
        }
        super.onBackClick(view);
    }

    /**
     * Hardware back follows the same rules as onBackClick, with device-back analytics. Returning
     * true consumes the key, so the screen stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            XLog.i("-->mszFrom = " + mszFrom + "\n mIsEdit = " + mIsEdit);
            if("noShadow".equals(mszFrom) || "from_multi_image_crop".equals(mszFrom)){
            }else {
                //back
                if (ll_filter_container_0.getVisibility() == View.VISIBLE && !mIsEdit) {
                    logDeviceBack("filter");
                    finishFilterMenu(false);
                    return true;
                }
                if (ll_crop_container.getVisibility() == View.VISIBLE) {
                    if(mIsEdit){
                        logDeviceBack("pageEdit_crop");
                    }
                    finishCropMenu(false);
                    return true;
                }
                if(mIsEdit){
                    logDeviceBack("pageEdit");
                }
                else {
                    logDeviceBack("cropBatch");
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Enables or disables the first child of each LinearLayout in the bottom menu. Alpha is
     * restored to 1 only when enabling; dimming to 0.4 is done by the counter methods.
     */
    private void enableBottomMenu(boolean bEnable) {
        for (int i = 0; i < ll_menu_container.getChildCount(); i++) {
            View view = ll_menu_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) view;
                if (linearLayout.getChildCount() > 0) {
                    linearLayout.getChildAt(0).setEnabled(bEnable);
                }
            }
            if (bEnable) {
                view.setAlpha(1.0f);
            }
        }
    }

    /**
     * Final step for non-doc flows. In the background it processes scanIdCardEdit pages, bakes
     * rotation and filter into copies of each real page and logs the filter choice; on the main
     * thread it routes the copies onward.
     */
    private void nextStep() {
        // Filled by doInBackground and read by onMainExecute.
        ArrayList<ImageFile> arrayResult = new ArrayList<>();
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                if("scanIdCardEdit".equals(mszFrom)){
                    // The ID-card editor crops here rather than through cv_crop_finish, so
                    // confirming also applies the crop.
                    cropImageMainThread();
                    // When watermark settings are present, each real page is drawn again with the
                    // watermark from its display path, and the saved file becomes its new display
                    // path.
                    if(GlobalSetting.mImageAntiTheftConfigModel != null){
                        //防水印
                        for (ImageFile imageFile : mArrayDatas) {
                            if(imageFile.isAddMark()) continue;
                            imageFile.bitmapAntiTheft = BitmapUtils.getWatermarkBitmap(mCtx,
                                    imageFile.getViewImagePath(),
                                    GlobalSetting.mImageAntiTheftConfigModel.content,
                                    GlobalSetting.mImageAntiTheftConfigModel.hexColor,
                                    GlobalSetting.mImageAntiTheftConfigModel.fontSize,
                                    GlobalSetting.mImageAntiTheftConfigModel.transparency);
                            imageFile.setViewImagePath(BitmapUtils.saveBitmap(imageFile.bitmapAntiTheft, "", 100));
                        }
                    }
                }

                StringBuffer szFilters = new StringBuffer("");
                // bIsSame stays true only while all real pages share one filter type, and -2 marks
                // that no page has been seen yet. For example, types 1 and 3 log MultiFilter
                // "no_shadow,bw,", while types 1 and 1 log filter "no_shadow".
                boolean bIsSame = true;
                int nTempType = -2;
                String szLastFilter = "";
                for (ImageFile imageFile : mArrayDatas) {
                    if (imageFile.isAddMark()) continue;

                    ImageFile realImageFile = new ImageFile();
                    // Each page is copied, so baking rotation and filter changes only the copy
                    // handed on.
                    Utility.copyEntity(imageFile, realImageFile);

                    // A rotation made outside crop mode is baked in before the filter is saved.
                    realImageFile.saveImageResultPathWithRotate();
                    realImageFile.saveImageResultFilter(mCtx);
                    // The copy's rotation fields are zeroed since the turn is now in its saved
                    // file.
                    realImageFile.rotateDegree = 0;
                    realImageFile.lastRotateDegree = 0;
                    arrayResult.add(realImageFile);
                    if (nTempType != -2) {
                        if (nTempType != imageFile.filterType) {
                            bIsSame = false;
                        }
                    }
                    nTempType = imageFile.filterType;
                    String filter = "no_shadow";
                    switch (imageFile.filterType) {
                        case 1:
                            filter = "no_shadow";
                            break;
                        case 2:
                            filter = "gray";
                            break;
                        case 3:
                            filter = "bw";
                            break;
                        case 4:
                            filter = "lighten";
                            break;
                        case 5:
                            filter = "magic";
                            break;
                        default:
                            filter = "orignal";
                            break;
                    }
                    szFilters.append(filter).append(",");
                    // Remembers the first page's label for the single-filter event.
                    if (Utility.isNullOrEmpty(szLastFilter)) {
                        szLastFilter = filter;
                    }
                }
                Bundle bundle = new Bundle();
                if (bIsSame) {
                    bundle.putString("filter", szLastFilter);
                } else {
                    bundle.putString("MultiFilter", szFilters.toString());
                }
                if (mIsEdit) {
                    FirebaseUtils.logEvent("PAGEEDIT_NEXT_TAP", bundle);
                } else {
                    FirebaseUtils.logEvent("CROPBATCH_NEXT_TAP", bundle);
                }

                //删除数据库的被删除的空图片
                for (ImageFile imageFile : mArrayImageFileForDelete) {
                    DBService.getInstance().deleteImageFile(imageFile.id);
                }

                return null;
            }

            @Override
            public void onMainExecute(Object o) {
                // With no real pages, nothing is routed on and the screen stays open after an
                // error toast.
                if (arrayResult.size() == 0) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
                    return;
                }

                //添加到原有的图片列表里面去
                if (mPdfFile != null && (!mIsEdit || "from_multi_image_crop".equals(mszFrom))) {
                    // Outside edit mode, or after the doc crop step, the document's existing pages
                    // from the database are put in front of the new ones.
                    List<ImageFile> arrayImageFiles = DBService.getInstance().getImageFileLists(mPdfFile.id);
                    if (arrayImageFiles != null) {
                        arrayResult.addAll(0, arrayImageFiles);
                    }
                }
                // imageToText goes to OCR, scanIdCardEdit returns its pages to the parent ID-card
                // screen, and other sources open the page list with the current title. Each of
                // these paths finishes this screen.
                if("imageToText".equals(mszFrom)){
                    OCRActivity.navThis(mCtx, mszFrom, arrayResult);
                    finish();
                }
                else if("scanIdCardEdit".equals(mszFrom)){
                    Intent intent = new Intent();
                    intent.putExtra("arrayImages", arrayResult);
                    intent.putExtra("from", mszFrom);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    PageListActivity.navThis(
                            mCtx,
                            mszFrom,
                            mPdfFile,
                            arrayResult,
                            txv_common_title.getText().toString());
                    finish();
                }
            }
        });
    }

    /**
     * Next step for the doc flow. It makes a processed copy of each real page, warped if cropped
     * and rotated if turned, and reopens this screen in edit mode with source
     * from_multi_image_crop on page 0; this screen is not finished here.
     */
    private void onNext() {
        ArrayList<ImageFile> arrayResult = new ArrayList<>();
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {

                for (ImageFile imageFile : mArrayDatas) {
                    if(imageFile.isAddMark()) continue;
                    // The copy starts with rotation cleared, the overlay off and the delete icon
                    // on.
                    ImageFile realImageFile = new ImageFile();
                    Utility.copyEntity(imageFile, realImageFile);
                    realImageFile.rotateDegree = 0;
                    realImageFile.lastRotateDegree = 0;
                    realImageFile.isShowCropOverlay = false;
                    realImageFile.isShowDelIcon = true;

                    //没有裁剪且没有旋转
                    if(imageFile.cropRealPoints == null && imageFile.rotateDegreeInc == 0){
                        String irFile = imageFile.getViewImagePath();
                        // An untouched page can still carry a rotateDegree set before this screen.
                        // That turn is baked into a cropped_ file; otherwise the copy keeps the
                        // existing display path.
                        if(imageFile.getRotateDegree() != 0){
                            Bitmap bitmap = BitmapFactory.decodeFile(irFile);
                            bitmap = BitmapUtils.rotateBitmap(imageFile.getRotateDegree(), bitmap);
                            String newFileName = "cropped_"
                                    + FileUtils.getFileName(irFile);
                            String newFileDir = PathUtils.getCropImagePath();
                            File newFile = new File(newFileDir, newFileName);
                            // make sure the target directory exists, not a directory at the file path
                            File parentDir = newFile.getParentFile();
                            if (parentDir != null && !parentDir.exists()) {
                                parentDir.mkdirs();
                            }
                            BitmapUtils.saveBitmap(bitmap, newFile.getAbsolutePath(), 100);
                            realImageFile.setViewImagePath(newFile.getAbsolutePath());
                        }
                    }
                    else {

                        // Cropped or turned pages are warped from imagePath and rotated as in
                        // cropImageMainThread. A page that cannot be decoded is left out of the
                        // result.
                        String newFileName = "cropped_"
                                + FileUtils.getFileName(imageFile.getViewImagePath());
                        String newFileDir = PathUtils.getCropImagePath();
                        File newFile = new File(newFileDir, newFileName);

                        int[] arrResult = new int[1];
                        Bitmap bitmap = wrapBitmap(imageFile, arrResult);
                        if(bitmap == null) continue;

                        //需要旋转
                        if(imageFile.getRotateDegree() != 0){
                            bitmap = BitmapUtils.rotateBitmap(imageFile.getRotateDegree(), bitmap);
                        }

                        if(arrResult[0] == 1){
                            FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_A4");
                        }else {
                            FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_NOTA4");
                        }

                        //没有裁剪,但是旋转了 或者裁剪了
                        BitmapUtils.saveBitmap(bitmap, newFile.getAbsolutePath(), 100);
                        realImageFile.setViewImagePath(newFile.getAbsolutePath());
                    }
                    arrayResult.add(realImageFile);
                }

                return null;
            }

            @Override
            public void onMainExecute(Object o) {
                if (arrayResult.size() == 0) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
                    return;
                }
                // Opens a new instance of this screen with the processed copies. Its RQ_EDIT_PAGE
                // result is applied here only when the source is scanIdCardEdit.
                MulPageListEditActivity.navThis(mCtx,
                        "from_multi_image_crop", mPdfFile,
                        arrayResult, true, 0);
            }
        });

    }

    /**
     * Recycles both crop-view bitmaps of each page and clears the views held on it. Any exception
     * stops the loop and is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
        try {
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.cropImageView.getBitmap().recycle();
                imageFile.cropImageViewForCrop.getBitmap().recycle();;
                imageFile.cropImageView = null;
                imageFile.cropImageViewForCrop = null;
                imageFile.imgDelete = null;
            }
        }catch (Exception e){

        }

    }

    /**
     * For shared or opened files, the loaded pages arrive in a callback, get filter type 1 and are
     * appended. The counter and the current page's filter are then refreshed.
     */
    @Override
    public void initData() {
        BaseActivity.thread_sharedOrOpen(this, new BaseActivity.IOnSharedOpenCallback() {
            @Override
            public void onComplete(ArrayList<ImageFile> arrayImages) {
                for (ImageFile imageFile : arrayImages) {
                    imageFile.filterType = 1;
                }
                mArrayDatas.addAll(arrayImages);

                mAdapterImage.notifyDataSetChanged();
                resetNumbers(0);
                filterCurrent();
            }
        });
    }

    /**
     * Builds the filter strip again for the current page and applies its filter. On the
     * placeholder, the strip is hidden instead.
     */
    private void filterCurrent() {
        mCurrentImageFile = getCurrentImageFile();
        if (mCurrentImageFile != null) {
            if(mCurrentImageFile.isAddMark()){
                ll_filter_container_1.setVisibility(View.GONE);
                return;
            }
            ll_filter_container_1.setVisibility(View.VISIBLE);
            int type = mCurrentImageFile.filterType;
            // A page with type 0 is shown with type 5 selected, and filterImage then stores 5 on
            // it. For example, an unfiltered page opened in the strip ends up with filterType 5.
            if (type == 0) {
                type = 5;
            }
            mFilterType = type;
            mFilterHelper = new ViewEditFilterHelper(this);
            // The helper is created anew on each call, and its mode argument depends on mIsEdit.
            mFilterHelper.initFilter(this, ll_filter_container, mCurrentImageFile,
                    mIsEdit ? 2 : 3,
                    mCurrentImageFile.getTempImagePath(),
                    type,
                    new ViewEditFilterHelper.IOnFilterCallback() {
                        @Override
                        public boolean canSelected() {
                            return true;
                        }

                        @Override
                        public void onFilter(int type) {
                            // Each choice in the strip is recorded in mFilterType and applied to
                            // the page captured when the strip was built.
                            mFilterType = type;
                            XLog.i("-->mFilterType = " + mFilterType);
                            XLog.i("-->banner.getCurrentItem() = " + banner.getCurrentItem());
                            filterImage(mCurrentImageFile, type, banner.getCurrentItem());
                        }
                    });
            filterImage(mCurrentImageFile, type, banner.getCurrentItem());
        }
    }

    /**
     * Refresh after a delete when no placeholder is last. It clears all icon and overlay flags,
     * then flags the page the pager falls back to. For example, deleting the last of three pages
     * leaves size 2 with current item 2, so nCur becomes 1.
     */
    public void refreshList() {
        mAdapterImage.notifyDataSetChanged();
        int nCur = banner.getCurrentItem();
        resetNoChecked();
        if (mArrayDatas.size() > 0) {
            if(mArrayDatas.size() <= nCur){
                nCur--;
            }
            ImageFile imageFile = mArrayDatas.get(nCur);
            imageFile.isShowDelIcon = true;
        }
        // The counter shows the page the pager falls back to.
        resetNumbers(nCur);

    }

    /**
     * Refresh after a delete when the placeholder is last. It counts real pages, then clamps the
     * index to the last one or steps back one. For example, with two pages and the placeholder
     * left, current item 2 becomes 1, 1 becomes 0, and 0 stays 0.
     */
    public void refreshList2(int index) {
        mAdapterImage.notifyDataSetChanged();
        int count = mArrayDatas.size();
        boolean bHasPageAdd =  false;
        for(int i = 0; i < mArrayDatas.size(); i++){
            ImageFile imageFile = mArrayDatas.get(i);
            if(imageFile.isAddMark()){
                bHasPageAdd = true;
                count--;
                break;
            }
        }
        int nLastIndex = count - 1;
        if(index > nLastIndex){
            index = nLastIndex;
        }else {
            if(index > 0){
                index--;
            }
        }
        XLog.i("-->index = " + index);
        banner.setCurrentItem(index);
        // Delete-icon flags are cleared after the pager moves.
        resetNumbersWithCount(index, bHasPageAdd, count);
        resetNoChecked();
    }

    /**
     * Same as resetNumbers but with the total supplied by the caller. It expects position to be
     * clamped to a real page already.
     */
    private void resetNumbersWithCount(int position, boolean bHasPageAdd, int nTotalCount) {
        img_page_left.setImageDrawable(drawableLeft);
        img_page_right.setImageDrawable(drawableRight);
        enableBottomMenu(true);

        XLog.i("bHasPageAdd = " + bHasPageAdd);
        //可能存在最后一页页面
        if (!bHasPageAdd) {
            if (position == mArrayDatas.size() - 1) {
                img_page_right.setImageDrawable(drawableRightDisable);
            }
        }
        else {
            if (position == mArrayDatas.size() - 1) {
                //最后一个是addpage
                img_page_right.setImageDrawable(drawableRightDisable);
                //禁用底部按钮
                for (int i = 0; i < ll_menu_container.getChildCount(); i++) {
                    View view = ll_menu_container.getChildAt(i);
                    if (view instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        if(linearLayout.getChildCount() > 0){
                            linearLayout.getChildAt(0).setEnabled(false);
                        }
                    }
                    view.setAlpha(0.4f);
                }
            }
        }
        if (position == 0) {
            img_page_left.setImageDrawable(drawableLeftDisable);
        }

        //有添加页面
        if(!bHasPageAdd){
            tv_numbers.setText(String.format("%d/%d", position + 1, nTotalCount));
        }
        else {
            if(position > mArrayDatas.size() - 1){
                position = mArrayDatas.size() - 1;
            }
            int nCuttentCount = position + 1;
            tv_numbers.setText(String.format("%d/%d", nCuttentCount, nTotalCount));
        }
    }

    /**
     * Sets the arrow drawables, bottom menu state and x/y counter for the given position. The
     * total excludes the placeholder.
     */
    private void resetNumbers(int position) {
        img_page_left.setImageDrawable(drawableLeft);
        img_page_right.setImageDrawable(drawableRight);
        enableBottomMenu(true);

        int nTotalCount = mArrayDatas.size();
        boolean bHasPageAdd =  false;
        // Only the first placeholder found is subtracted.
        for(int i = 0; i < mArrayDatas.size(); i++){
            ImageFile imageFile = mArrayDatas.get(i);
            if(imageFile.isAddMark()){
                bHasPageAdd = true;
                nTotalCount--;
                break;
            }
        }

        //可能存在最后一页页面
        if (!bHasPageAdd) {
            if (position == mArrayDatas.size() - 1) {
                img_page_right.setImageDrawable(drawableRightDisable);
            }
        }
        else {
            // On the placeholder page, the right arrow is disabled and the bottom menu is dimmed
            // to 0.4 with its buttons disabled.
            if (position == mArrayDatas.size() - 1) {
                //最后一个是addpage
                img_page_right.setImageDrawable(drawableRightDisable);
                //禁用底部按钮
                for (int i = 0; i < ll_menu_container.getChildCount(); i++) {
                    View view = ll_menu_container.getChildAt(i);
                    if (view instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        if(linearLayout.getChildCount() > 0){
                            linearLayout.getChildAt(0).setEnabled(false);
                        }
                    }
                    view.setAlpha(0.4f);
                }
            }
        }
        if (position == 0) {
            img_page_left.setImageDrawable(drawableLeftDisable);
        }

        //有添加页面
        int nCuttentCount = position + 1;
        // For example, with three pages plus the placeholder, position 1 shows 2/3. On the
        // placeholder, position 3 gives 4, which is clamped to 3, so it shows 3/3.
        if(!bHasPageAdd){
            tv_numbers.setText(String.format("%d/%d", nCuttentCount, nTotalCount));
        }
        else {
            if(nCuttentCount > mArrayDatas.size() - 1){
                nCuttentCount = mArrayDatas.size() - 1;
            }
            tv_numbers.setText(String.format("%d/%d", nCuttentCount, nTotalCount));
        }
    }

    /**
     * Returns the page at the pager's current item, or null for an empty list or an entry whose id
     * is -1. Callers treat null as no page to act on.
     */
    private ImageFile getCurrentImageFile() {
        if (mArrayDatas.size() == 0) {
            return null;
        }
        int curItem = banner.getCurrentItem();
        ImageFile imageFile = mArrayDatas.get(curItem);
        if (imageFile.id == -1) return null;
        return imageFile;
    }

    /**
     * Rebinds only the current pager item, after a rotate or a returned edit.
     */
    private void refreshCurrent() {
        XLog.i("-->banner.getCurrentItem() = " + banner.getCurrentItem());
        mAdapterImage.notifyItemChanged(banner.getCurrentItem());
    }

    /**
     * Leaves crop mode: unlocks swiping, swaps the crop panel for the bottom bar, hides overlays
     * and shows delete icons. On cancel, each page's restoreLastImagePath is called, and a full
     * rebind then attaches the thumbnail views again.
     */
    private void finishCropMenu(boolean bIsOk) {
        mIsCropMode = false;
        banner.setUserInputEnabled(true);
        ll_crop_container.setVisibility(View.GONE);
        ll_bottom_container.setVisibility(View.VISIBLE);
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile imageFile = mArrayDatas.get(i);

            imageFile.isShowCropOverlay = false;
            imageFile.isShowDelIcon = true;
            if(!bIsOk){
                imageFile.restoreLastImagePath();
            }
        }
        mAdapterImage.notifyDataSetChanged();
        setHasGalleryEffect(true);
    }

    /**
     * Clears the delete-icon and overlay flags on every entry; callers flag the current page
     * afterwards where needed.
     */
    private void resetNoChecked() {
        for (ImageFile imageFile : mArrayDatas) {
            imageFile.isShowDelIcon = false;
            imageFile.isShowCropOverlay = false;
        }
    }

    /**
     * Leaves filter mode. On cancel, each real page's filterType returns to the backup taken when
     * the panel opened, and all pages are redrawn.
     */
    private void finishFilterMenu(boolean bIsOk) {
        mIsFilterMode = false;
        ll_filter_container_0.setVisibility(View.GONE);
        ll_bottom_container.setVisibility(View.VISIBLE);
        setHasGalleryEffect(true);
        if(!bIsOk){
            for (int i = 0; i < mArrayDatas.size(); i++) {
                ImageFile imageFile = mArrayDatas.get(i);
                if(imageFile.isAddMark()) continue;
                imageFile.filterType = imageFile.filterTypeBackup;
            }
            mAdapterImage.notifyDataSetChanged();
        }
    }

    private void setHasGalleryEffect(boolean bHasGallery){
    }


    //adapter
    class ImageAdapter extends BannerAdapter<ImageFile, MultiImageViewHolder> {
        MulPageListEditActivity activity = MulPageListEditActivity.this;

        /**
         * The adapter works on the activity's own list, so list changes in the activity need a
         * notify before they show.
         */
        public ImageAdapter(List<ImageFile> mDatas) {
            super(mDatas);
        }

        /**
         * Each item fills the page. The holder's containers receive views owned by the ImageFile,
         * not by the holder.
         */
        @Override
        public MultiImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_mul_edit_page, parent, false);
            //if used setMinimumHeight(int) to specify the minimum height, the size should match the parent's layout params.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new MultiImageViewHolder(view);
        }

        /**
         * Binds one entry. On first bind it creates the entry's two crop views, then moves the one
         * for the current mode into this holder, and finally sets up either the camera tile or the
         * image, overlay, rotation and delete icon.
         */
        @Override
        public void onBindView(MultiImageViewHolder holder, ImageFile data, int position, int size) {
            // The views are stored on the ImageFile and created only once, so later binds reuse
            // them as the page moves between holders.
            if (data.cropImageView == null) {
                data.cropImageView = new CropImageView(mCtx);
                data.cropImageView.isMulEditPage = true;

                ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                data.cropImageView.setLayoutParams(layoutParams);

                data.cropImageView.setAutoZoomEnabled(false);
                //加载图片
                data.cropImageView.setClipChildren(false);
                // The display view shows the thumbnail.
                data.cropImageView.setImageBitmap(data.getBitmapThumb());

                // Points are set after layout, once the view has its size; the posted run selects
                // the whole image.
                data.cropImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        //完整的范围
                        data.cropImageView.setCropPoints(data.cropImageView.getWholeCropPoints());
                    }
                });

                // In the ID-card flow, a tap on the page opens the editor.
                data.cropImageView.setOnClickListener((v) -> {
                    if("scanIdCard".equals(mszFrom)){
                        ll_edit.performClick();
                    }
                });

                data.cropImageViewForCrop = new CropImageView(mCtx);
                data.cropImageViewForCrop.isMulEditPage = true;

                ViewGroup.LayoutParams layoutParamsForcrop = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                data.cropImageViewForCrop.setLayoutParams(layoutParamsForcrop);

                data.cropImageViewForCrop.setAutoZoomEnabled(false);
                //加载图片
                data.cropImageViewForCrop.setClipChildren(false);
                // The crop view decodes the full image at imagePath, so its polygon points are in
                // that image's coordinates.
                data.cropImageViewForCrop.setImageBitmap(BitmapFactory.decodeFile(data.imagePath));

                // Stored detected points are restored after layout when present; otherwise the
                // whole image is selected.
                data.cropImageViewForCrop.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.cropRealPoints != null) {
                            data.cropImageViewForCrop.setCropPoints(data.cropRealPoints);
                        } else {
                            if (data.cropImageViewForCrop != null)
                                //完整的范围
                                data.cropImageViewForCrop.setCropPoints(data.cropImageViewForCrop.getWholeCropPoints());
                        }
                    }
                });

                // The delete icon also belongs to the page and moves between holders with the crop
                // views.
                data.imgDelete = new ImageView(mCtx);
                data.imgDelete.setImageResource(R.mipmap.ic_delete);
            }

            holder.rl_cropimage_container.removeAllViews();
            // A view can have only one parent, so each page's views are detached from any
            // FrameLayout holding them before being added here.
            if (data.cropImageView.getParent() instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) data.cropImageView.getParent();
                frameLayout.removeView(data.cropImageView);
                frameLayout.removeView(data.imgDelete);
            }
            if (data.cropImageViewForCrop.getParent() instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) data.cropImageViewForCrop.getParent();
                frameLayout.removeView(data.cropImageViewForCrop);
                frameLayout.removeView(data.imgDelete);
            }
            // Crop mode shows the full-image crop view, other modes the thumbnail view, with the
            // delete icon on top.
            if (mIsCropMode) {
                holder.rl_cropimage_container.addView(data.cropImageViewForCrop, 0);
                holder.rl_cropimage_container.addView(data.imgDelete);
            } else {
                holder.rl_cropimage_container.addView(data.cropImageView, 0);
                holder.rl_cropimage_container.addView(data.imgDelete);
            }
            data.viewHolder = holder;

            // The placeholder shows the camera tile, and tapping it opens the camera in addEdit
            // mode with the document.
            if (data.isAddMark()) {
                holder.rl_image_container.setVisibility(View.GONE);
                holder.rl_camera.setVisibility(View.VISIBLE);

                holder.rl_camera.setOnClickListener((view) -> {
                    FirebaseUtils.logEvent("CROPBATCH_ADD_TAP");
                    ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();
                    arrayImageFiles.addAll(mArrayDatas);
                    arrayImageFiles.remove(arrayImageFiles.size() - 1);
                    NewCameraActivity.navThis(mCtx, "addEdit", mPdfFile, null);
                });
            }
            else {
                Bitmap bitmapThumb = data.getBitmapThumb();
                data.cropImageView.setShowCropOverlay(data.isShowCropOverlay);
                data.cropImageViewForCrop.setShowCropOverlay(data.isShowCropOverlay);
                XLog.i("-->data.isShowCropOverlay = " + data.isShowCropOverlay);
                if (data.isShowCropOverlay) {
                    //裁剪框回调
                    data.cropImageView.setTag(data);
                    // Drag callbacks write both the origin and real polygon points back to the
                    // page stored in the tag, so wrapBitmap and the auto toggle see the latest
                    // crop.
                    data.cropImageView.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                        @Override
                        public void onChanged(CropImageView cropImageView) {
                            // The drag event is logged once per touch: onKeyDown clears the flag,
                            // and the first onChanged of a drag logs and sets it.
                            if(mIsEdit){
                                if(!mIsCropDragRecorded){
                                    FirebaseUtils.logEvent("PAGEEDIT_CROP_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            }else {
                                if(!mIsCropDragRecorded){
                                    FirebaseUtils.logEvent("CROPBATCH_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            }
                            ImageFile imageFile = (ImageFile) cropImageView.getTag();
                            imageFile.cropPoints = cropImageView.getPolygonViewCropPointsOrigin();
                            imageFile.cropRealPoints = cropImageView.getPolygonViewCropPoints();
                        }

                        @Override
                        public void onKeyDown() {
                            mIsCropDragRecorded = false;
                        }
                    });

                    data.cropImageViewForCrop.setTag(data);
                    data.cropImageViewForCrop.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                        @Override
                        public void onChanged(CropImageView cropImageView) {
                            if(mIsEdit){
                                if(!mIsCropDragRecorded){
                                    FirebaseUtils.logEvent("PAGEEDIT_CROP_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            }else {
                                if(!mIsCropDragRecorded){
                                    FirebaseUtils.logEvent("CROPBATCH_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            }
                            ImageFile imageFile = (ImageFile) cropImageView.getTag();
                            imageFile.cropPoints = cropImageView.getPolygonViewCropPointsOrigin();
                            imageFile.cropRealPoints = cropImageView.getPolygonViewCropPoints();
                        }

                        @Override
                        public void onKeyDown() {
                            mIsCropDragRecorded = false;
                        }
                    });
                }
                else {
                    data.cropImageView.setShowCropOverlay(false);
                    data.cropImageViewForCrop.setShowCropOverlay(false);
                    // Without the overlay, the thumbnail is shown with its filter applied, turned
                    // by a rotation the bottom menu made.
                    bitmapThumb = data.rotateImage(data.filterImage(mCtx, bitmapThumb, false));
                }
                data.cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
                data.cropImageView.setImageBitmap(bitmapThumb);

                // Only the first real page bound while mIsFilterAnimate is set plays the scan
                // animation. It is posted so that the view has its size when it runs.
                if(mIsFilterAnimate){
                    mIsFilterAnimate = false;
                    data.cropImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            animateFilter(holder, data);
                        }
                    });
                }


                // Overlay pages with a pending hasRotate turn both crop views by 90 degrees in
                // rotateDirection. The flag is then cleared so the turn is not repeated on the
                // next bind.
                if (data.isShowCropOverlay && data.hasRotate) {
                    //旋转解决图层也要旋转
                    data.cropImageView.rotateImage(data.rotateDirection * 90);
                    data.cropImageViewForCrop.rotateImage(data.rotateDirection * 90);
                    data.hasRotate = false;
                }

                holder.rl_image_container.setVisibility(View.VISIBLE);
                holder.rl_camera.setVisibility(View.GONE);

                // Delete icons are hidden in filter and crop modes; otherwise the icon is shown
                // and repositioned.
                if (mIsFilterMode || mIsCropMode) {
                    data.imgDelete.setVisibility(View.INVISIBLE);
                } else {
                    data.imgDelete.setVisibility(View.VISIBLE);
                    data.resetDeletePosition();
                }
                // In the noShadow flow the icon has no image and ignores taps.
                if("noShadow".equals(mszFrom)){
                    data.imgDelete.setImageResource(0);
                    data.imgDelete.setEnabled(false);
                }

                data.imgDelete.setTag(data);
                // The page to delete is read from the icon's tag when it is tapped.
                data.imgDelete.setOnClickListener((view) -> {
                    FirebaseUtils.logEvent("CROPBATCH_DELETE_TAP");
                    ImageFile imageFile = (ImageFile) view.getTag();
                    ViewUtils.showDeletePage(mCtx, new DialogDeletePage.IOnPageOperCallback() {
                        @Override
                        public void onRetake() {
                            ll_retake.performClick();
                        }

                        @Override
                        public void onDelete() {
                            // After the page is removed, the refresh is chosen by whether the
                            // placeholder is now last.
                            mArrayDatas.remove(imageFile);

                            //最后一页
                            boolean bIsAddMark = false;
                            if(mArrayDatas.size() > 0){
                                bIsAddMark = mArrayDatas.get(mArrayDatas.size() - 1).isAddMark();
                            }
                            if (bIsAddMark) {
                                refreshList2(banner.getCurrentItem());
                            } else {
                                refreshList();
                            }
                        }
                    });
                });
            }
        }

        /**
         * Sizes a scan bar and a fading band to the displayed bitmap and slides the bar from the
         * image's top to its bottom over ANIMATE_DURATION_FILTE. Afterwards it hides both and
         * resets their margins.
         */
        private void animateFilter(MultiImageViewHolder holder, ImageFile imageFile){
            XLog.i("-->animateFilter start");
            // The displayed size is the bitmap size times the matrix scale. For example, a
            // 1000x1400 bitmap at scale 0.5 shows as 500x700, so in a 900 px tall view the bar
            // starts 100 px minus 8dp from the top.
            Matrix matrix = imageFile.cropImageView.getImageMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            float scaleX = values[Matrix.MSCALE_X];
            float scaleY = values[Matrix.MSCALE_Y];
            int unScaleW = imageFile.cropImageView.getBitmap().getWidth();
            int unScaleH = imageFile.cropImageView.getBitmap().getHeight();
            int scaleW = (int) (unScaleW * scaleX);
            int scaleH = (int) (unScaleH * scaleY);
            int beginTopMargin = (int) ((imageFile.cropImageView.getHeight() - scaleH) * 0.5f) - Utility.dip2px(mCtx, 8);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
            // The bar is 14dp wider than the image and centred; the band matches the image width
            // and starts 10dp below the bar.
            layoutParams.width = Utility.dip2px(mCtx, 14) + scaleW;
            layoutParams.leftMargin = (int) ((imageFile.cropImageView.getWidth() - layoutParams.width) * 0.5);

            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
            layoutParams2.width = scaleW;
            layoutParams2.leftMargin = (int) ((imageFile.cropImageView.getWidth() - scaleW) * 0.5);
            layoutParams2.topMargin = Utility.dip2px(mCtx, 10) + beginTopMargin;

            holder.img_animate.setVisibility(View.VISIBLE);
            holder.rl_animate_alpha_container.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofInt(beginTopMargin, beginTopMargin + scaleH);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
                    // Each frame moves the bar and grows the band to the distance covered, with
                    // the inner fade image capped at 100dp.
                    layoutParams.topMargin = Utility.getSafeInt32(animation.getAnimatedValue());
                    holder.img_animate.requestLayout();

                    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                    layoutParams2.height = Utility.getSafeInt32(animation.getAnimatedValue()) - beginTopMargin;
                    holder.rl_animate_alpha_container.requestLayout();

                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                    layoutParams3.height = layoutParams2.height;
                    int nMaxHeight = Utility.dip2px(mCtx, 100);
                    if(layoutParams3.height > nMaxHeight){
                        layoutParams3.height = nMaxHeight;
                    }
                    holder.img_animate_alpha.requestLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Margins and height are reset so that a later run starts from the same place.
                    holder.img_animate.setVisibility(View.INVISIBLE);
                    holder.rl_animate_alpha_container.setVisibility(View.INVISIBLE);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
                    layoutParams.topMargin = beginTopMargin;
                    holder.img_animate.requestLayout();
                    FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                    layoutParams2.topMargin = beginTopMargin + Utility.dip2px(mCtx, 10);
                    holder.rl_animate_alpha_container.requestLayout();

                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                    layoutParams3.height = 0;
                    holder.img_animate_alpha.requestLayout();

                    super.onAnimationEnd(animation);
                    XLog.i("-->animateFilter end");
                }
            });
            animator.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
            animator.setRepeatCount(0);
            animator.start();
        }

        private void resetDeleteImagePos(CropImageView imageView, RelativeLayout container) {
            Bitmap drawable = imageView.getBitmap();
            int iv_W = imageView.getWidth();
            int iv_H = imageView.getHeight();
            Log.d("lxy", "iv_W = " + iv_W + ", iv_H = " + iv_H);

            int drawable_X = drawable.getWidth();
            int drawable_Y = drawable.getHeight();
            Log.d("lxy", "drawable_X = " + drawable_X + ", drawable_Y = " + drawable_Y);

            Matrix imageViewMatrix = imageView.getImageMatrix();
            float[] values = new float[10];
            imageViewMatrix.getValues(values);
            float scale_X = values[0];
            float scale_Y = values[4];
            Log.d("lxy", "scale_X = " + scale_X + ", scale_Y = " + scale_Y);

            int caculate_W = (int) (drawable_X * scale_X);
            int caculate_H = (int) (drawable_Y * scale_Y);
            Log.d("lxy", "caculate_W = " + caculate_W + ", caculate_H = " + caculate_H);


            ImageView imageViewDelete = new ImageView(mCtx);
            imageViewDelete.setImageResource(R.mipmap.ic_delete);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utility.dip2px(mCtx, 22), Utility.dip2px(mCtx, 22));
            int marginLeft = (int) ((iv_W - caculate_W) * 0.5 + caculate_W - 0);
            int margingTop = (int) ((iv_H - caculate_H) * 0.5f - 0);
            layoutParams.leftMargin = marginLeft;
            layoutParams.topMargin = margingTop;
            imageViewDelete.setLayoutParams(layoutParams);
            container.addView(imageViewDelete);
        }

        /**
         * Edit, noShadow and scanIdCard show the whole list. Otherwise, filter mode shows one
         * entry fewer, leaving out the last one, and other modes show all entries.
         */
        @Override
        public int getItemCount() {
            if(mIsEdit || "noShadow".equals(mszFrom) || "scanIdCard".equals(mszFrom)){
                return mArrayDatas.size();
            }
            if (mIsFilterMode) {
                return mArrayDatas.size() - 1;
            }
            return mArrayDatas.size();
        }
    }
}
