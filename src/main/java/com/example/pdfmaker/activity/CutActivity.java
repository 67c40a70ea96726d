/*
 * Lets the user edit a list of page images one page at a time: it shows the current page in a
 * PhotoView, applies a filter and a page size, and opens sub-editors for crop, signature, markup,
 * hiding, OCR, text, date, image and check marks. Each sub-editor's result comes back in
 * onActivityResult and replaces that page's path. mCroppedImageUris maps each list index to the
 * URI shown for that page, and temp_filter_path caches rendered filter files per filter type; that
 * cache is emptied whenever the page image or the size changes. Startup runs in this order:
 * onCreate reads the extras, initView wires the listeners and size tabs, then initData posts a
 * delayed task that builds the URI map and filter strip and, a little later, renders the first
 * filter with a scan animation. Next saves the filtered image in the background and opens
 * PageListActivity, putting any pages already stored for the PDF in front.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.hzw.doodle.DoodleParams;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditImageActivity;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.fragment.FragmentEmpty;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.util.FileUtils;
import com.example.pdfmaker.service.createpdf.util.ImageUtils;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BannerHolderView;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.FilterHelper;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdView;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

/**
 * mCtx, isDestroy, mFirebaseAnalytics and the initView/initData hooks used here come from
 * BaseActivity rather than being declared in this class.
 */
public class CutActivity extends BaseActivity {
    /**
     * Minimum horizontal travel for a fling, in dp; onFling converts it to pixels with
     * DensityUtil.dip2px before comparing.
     */
    private static final int FLING_MIN_DISTANCE = 50;
    /**
     * A zero minimum velocity means any fling with a nonzero horizontal speed passes the velocity
     * test.
     */
    private static final int FLING_MIN_VELOCITY = 0;

    /**
     * Copied from the "from" extra. The value "select" makes back navigation reopen
     * PageListActivity with the current pages instead of just finishing.
     */
    private String from = null;

    @ViewInject(R.id.filterMenuImg)
    ImageView filterMenuImg;
    @ViewInject(R.id.filterMenuTxt)
    TextView filterMenuTxt;

    @ViewInject(R.id.sizeMenuImg)
    ImageView sizeMenuImg;
    @ViewInject(R.id.sizeMenuTxt)
    TextView sizeMenuTxt;

    @ViewInject(R.id.ll_size_container)
    LinearLayout ll_size_container;
    @ViewInject(R.id.filterContainer)
    LinearLayout filterContainer;

    @ViewInject(R.id.ll_filter_new)
    LinearLayout ll_filter_new;

    @ViewInject(R.id.ll_size)
    LinearLayout ll_size;

    /**
     * The two VIP badges are hidden in initView for VIP users or outside rich countries, and again
     * when the subscribe broadcast arrives.
     */
    @ViewInject(R.id.img_signature_vip)
    ImageView img_signature_vip;

    @ViewInject(R.id.img_recognize_vip)
    ImageView img_recognize_vip;

    @ViewInject(R.id.img_size_apply_all)
    ImageView img_size_apply_all;

    @ViewInject(R.id.img_sign_alpha)
    ImageView img_sign_alpha;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.delAllView)
    private RelativeLayout delAllView;

    @ViewInject(R.id.rotateAllView)
    private RelativeLayout rotateAllView;

    @ViewInject(R.id.cutAllView)
    private RelativeLayout cutAllView;

    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;

    @ViewInject(R.id.leftView)
    private LinearLayout leftView;

    @ViewInject(R.id.rightView)
    private LinearLayout rightView;

    /**
     * Guide animation played until the first Next tap records that the guide was seen.
     */
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;

    @ViewInject(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Touch surface over the preview; its events feed myGestureListener, so horizontal flings
     * switch pages.
     */
    @ViewInject(R.id.preImageView)
    private View preImageView;

    @ViewInject(R.id.iv_photo_view)
    private PhotoView photoView;

    @ViewInject(R.id.cropImageView)
    private CropImageView mCropImageView;

    @ViewInject(R.id.numView)
    private TextView numView;

    @ViewInject(R.id.img_animate)
    ImageView img_animate;
    @ViewInject(R.id.img_animate_alpha)
    ImageView img_animate_alpha;

    @ViewInject(R.id.rl_animate_alpha_container)
    RelativeLayout rl_animate_alpha_container;

    /**
     * Pages in display order; list positions are the keys of mCroppedImageUris, so the two must be
     * kept in step when pages are added or removed.
     */
    private ArrayList<ImageFile> mImageFileList;
    private int mCurrentImageIndex = 0;

    // 保存所有裁剪后的图像uri
    private final LinkedHashMap<Integer, Uri> mCroppedImageUris = new LinkedHashMap<>();
    /**
     * True from the start of an asynchronous crop save until its completion listener runs. While
     * it is set, page switching, the Cut2Activity crop and Next are refused with the tip5 toast.
     */
    private boolean mCurrentImageEdited = false;

    private boolean mFinishedClicked = false;
    /**
     * Existing PDF being edited, or null for a new one; when set, Next loads that PDF's stored
     * pages from DBService and puts them before the edited pages.
     */
    private PdfFile pdfFile;



    @ViewInject(R.id.sizeVp)
    ViewPager sizeVp;

    @ViewInject(R.id.adContainerView)
    FrameLayout adContainerView;

    @ViewInject(R.id.ll_filter_container)
    LinearLayout ll_filter_container;

    @ViewInject(R.id.ll_crop)
    LinearLayout ll_crop;

    @ViewInject(R.id.ll_signature)
    LinearLayout ll_signature;

    @ViewInject(R.id.ll_markup)
    LinearLayout ll_markup;
    @ViewInject(R.id.ll_ocr)
    LinearLayout ll_ocr;

    @ViewInject(R.id.ll_text)
    LinearLayout ll_text;

    @ViewInject(R.id.ll_hide)
    LinearLayout ll_hide;

    @ViewInject(R.id.ll_date)
    LinearLayout ll_date;

    @ViewInject(R.id.ll_image)
    LinearLayout ll_image;

    @ViewInject(R.id.ll_check)
    LinearLayout ll_check;

    @ViewInject(R.id.my_template)
    TemplateView my_template;

    @ViewInject(R.id.bannerHV)
    BannerHolderView bannerHV;

    @ViewInject(R.id.rl_banner)
    RelativeLayout rl_banner;

    @ViewInject(R.id.nativeBannerRe)
    RelativeLayout nativeBannerRe;


    /**
     * Created only inside the first delayed task of initData, so it is null until then;
     * resetFilter checks for null before using it.
     */
    ViewEditFilterHelper mViewEditFilterHelper;

    ProgressDlg mProgressDlg;

    @ViewInject(R.id.size_indicator)
    MagicIndicator size_indicator;

    /**
     * Turns content or file URIs back into file paths, both for crop results and for the list
     * rebuilt on back navigation.
     */
    private FileUtils fileUtils;

    /**
     * Page that filter, size and save act on; initData and delButtonClicked both set it to the
     * first entry of mImageFileList.
     */
    ImageFile mImageFile;

    /**
     * Both flags are cleared on every resetFilter. While mHasDoodle is set, the filter strip
     * refuses selection and a tap first asks to clear the doodle; if either flag is set, Next
     * skips saving the filtered result.
     */
    boolean mHasDoodle;
    boolean mHasSign;

    /**
     * Records which bottom tab, filter or size, the two tab listeners last showed.
     */
    private boolean onShowSize;

    /**
     * The list is stored under "arrayImages" as a Serializable, so the List passed in must be
     * serializable at runtime, such as an ArrayList. ctx is cast to Activity to set the
     * transition, so it must be an Activity.
     */
    static public void navThis(Context ctx, final String from, PdfFile pdfFile, List<ImageFile> imageFileList) {
        Intent it = new Intent();
        it.setClass(ctx, CutActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", (Serializable) imageFileList);
        it.putExtras(bundle);
        it.putExtra("from", from);
        it.putExtra("pdfFile", pdfFile);

        ctx.startActivity(it);
        ((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    float fRateW = 0.f;
    float fRateH = 0.f;

    static final private String TAG = CutActivity.class.getSimpleName();

    /**
     * Stays false in the shown code, so a pro filter chosen by a non-VIP user makes Next stop with
     * the watch-ad error.
     */
    boolean mIsRewardGotFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_cut);

        mProgressDlg = new ProgressDlg(this);


        // Unchecked cast; if the extra is missing the list is null, and initData then skips the
        // whole page setup branch.
        mImageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");

        initView();
        initData();

        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        mCtx.registerReceiver(mBroadcastRecv, filter);
    }

    /**
     * Hides both VIP badges once a subscription succeeds; only one of the two views is
     * null-checked, as both are injected together.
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

    @Override
    public void onPause() {
        // The shared banner is paused before the activity itself pauses.
        GoogleAdsUtils.getInstance().pauseBanner();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // For VIP users the fallback banner area is hidden, and if the first child of
        // adContainerView is an AdView the shared banner is detached and released.
        if (GlobalSetting.isVip) {
            rl_banner.setVisibility(View.GONE);
            if (adContainerView.getChildCount() > 0 && adContainerView.getChildAt(0) instanceof AdView) {
                adContainerView.removeAllViews();
                GoogleAdsUtils.getInstance().releaseBanner();
            }
        } else {
            showAdOnResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is closed before super.onDestroy, and the receiver registered in onCreate is
        // unregistered after it.
        GoogleAdsUtils.getInstance().closeBanner();
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }

    /**
     * Tries to place the shared banner in adContainerView. If that fails, the container is hidden,
     * the event is logged and the house banner bannerHV is shown; tapping it opens VipActivity. If
     * it succeeds, bannerHV is made invisible.
     */
    private void showAdOnResume() {
        if (!GlobalSetting.isVip) {
            adContainerView.setVisibility(View.VISIBLE);
            boolean bSuc = GoogleAdsUtils.getInstance().showBanner(adContainerView);
            if(!bSuc){
                adContainerView.setVisibility(View.GONE);
                FirebaseUtils.logEvent("EDIT_BANNERDEFAULT_DISPLAY");
                bannerHV.setVisibility(View.VISIBLE);
            }else{
                bannerHV.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void initData() {
        // Runs 50 ms after the call; the isDestroy check stops the work if the activity was
        // destroyed while the task waited.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroy) return;
                long time = System.currentTimeMillis();
                final String newImagePath = getIntent().getStringExtra("newImagePath");
                final String imagePath = getIntent().getStringExtra("imagePath");
                if (mImageFileList != null) {
                    if (mImageFileList.size() > 0) {
                        // mImageFile is always the first list entry, and the filter, size and save
                        // actions use that page. With an empty list it stays null, and the filter
                        // setup below dereferences it.
                        mImageFile = mImageFileList.get(0);
                        lastSize = mImageFile.size;
                    }
                    Intent intent = getIntent();
                    if (intent.getStringExtra("from") != null) {
                        from = intent.getStringExtra("from");
                    }
                    // With a selectIndex the display starts at that page and the last list entry
                    // is dropped. For example, four pages with selectIndex 2 leave three pages,
                    // showing the third.
                    int selectIndex = getIntent().getIntExtra("selectIndex", -1);
                    if (selectIndex > -1) {
                        mCurrentImageIndex = selectIndex;
                        if(mImageFileList!=null && mImageFileList.size()>0 ){
                            mImageFileList.remove(mImageFileList.size()-1);
                        }
                    } else {
                        mCurrentImageIndex = 0;
                    }
                    mFinishedClicked = false;
                    // Keys run from 0 to size-1 in insertion order, which later fixes the order of
                    // the list rebuilt on back navigation.
                    for (int i = 0; i < mImageFileList.size(); i++) {
                        mCroppedImageUris.put(i, Uri.fromFile(new File(mImageFileList.get(i).imagePath)));
                    }
                    getIntent().removeExtra("imageFileList");
                    getIntent().removeExtra("pdfFile");
                    getIntent().removeExtra("from");
                    getIntent().removeExtra("selectIndex");
                } else if (newImagePath != null && imagePath != null) {
                    if (mImageFileList != null && mImageFileList.size() > 0) {
                        for (int i = 0; i < mImageFileList.size(); i++) {
                            if (imagePath.equals(mImageFileList.get(i).imagePath)) {
                                mImageFileList.get(i).imagePath = newImagePath;
                                mCroppedImageUris.put(i, Uri.fromFile(new File(newImagePath)));
                                setImage(mCurrentImageIndex);
                                break;
                            }
                        }
                    }

                    getIntent().removeExtra("imagePath");
                    getIntent().removeExtra("newImagePath");
                }
                XLog.e("CutActivity 初始化总耗时1："+ (System.currentTimeMillis() - time));
                // The filter strip is inflated into ll_filter_container for the first page, with
                // its stored filter type preselected.
                mViewEditFilterHelper = new ViewEditFilterHelper(CutActivity.this);

                int filterType = mImageFile.filterType;
                mViewEditFilterHelper.initFilter(CutActivity.this, ll_filter_container, mImageFile, 1, mImageFile.getTempImagePath(), mImageFile.filterType, new ViewEditFilterHelper.IOnFilterCallback() {
                    @Override
                    public void onFilter(int nFilterType) {
                        // Analytics only: choosing a pro filter without a reward logs a guide
                        // display; the filter is still applied.
                        if (mViewEditFilterHelper.isProFilter(nFilterType) && !mIsRewardGotFilter) {
                            FirebaseUtils.logEvent("GUIDE_DISPLAY");
                        }

                        // With a doodle present, the filter is re-rendered only after the user
                        // confirms clearing it; Cancel leaves everything unchanged.
                        if (mHasDoodle) {
                            ViewUtils.showClearDoodle(mCtx, new BaseDialogView.IOnClickedCallback() {
                                @Override
                                public void onOk() {
                                    resetFilter(nFilterType, false);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            return;
                        }

                        resetFilter(nFilterType, false);
                    }

                    @Override
                    public boolean canSelected() {
                        // Lets the strip reject a selection while a doodle exists.
                        return !mHasDoodle;
                    }
                });
                if (mViewEditFilterHelper.isProFilter(mImageFile.filterType) && !mIsRewardGotFilter) {
                    FirebaseUtils.logEvent("GUIDE_DISPLAY");
                }
                mViewEditFilterHelper.refreshFilter(mIsRewardGotFilter);

                // A second 50 ms delay, so the helper is fully set up before the first render.
                // bFirst=true renders on the main thread and starts the scan animation once Glide
                // has the image.
                ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroy) return;
                        resetFilter(mImageFile.filterType, true);
                    }
                }, 50);
            }
        }, 50);
    }

    /**
     * 删除按钮被点击后的处理
     */
    public void delButtonClicked() {
        // With more than one page, the current one is removed and mImageFile resets to the new
        // first page. The URI map is rebuilt so its keys stay contiguous. If the index is now past
        // the end it steps back: three pages with index 2 deleted leave two pages, and index 1 is
        // shown. Deleting the only page finishes the activity.
        if (mImageFileList.size() > 1) {
            mImageFileList.remove(mCurrentImageIndex);
            mImageFile = mImageFileList.get(0);
            mCroppedImageUris.clear();
            for (int i = 0; i < mImageFileList.size(); i++) {
                mCroppedImageUris.put(i,
                        Uri.fromFile(new File(mImageFileList.get(i).imagePath)));
            }
            if (mCurrentImageIndex <= mImageFileList.size() - 1) {
                setImage(mCurrentImageIndex);
            } else if (mCurrentImageIndex > 0) {
                setImage(--mCurrentImageIndex);
            }
        } else {
            finish();
        }
    }

    /**
     * 裁剪按钮被点击后的处理
     */
    public void cropButtonClicked() {
        // Sets the edited flag first so navigation is blocked during the asynchronous save. The
        // output goes to temp/cropped under the app's external files dir as "cropped_" plus the
        // source file name, so cropping the same source again writes over the same file. With no
        // image URI in the crop view, the flag is cleared and tip6 is shown.
        mCurrentImageEdited = true;
        String ClickedDirPath = getExternalFilesDir("temp").getPath() + File.separator + "cropped";
        File ClickedDir = new File(ClickedDirPath);
        if (!ClickedDir.exists()) {
            ClickedDir.mkdirs();
        }
        Uri imageUri = mCropImageView.getImageUri();
        if (imageUri == null) {
            mCurrentImageEdited = false;
            Toast.makeText(this, R.string.tip6, Toast.LENGTH_SHORT).show();
            return;
        }
        String path = imageUri.getPath();
        String tmpName = "cropped_im";
        if (path != null) {
            tmpName = "cropped_" + FileUtils.getFileName(path);
        }
        File imageFile = new File(ClickedDir, tmpName);

        mCropImageView.saveCroppedImageAsync(Uri.fromFile(imageFile));
    }

    /**
     * 上一张被点击后的处理
     */
    public void preImageClicked() {
        // Wraps backwards: from index 0 the index is first set to the size, so with three pages it
        // becomes (3-1)%3 = 2; otherwise it simply decreases by one.
        if (mImageFileList.size() == 0) {
            return;
        }
        if (!mCurrentImageEdited) {
            if (mCurrentImageIndex == 0) {
                mCurrentImageIndex = mImageFileList.size();
            }
            setImage(mCurrentImageIndex = (mCurrentImageIndex - 1) % mImageFileList.size());
        } else {
            Toast.makeText(this, R.string.tip5, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下一张被点击后的处理
     */
    public void nextImageClicked() {
        if (mImageFileList.size() == 0) {
            return;
        }
        if (!mCurrentImageEdited) {
            // Wraps forwards: with three pages, index 2 becomes (2+1)%3 = 0.
            setImage(mCurrentImageIndex = (mCurrentImageIndex + 1) % mImageFileList.size());
        } else {
            Toast.makeText(this, R.string.tip5, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 旋转按钮被点击后的处理
     */
    public void rotateButtonClicked() {
        // Only turns the image inside the crop view; rotateAllView follows this with
        // cropButtonClicked, so the turned image is saved to a file.
        mCropImageView.rotateImage(90);
    }

    /**
     * 显示到第index张图片
     */
    private void setImage(int index) {
        // The edited flag is cleared even when the index is out of range and the method returns
        // early.
        mCurrentImageEdited = false;
        if (index < 0 || index >= mImageFileList.size()) {
            return;
        }
        // One-based counter, for example "2/5" for index 1 of five pages.
        numView.setText(String.format("%d/%d", index + 1, mImageFileList.size()));
        Uri uri = mCroppedImageUris.get(index);
        if( uri != null) {
            // Loads at original size, so PhotoView zooms over the full-resolution image rather
            // than a downscaled one.
            RequestBuilder requestBuilder = Glide
                    .with(photoView)
                    .load(uri)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            requestBuilder.into(photoView);
        }

        // When the crop view finishes loading a URI whose file reports a 90-degree orientation, it
        // calls rotateImage(0) and then cropButtonClicked, so the image is saved again as a new
        // file.
        mCropImageView.setOnSetImageUriCompleteListener(
                new CropImageView.OnSetImageUriCompleteListener() {
                    @Override
                    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                        int degree = ImageUtils.readPictureDegree(ImageUtils.getPath(CutActivity.this, uri));
                        if (degree == 90) {
                            mCropImageView.rotateImage(0);
                            cropButtonClicked();
                        }
                    }
                }
        );
        // Any sticker overlays inside the crop view are hidden when the page changes.
        for (int i = 0; i < mCropImageView.getChildCount(); i++) {
            View v = mCropImageView.getChildAt(i);
            if (v instanceof StickerView) {
                v.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * 初始化裁剪视图回调
     */
    private void setUpCropImageView() {
        // fileUtils is assigned in initView only after this registration, but it is read only when
        // a crop actually completes. A result URI replaces both the displayed URI and the page's
        // imagePath at the current index.
        mCropImageView.setOnCropImageCompleteListener(
                (view, result) -> {
                    mCurrentImageEdited = false;
                    if (result.getUri() != null) {
                        mCroppedImageUris.put(mCurrentImageIndex, result.getUri());
                        mImageFileList.get(mCurrentImageIndex).imagePath =
                                fileUtils.getUriRealPath(result.getUri());
                    }
                });
    }

    /**
     * Size tab titles; the tab position is what is stored in lastSize and ImageFile.size, and
     * position 0, original size, is the one value that skips resizing.
     */
    int SIZES[] = new int[]{
            R.string.compress_origin_size,
            R.string.a4,
            R.string.a5,
            R.string.business_card,
            R.string.letter,
            R.string.legal
    };

    /**
     * Every page is an empty fragment; the ViewPager exists so ViewPagerHelper can drive the size
     * indicator's selection and scrolling.
     */
    class EmptyAdapter extends FragmentPagerAdapter {
        public EmptyAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return new FragmentEmpty();
        }

        @Override
        public int getCount() {
            return SIZES.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return getString(SIZES[position]);
        }
    }

    /**
     * Each tab click moves the pager, records the index as lastSize, resizes the page through
     * changeImageSize and logs the choice.
     */
    private void initSizeIndicator(){
        CommonNavigator commonNavigator = new CommonNavigator(mCtx, true);
        commonNavigator.setAdjustMode(false);
        commonNavigator.setIndicatorOnTop(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return SIZES.length;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(0);
                indicator.setColors(
                        false,
                        SIZES.length,
                        getResources().getColor(R.color.cr_297EE6)
                );
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView titleView = new ClipPagerTitleView(context, 18);
                titleView.setText(getResources().getString(SIZES[index]));
                titleView.setTextColor(Color.WHITE);
                // The text size is given in dp and converted to pixels here.
                titleView.setTextSize(Utility.dip2px(mCtx, 12));
                titleView.setClipColor(getResources().getColor(R.color.cr_297EE6));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sizeVp.setCurrentItem(index);
                        lastSize = index;
                        changeImageSize(index);

                        switch (lastSize){
                            case 0:
                                FirebaseUtils.logEvent("EDITSINGLE_SIZEORIGINAL_TAP");
                                break;
                            case 1:
                                FirebaseUtils.logEvent("EDITSINGLE_SIZEA4_TAP");
                                break;
                            case 2:
                                FirebaseUtils.logEvent("EDITSINGLE_SIZEA5_TAP");
                                break;
                            case 3:
                                FirebaseUtils.logEvent("EDITSINGLE_SIZEBUSINESSCARD_TAP");
                                break;
                            case 4:
                                FirebaseUtils.logEvent("EDITSINGLE_SIZELETTER_TAP");
                                break;
                             case 5:
                                 FirebaseUtils.logEvent("EDITSINGLE_SIZELEGAL_TAP");
                                break;

                            default:
                                break;

                        }
                    }
                });
                titleView.setTag(index);
                return titleView;
            }
        });
        size_indicator.setNavigator(commonNavigator);

        EmptyAdapter adapter = new EmptyAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        sizeVp.setAdapter(adapter);
        ViewPagerHelper.bind(size_indicator, sizeVp);

        // Selects the tab matching lastSize when the indicator is built.
        sizeVp.setCurrentItem(lastSize);
    }

    /**
     * Intrinsic size of the first drawable Glide delivered, recorded by resetFilter on its first
     * render.
     */
    private int aniWidth;
    private int aniHeight;

    /**
     * Measured once, on photoView's first layout, by the self-removing layout listener in
     * initView.
     */
    private int rootViewWidth;
    private int rootViewHeight;

    /**
     * values[0] and values[4] are the X and Y scale of PhotoView's image matrix, giving the
     * displayed image size. For example, rootViewHeight 1000 and aniHeight 2000 at scale 0.4 give
     * a height of 800 and nTop = 100 minus 30dp. The scan line then moves down by that height
     * while the reveal container grows by the same amount.
     */
    private void animateFilter(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];

        int nNewWidth = (int) (aniWidth * scaleX);
        int nNewHeight = (int) (aniHeight * scaleY);
        final int nTop = (int) (0.5f * (rootViewHeight - nNewHeight)) - Utility.dip2px(mCtx, 30);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_animate.getLayoutParams();
        // The scan line is 14dp wider than the image and is centred with a 16dp horizontal offset;
        // the reveal container uses the exact image width.
        params.width = nNewWidth + Utility.dip2px(mCtx, 14);
        params.leftMargin = (int) (0.5 * (rootViewWidth - params.width)) + Utility.dip2px(mCtx, 16);

        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams();
        params2.width = nNewWidth;
        params2.leftMargin = (int)(0.5 * (rootViewWidth - nNewWidth)) + Utility.dip2px(mCtx, 16);
        params2.topMargin = nTop+Utility.dip2px(mCtx,10);

        img_animate.setVisibility(View.VISIBLE);
        rl_animate_alpha_container.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(nTop, nTop + nNewHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((FrameLayout.LayoutParams) img_animate.getLayoutParams()).topMargin = Utility.getSafeInt32(animation.getAnimatedValue());
                img_animate.requestLayout();

                ((FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams()).height = Utility.getSafeInt32(animation.getAnimatedValue()) - nTop;
                rl_animate_alpha_container.requestLayout();
            }
        });

        // At the end both views are hidden and their top margins are restored, so the next run
        // starts from the same place.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                img_animate.setVisibility(View.INVISIBLE);
                rl_animate_alpha_container.setVisibility(View.INVISIBLE);

                ((FrameLayout.LayoutParams) img_animate.getLayoutParams()).topMargin = nTop;
                img_animate.requestLayout();

                ((FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams()).topMargin = nTop + Utility.dip2px(mCtx,10);
                rl_animate_alpha_container.requestLayout();

                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
        valueAnimator.setRepeatCount(0);
        valueAnimator.start();
    }

    /**
     * Cache of rendered filter files indexed by filter type, valid indices 0 to 5, where "" means
     * not rendered yet. It is replaced with a fresh empty array whenever the size, the page image
     * or the intent changes.
     */
    private String[] temp_filter_path = new String[]{"", "", "", "", "", ""};

    /**
     * Shows the progress bar, marks the selection in the helper and clears the doodle and
     * signature flags. bFirst renders synchronously on the caller's thread and animates once
     * loaded; otherwise decoding and filtering run on a CPU worker, reusing a cached render when
     * one exists.
     */
    private void resetFilter(int nFilterType, boolean bFirst) {
        progressBar.setVisibility(View.VISIBLE);

        if (mViewEditFilterHelper != null) {
            mViewEditFilterHelper.setSelected();
        }

        mHasDoodle = false;
        mHasSign = false;

        final Bitmap bitmaps[] = new Bitmap[]{null};
        if (mImageFile == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Returning false from both callbacks lets Glide set the drawable itself. On the first
        // render the intrinsic size is stored and animateFilter is posted to photoView, so it runs
        // after layout, when the attacher's matrix matches the new drawable.
        RequestListener catListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                XLog.e("onResourceReady " + resource.getIntrinsicWidth());
                progressBar.setVisibility(View.GONE);

                if (bFirst) {
                    aniWidth = resource.getIntrinsicWidth();
                    aniHeight = resource.getIntrinsicHeight();
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            animateFilter(photoView.getAttacher().getImageMatrix());
                        }
                    });
                }
                return false;
            }
        };

        if (bFirst) {
            try {
                bitmaps[0] = BitmapFactory.decodeFile(mImageFile.getViewImagePath());
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }

            // A failed decode or an out-of-memory error both leave the bitmap null, and the method
            // stops with the progress bar hidden.
            if (bitmaps[0] == null) {
                progressBar.setVisibility(View.GONE);
                return;
            }

            mImageFile.filterType = nFilterType;

            // Filter types 0 and below mean the original image. With a non-original size a resized
            // copy is saved as the temp filter image, but the display loads the view image path.
            if (nFilterType <= 0) {
                //draw original
                if (lastSize > 0) {
                    Bitmap bmpNew = mImageFile.resizeImage(bitmaps[0]);
                    mImageFile.tempFilterImgPath = mImageFile.saveTempFilterImgPath(bmpNew, PathUtils.getFilterTempPath());
                }

                RequestBuilder requestBuilder = Glide.with(photoView)
                        .load(mImageFile.getViewImagePath())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                requestBuilder.listener(catListener).into(photoView);

            } else {
                try {
                    // The target bitmap matches the source's size and config, so the filter writes
                    // pixel for pixel.
                    final Bitmap mBitmap = Bitmap.createBitmap(
                            bitmaps[0].getWidth(), bitmaps[0].getHeight(),
                            bitmaps[0].getConfig());

                    CaptureEngine engine = new CaptureEngine(mCtx);
                    FirebaseUtils.logEvent("FUNCTION_FILTER_APPLY");
                    // The page path is stored before filtering and cleared only after it succeeds,
                    // so if filterImage never returns the path stays recorded.
                    SpUtils.saveTempFilterExceptionPath(mImageFile.imagePath);

                    FilterHelper.filterImage(engine, bitmaps[0], mBitmap, nFilterType);

                    SpUtils.clearTempFilterExceptionPath();

                    FirebaseUtils.logEvent("FUNCTION_FILTER_APPLY_OK");

                    Bitmap bmpNew = mBitmap;

                    if (lastSize > 0) {
                        bmpNew = mImageFile.resizeImage(bmpNew);
                    }

                    mImageFile.tempFilterImgPath = mImageFile.saveTempFilterImgPath(bmpNew, PathUtils.getFilterTempPath());
                    temp_filter_path[nFilterType] = mImageFile.tempFilterImgPath;

                    // Falls back to imageFilterPath when no temp file was written.
                    RequestBuilder requestBuilder = Glide.with(photoView)
                            .load(StringUtil.isEmpty(mImageFile.tempFilterImgPath) ? mImageFile.imageFilterPath : new File(mImageFile.tempFilterImgPath))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                    requestBuilder.listener(catListener).into(photoView);

                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            }
        } else {

            // Returns 0 when the image could not be decoded, so onSuccess only hides the progress
            // bar; otherwise it returns 1 and onSuccess loads the result.
            ThreadUtils.executeByCpu(new Utils.Task<Integer>(null) {

                @Override
                public Integer doInBackground() {
                    try {
                        bitmaps[0] = BitmapFactory.decodeFile(mImageFile.getViewImagePath());
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }

                    if (bitmaps[0] == null) {
                        return 0;
                    }

                    mImageFile.filterType = nFilterType;

                    if (nFilterType <= 0) {
                        //draw original
                        return 1;
                    } else {
                        // Renders only when this filter type has no cached file; otherwise the
                        // cached path becomes the page's temp filter image.
                        if (StringUtil.isEmpty(temp_filter_path[nFilterType])) {
                            try {
                                final Bitmap mBitmap = Bitmap.createBitmap(
                                        bitmaps[0].getWidth(), bitmaps[0].getHeight(),
                                        bitmaps[0].getConfig());

                                CaptureEngine engine = new CaptureEngine(mCtx);
                                FirebaseUtils.logEvent("FUNCTION_FILTER_APPLY");
                                SpUtils.saveTempFilterExceptionPath(mImageFile.imagePath);

                                FilterHelper.filterImage(engine, bitmaps[0], mBitmap, nFilterType);

                                SpUtils.clearTempFilterExceptionPath();

                                FirebaseUtils.logEvent("FUNCTION_FILTER_APPLY_OK");

                                Bitmap bmpNew = mBitmap;

                                if (lastSize > 0) {
                                    bmpNew = mImageFile.resizeImage(bmpNew);
                                }
                                mImageFile.tempFilterImgPath = mImageFile.saveTempFilterImgPath(bmpNew, PathUtils.getFilterTempPath());
                                temp_filter_path[nFilterType] = mImageFile.tempFilterImgPath;

                            } catch (OutOfMemoryError error) {
                                error.printStackTrace();
                                return 1;
                            }
                        } else {
                            mImageFile.tempFilterImgPath = temp_filter_path[nFilterType];
                        }
                        return 1;
                    }
                }

                @Override
                public void onSuccess(Integer s) {
                    super.onSuccess(s);
                    if (s == 0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    // Runs on the main thread, and unlike the bFirst path these loads have no
                    // cross-fade.
                    if (nFilterType <= 0) {
                        RequestBuilder requestBuilder = Glide.with(photoView)
                                .load(mImageFile.getViewImagePath())
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        requestBuilder.listener(catListener).into(photoView);
                    } else {
                        RequestBuilder requestBuilder = Glide.with(photoView)
                                .load(StringUtil.isEmpty(mImageFile.tempFilterImgPath) ? mImageFile.imageFilterPath : new File(mImageFile.tempFilterImgPath))
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        requestBuilder.listener(catListener).into(photoView);
                    }
                }
            });
        }

    }

    /**
     * Wires all the listeners, so calling it again from onNewIntent replaces the earlier ones and
     * rebuilds the size indicator.
     */
    @Override
    protected void initView() {
        FirebaseUtils.logEvent("EDITSINGLE_DISPLAY");
        super.initView();

        LauncherUtil.addAcvivity(this);
        FirebaseUtils.logEvent("IMAGE_NUM_1");

        // Uses the same condition as the OCR gate below: badges show only for non-VIP users in
        // rich countries, the only users sent to VipActivity.
        if( GlobalSetting.isVip || !RichCountryUtils.getInstance().isRichCountry()){
            img_signature_vip.setVisibility(View.INVISIBLE);
            img_recognize_vip.setVisibility(View.INVISIBLE);
        }

         // For "select", a new list is built from mCroppedImageUris in key insertion order, with
         // each entry checked, and PageListActivity is opened on top without finishing this
         // activity. Any other origin just finishes. onKeyUp repeats this logic for the hardware
         // back key.
         backView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 FirebaseUtils.logEvent("EDITSINGLE_EXIT_TAP");

                 if ("select".equals(from)) {
                     List<ImageFile> imageFileList = new ArrayList<>();
                     for (Map.Entry<Integer, Uri> uriEntry : mCroppedImageUris.entrySet()) {

                         Uri uri = uriEntry.getValue();
                         ImageFile imageFile = new ImageFile();
                         imageFile.imagePath = fileUtils.getUriRealPath(uri);
                         imageFile.isChecked = 1;
                         imageFileList.add(imageFile);
                     }
                     Intent intent = new Intent();
                     Bundle bundle = new Bundle();
                     bundle.putSerializable("arrayImages", (Serializable) imageFileList);
                     bundle.putSerializable("pdfFile", pdfFile);
                     intent.putExtras(bundle);
                     intent.putExtra("from", from);
                     intent.setClass(CutActivity.this, PageListActivity.class);
                     startActivity(intent);
                 } else {
                     finish();
                 }
             }
         });

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preImageClicked();
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextImageClicked();
            }
        });

        delAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_EDIT_DELETE_CLICKED", null);
                delButtonClicked();
            }
        });

        // Rotation is followed by a crop save so the turned image is written to a file; the crop
        // listener then records the new path.
        rotateAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_EDIT_ROTATE_CLICKED", null);
                rotateButtonClicked();
                cropButtonClicked();
            }
        });

        // Opens Cut2Activity for the current page only when no crop save is pending; the result
        // arrives in onActivityResult under request code 279.
        cutAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_EDIT_CROP_CLICKED", null);
                if (!mCurrentImageEdited) {
                    Intent intent = new Intent();
                    intent.putExtra("imagePath", mImageFileList.get(mCurrentImageIndex).imagePath);
                    intent.setClass(CutActivity.this, Cut2Activity.class);
                    // The crop comes back as "newImagePath", handled with the doodle result.
                    startActivityForResult(intent, 279);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    Toast.makeText(CutActivity.this, R.string.tip5, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Unlike cutAllView, this passes the whole list and starts Cut2Activity without expecting
        // a result.
        ll_crop.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_CROP_TAP");
            Cut2Activity.navThis(mCtx,from,pdfFile,mImageFileList);
        });

        ll_signature.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_SIGN_TAP");
            SignaturePreviewActivity.navThis(mCtx,mImageFileList.get(mCurrentImageIndex));
        });

        // Markup and hide both open the doodle editor for the current page, with doodle type 2 and
        // 1 respectively.
        ll_markup.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_MARKUP_TAP");
            ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);
            navDoodleActivity(imageFile, 2);
        });

        ll_ocr.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_RECOGNIZE_TAP");
            // Non-VIP users in rich countries are sent to the subscription screen; everyone else
            // gets OCR on the current page's view image and filter type.
            if (!GlobalSetting.isVip && RichCountryUtils.getInstance().isRichCountry()) {
                VipActivity.navThis(mCtx, "edit_ocr");
            } else {
                ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);
                OCRActivity.navThis(mCtx, imageFile.getViewImagePath(), imageFile.filterType);
            }
        });

        // The text, date, image and check entries all open EditImageActivity.
        ll_text.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_TEXT_TAP");
            // These four entries differ only in the numeric mode passed with the current page.
            EditImageActivity.navThis(mCtx, mImageFileList.get(mCurrentImageIndex), 1);
        });

        ll_hide.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_HIDE_TAP");
            navDoodleActivity(mImageFileList.get(mCurrentImageIndex), 1);
        });

        ll_date.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_DATE_TAP");
            EditImageActivity.navThis(mCtx, mImageFileList.get(mCurrentImageIndex), 4);
        });

        ll_image.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_IMAGE_TAP");
            EditImageActivity.navThis(mCtx, mImageFileList.get(mCurrentImageIndex), 3);
        });

        ll_check.setOnClickListener(view -> {
            FirebaseUtils.logEvent("EDITSINGLE_CHECK_TAP");
            EditImageActivity.navThis(mCtx, mImageFileList.get(mCurrentImageIndex), 2);
        });

        // isFastClick drops rapid repeat taps. A pro filter without VIP or a reward stops the flow
        // with an error before any logging or saving.
        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ClickUtils.isFastClick()) return;

                if (!GlobalSetting.isVip && !mIsRewardGotFilter && mViewEditFilterHelper.isProFilter(mImageFile.filterType)) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.watch_ad_to_use));
                    return;
                }

                switch (lastSize){
                    case 0:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZEORIGINAL_CHOOSE");
                        break;
                    case 1:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZEA4_CHOOSE");
                        break;
                    case 2:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZEA5_CHOOSE");
                        break;
                    case 3:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZEBUSINESSCARD_CHOOSE");
                        break;
                    case 4:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZELETTER_CHOOSE");
                        break;
                    case 5:
                        FirebaseUtils.logEvent("EDITSINGLE_SIZELEGAL_CHOOSE");
                        break;

                    default:
                        break;

                }
                SpUtils.setIsNotFirstEditNextGuider();
                lot_animation.setVisibility(View.INVISIBLE);

                    // Maps the filter type to an analytics label: 1 no_shadow, 2 gray, 3 bw, 4
                    // lighten, 5 magic, anything else "orignal".
                    String strType = "orignal";
                    switch (mImageFile.filterType) {
                        case 2:
                            strType = "gray";
                            break;
                        case 3:
                            strType = "bw";
                            break;
                        case 1:
                            strType = "no_shadow";
                            break;
                        case 4:
                            strType = "lighten";
                            break;
                        case 5:
                            strType = "magic";
                            break;
                        default:
                            break;
                    }


                    Bundle bundle = new Bundle();
                    bundle.putString("filter", strType);
                    FirebaseUtils.logEvent("EDITSINGLE_NEXT_TAP", bundle);

                // While a crop save is pending nothing is saved; otherwise the filtered result is
                // written in the background, then the page list opens on the main thread.
                if (mCurrentImageEdited) {
                    Toast.makeText(CutActivity.this, R.string.tip5, Toast.LENGTH_SHORT).show();
                } else {
                    new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
                        @Override
                        public Object doInBackground(String... s) {
                            if( !mHasDoodle && !mHasSign) {
                                mImageFile.saveImageResultFilter(mCtx);
                            }
                            return null;
                        }

                        @Override
                        public void onMainExecute(Object o) {

                            ArrayList<ImageFile> pages = new ArrayList<>(mImageFileList);
                            if (pdfFile != null) {
                                List<ImageFile> imageFileList = DBService.getInstance().getImageFileLists(pdfFile.id);
                                if (imageFileList != null) {
                                    // Pages already stored for an existing PDF are put in front,
                                    // so the edited pages follow them. mImageFileList keeps only
                                    // the edited pages, for a later Next.
                                    pages.addAll(0, imageFileList);
                                }
                            }
                            PageListActivity.navThis(mCtx, from, pdfFile, pages);
                        }
                    });
                }
            }
        });

        // The crop overlay is never shown, so the crop view is used only to rotate and save
        // images.
        mCropImageView.setShowCropOverlay(false);
        setUpCropImageView();
        fileUtils = new FileUtils(CutActivity.this);

        // onTouch always returns true, so the preview consumes every touch event after passing it
        // to the detector.
        final GestureDetector mGestureDetector = new GestureDetector(this, myGestureListener);

        preImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                onPreImageClicked(v, event);
                return true;
            }
        });
        if( SpUtils.getIsFirstEditNextGuider() ) {
            lot_animation.setAnimation("lottie/guider_crop.json");
            lot_animation.playAnimation();
        }

        // The listener removes itself on first layout, so the root size is measured once;
        // animateFilter reads these values for positioning.
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                rootViewWidth = photoView.getMeasuredWidth();
                rootViewHeight = photoView.getMeasuredHeight();
            }
        });

        bannerHV.setStyle(2);
        bannerHV.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDIT_BANNERDEFAULT_TAP");
            VipActivity.navThis(mCtx,"");
        });

        GoogleAdsUtils.getInstance().resetLoadingTipSize(bannerHV);

        // The filter and size tabs toggle each other's icon, colour and container, so exactly one
        // panel is visible after either tap.
        ll_filter_new.setOnClickListener(view -> {
            onShowSize = false;
            filterMenuImg.setImageResource(R.mipmap.ic_filter_selected);
            filterMenuTxt.setTextColor(getResources().getColor(R.color.cr_297EE6));
            sizeMenuImg.setImageResource(R.mipmap.ic_size);
            sizeMenuTxt.setTextColor(getResources().getColor(R.color.white));
            ll_size_container.setVisibility(View.GONE);
            filterContainer.setVisibility(View.VISIBLE);
            FirebaseUtils.logEvent("EDITSINGLE_FILTER_TAP");
        });

        ll_size.setOnClickListener(view -> {
            onShowSize = true;
            sizeMenuImg.setImageResource(R.mipmap.ic_size_selected);
            sizeMenuTxt.setTextColor(getResources().getColor(R.color.cr_297EE6));
            filterMenuImg.setImageResource(R.mipmap.ic_filter);
            filterMenuTxt.setTextColor(getResources().getColor(R.color.white));
            ll_size_container.setVisibility(View.VISIBLE);
            filterContainer.setVisibility(View.GONE);

            FirebaseUtils.logEvent("EDITSINGLE_SIZE_TAP");
        });

        initSizeIndicator();
    }

    /**
     * Index into SIZES for the chosen page size, also seeded from the first page in initData.
     * resetFilter resizes when it is above 0, and Next logs it.
     */
    private int lastSize = 0;

    private void onPreImageClicked(View view, MotionEvent event) {
        ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);

    }

    /**
     * Stores the new size on the page, saves the resized bitmap as the temp filter image and
     * recycles the bitmap, since only the file is needed. Glide then displays that file, or
     * imageFilterPath if none was written.
     */
    private void changeImageSize(int size) {
        // Filter renders made at the old size are dropped.
        temp_filter_path = new String[]{"", "", "", "", "", ""};
        if (mImageFile != null) {
            mImageFile.size = size;
            Bitmap bmp = mImageFile.resizeImage();
            if (bmp != null) {
                mImageFile.tempFilterImgPath = mImageFile.saveTempFilterImgPath(bmp, PathUtils.getFilterTempPath());
                bmp.recycle();
            }
        }

        RequestBuilder requestBuilder =
                Glide.with(photoView)
                        .load(StringUtil.isEmpty(mImageFile.tempFilterImgPath) ? mImageFile.imageFilterPath : new File(mImageFile.tempFilterImgPath))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        requestBuilder.into(photoView);
    }

    /**
     * s_e is positive when the finger moved left and e_s when it moved right. At density 2 a
     * travel over 100 px counts, so a left fling goes to the next page and a right fling to the
     * previous one.
     */
    GestureDetector.SimpleOnGestureListener myGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.e(TAG, "开始滑动");
            float s_e = e1.getX() - e2.getX();
            float e_s = e2.getX() - e1.getX();
            //左滑动
            if (s_e > DensityUtil.dip2px(FLING_MIN_DISTANCE) && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                // 处理左右滑动事件
                nextImageClicked();
            }
            //右滑动
            else if (e_s > DensityUtil.dip2px(FLING_MIN_DISTANCE) && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                // 处理左右滑动事件
                preImageClicked();
            }
            return false;
        }
    };

    /**
     * The save path is a directory; the editor's result returns under RQ_DOODLE with the new image
     * path in "key_image_path".
     */
    private void navDoodleActivity(ImageFile imageFile, int mDoodleType) {
        DoodleParams params = new DoodleParams();
        params.mImagePath = imageFile.imagePath;
        params.mSavePath = PathUtils.getImageDoodleRootPath();
        params.mPaintColor = Color.WHITE;
        params.mSavePathIsDir = true;
        params.mPaintUnitSize = 2f;
        params.mDoodleType = mDoodleType;

        DoodleActivity.startActivityForResult((Activity) mCtx, params, imageFile, ConstValue.RQ_DOODLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are handled. Each branch points the current page's view and temp
        // paths at the returned file, updates its URI, redisplays it and re-renders the filter in
        // the background with the current page's filter type.
        if (Activity.RESULT_OK == resultCode) {
            // The page's image changes, so the filter renders made from the old one are dropped.
            temp_filter_path = new String[]{"", "", "", "", "", ""};
            if (requestCode == ConstValue.RQ_SIGNATURE) {
                ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");

                ImageFile curImageFile = mImageFileList.get(mCurrentImageIndex);

                curImageFile.setViewImagePath(imageFile.imagePath);
                curImageFile.imageTmpPath = imageFile.imagePath;

                mCroppedImageUris.put(mCurrentImageIndex, Uri.fromFile(new File(imageFile.imagePath)));
                setImage(mCurrentImageIndex);
                resetFilter(curImageFile.filterType, false);
            } else if (requestCode == ConstValue.RQ_DOODLE || requestCode == 279) {
                // The two request codes share handling and differ only in the extra key:
                // "key_image_path" from the doodle editor and "newImagePath" from Cut2Activity.
                String imagePath = data.getStringExtra(requestCode == ConstValue.RQ_DOODLE ? "key_image_path" : "newImagePath");

                ImageFile curImageFile = mImageFileList.get(mCurrentImageIndex);

                curImageFile.setViewImagePath(imagePath);
                curImageFile.imageTmpPath = imagePath;

                mCroppedImageUris.put(mCurrentImageIndex, Uri.fromFile(new File(imagePath)));
                setImage(mCurrentImageIndex);
                resetFilter(curImageFile.filterType, false);
            } else if (requestCode == ConstValue.RQ_EDIT_IMAGE) {
                ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");

                ImageFile curImageFile = mImageFileList.get(mCurrentImageIndex);

                curImageFile.setViewImagePath(imageFile.imagePath);
                curImageFile.imageTmpPath = imageFile.imagePath;

                mCroppedImageUris.put(mCurrentImageIndex, Uri.fromFile(new File(imageFile.imagePath)));
                setImage(mCurrentImageIndex);
                resetFilter(curImageFile.filterType, false);
            }
        }

        // super is called after handling, so fragments still receive every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Consuming the key by returning true stops the default back handling, which would otherwise
     * finish the activity on the "select" path.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FirebaseUtils.logEvent("EDITSINGLE_EXIT_TAP");
            if ("select".equals(from)) {
                List<ImageFile> imageFileList = new ArrayList<>();
                for (Map.Entry<Integer, Uri> uriEntry : mCroppedImageUris.entrySet()) {
                    Uri uri = uriEntry.getValue();
                    ImageFile imageFile = new ImageFile();
                    imageFile.imagePath = fileUtils.getUriRealPath(uri);
                    imageFile.isChecked = 1;
                    imageFileList.add(imageFile);
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("arrayImages", (Serializable) imageFileList);
                bundle.putSerializable("pdfFile", pdfFile);
                intent.putExtras(bundle);
                intent.putExtra("from", from);
                intent.setClass(CutActivity.this, PageListActivity.class);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * setIntent makes initData's later getIntent calls read the new extras. The state is then
     * rebuilt as in onCreate, except that the receiver is not registered again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        // As in onCreate, a missing extra leaves the list null.
        mImageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // Pages and filter renders of the earlier images are dropped.
        mCroppedImageUris.clear();
        temp_filter_path = new String[]{"", "", "", "", "", ""};

        initView();
        initData();
    }
}
