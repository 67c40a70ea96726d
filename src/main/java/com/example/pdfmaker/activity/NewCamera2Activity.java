/*
 * Runs a camera screen that captures pages for several flows (document scan, image to text, ID
 * card, QR code, replacing a page and adding to an edit), chosen by the from extra and by swiping
 * the mode pager. A shutter tap goes through takePhoto, which asks Camera2Preview for a frame,
 * copies its bytes out of the ImageReader, and has savePhoto rotate and save a JPEG on a
 * background progress task before the preview shrinks into the thumbnail stack. Captured pages
 * build up in imageFileList. clearCapture empties it on resume, on most tab changes and on ID
 * sub-mode taps, and a broadcast receiver removes pages deleted on other screens. Leaving the
 * screen either returns the list as an activity result, broadcasts a replacement, or hands the
 * list to the crop screen or the multi-page editor; for the editor, navMultiplyPage first
 * compresses, edge-handles and re-saves each page off the main thread. Flash cycling, tap-to-focus
 * with a timed reset, and a first-run guide are also driven here.
 */
package com.example.pdfmaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.qrcode.QRCodeActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.fragment.FragmentEmpty;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.DensityUtil;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SensorEvent;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.camera2.Camera2Preview;
import com.example.pdfmaker.view.camera2.OverCamera2View;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.google.zxing.Result;
import com.gyf.immersionbar.ImmersionBar;
import com.lihang.ShadowLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.top.zibin.luban.Luban;
import com.zxing.view.ViewfinderView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

import org.xutils.view.annotation.ViewInject;

/**
 * Uses the inherited mCtx as the context for dialogs, Glide and navigation, plus the inherited
 * isDestroy, TAG and onRequestPermissionStore. onCreate calls the initView and initData overrides
 * in that order.
 */
public class NewCamera2Activity extends BaseActivity {
    /**
     * The selected state of this icon is the batch-scan switch. When it is unselected, a finished
     * shot in the doc, imageToText and addEdit flows leaves the screen at once. Outside the
     * ID-card flow, the preview is then hidden instead of animated into the thumbnail stack.
     */
    @ViewInject(R.id.img_batch_scann)
    ImageView img_batch_scann;
    /**
     * Back arrow: with pages captured it asks before discarding them, otherwise it finishes.
     */
    @ViewInject(R.id.backView)
    private ImageView backView;
    /**
     * Full-screen preview of the newest shot; loadPreviewImage sizes and fills it, and
     * previewImageMoveAnim shrinks it away, after which it is hidden again.
     */
    @ViewInject(R.id.iv_preview_image)
    private ImageView iv_preview_image;
    /**
     * Page-count badge; countView_1 is set to the same text right after it in every place the
     * count changes.
     */
    @ViewInject(R.id.countView)
    private TextView countView;
    @ViewInject(R.id.toolbarView)
    private LinearLayout toolbarView;
    @ViewInject(R.id.importImageView)
    private ImageView importImageView;
    @ViewInject(R.id.flashImageView)
    private ImageView flashImageView;
    @ViewInject(R.id.gridImageView)
    private ImageView gridImageView;
    /**
     * Grid overlay; whether it is GONE or VISIBLE is the grid toggle state that gridImageView
     * flips.
     */
    @ViewInject(R.id.gridAllView)
    private RelativeLayout gridAllView;
    /**
     * Hidden the first time the shutter accepts a shot.
     */
    @ViewInject(R.id.closeImageView)
    private ImageView closeImageView;

    @ViewInject(R.id.rl_take_image)
    private RelativeLayout rl_take_image;
    /**
     * Thumbnail of the newest page at preview_width × preview_height dp; photoView_1 receives the
     * same image each time.
     */
    @ViewInject(R.id.photoView)
    private RoundedImageView photoView;
    /**
     * Thumbnail stack that acts as the Next button. Its click listener is also fired by img_next,
     * and by takePhoto through callOnClick for single-shot doc and imageToText capture.
     */
    @ViewInject(R.id.photoAllView)
    private RelativeLayout photoAllView;
    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;
    /**
     * Hidden on every tab change and when the scanIdCard flow starts in initData.
     */
    @ViewInject(R.id.nextStepView)
    private ShadowLayout nextStepView;
    /**
     * Container that Camera2Preview is attached to in initData, with the focus overlay added above
     * it. Its measured height limits the passport frame, and a touch on it starts tap-to-focus.
     */
    @ViewInject(R.id.preAllView)
    private FrameLayout preAllView;
    /**
     * Scrolling title strip, bound to vp_scroll by ViewPagerHelper in the delayed setup.
     */
    @ViewInject(R.id.magic_indicator)
    MagicIndicator magic_indicator;
    /**
     * Pager of empty fragments used only as a swipeable mode selector: onPageSelected maps
     * positions 0 to 3 to imageToText, doc, scanIdCard and the QR screen.
     */
    @ViewInject(R.id.vp_scroll)
    ViewPager vp_scroll;
    /**
     * First of the three ID sub-mode buttons; each click clears the capture, sets
     * mszIdCardCaptureMode and highlights its own first child.
     */
    @ViewInject(R.id.ll_single_side)
    LinearLayout ll_single_side;
    @ViewInject(R.id.ll_double_side)
    LinearLayout ll_double_side;
    @ViewInject(R.id.ll_passport)
    LinearLayout ll_passport;
    /**
     * Row holding the three sub-mode buttons, shown for the ID-card tab, for an edited ID document
     * and for the idCard flow.
     */
    @ViewInject(R.id.ll_id_card_container)
    LinearLayout ll_id_card_container;
    /**
     * Batch-scan toggle container. clearCapture shows it except in the qrcode and scanIdCard
     * flows, and it is hidden once pages are on the stack or the tab changes.
     */
    @ViewInject(R.id.ll_batch_scann_container)
    LinearLayout ll_batch_scann_container;
    /**
     * Import-from-gallery button; hidden in ID-card flows and once a shot has landed on the stack.
     */
    @ViewInject(R.id.ll_import)
    LinearLayout ll_import;
    /**
     * Guide frame for single- and double-sided ID capture, sized synchronously in initArea.
     */
    @ViewInject(R.id.rl_center_a4)
    RelativeLayout rl_center_a4;
    /**
     * Passport guide frame, sized in initArea after the first layout.
     */
    @ViewInject(R.id.rl_center_passport)
    RelativeLayout rl_center_passport;
    /**
     * Row of tab views. Every child is a LinearLayout: child 0 is an arrow, and child 1 is either
     * the label TextView or a LinearLayout that holds the label first. initIndicator,
     * resetAllIndicator and onPageSelected all cast to this shape.
     */
    @ViewInject(R.id.rl_indicator_container)
    RelativeLayout rl_indicator_container;
    /**
     * Navigator and adapter are created in the delayed block at the end of initView, so both are
     * null for the first 100 ms.
     */
    CommonNavigator mCommonNavigator;
    EmptyAdapter mAdapterEmpty;

    /**
     * Passport outline, shown only in the passport sub-mode; ll_rect_a4 plays the same role for
     * single- and double-sided ID capture.
     */
    @ViewInject(R.id.ll_rect_passport)
    View ll_rect_passport;
    /**
     * initArea sets these side bars to the passport frame's height; the _a4 pair gets the ID
     * frame's height.
     */
    @ViewInject(R.id.view_l_h_pp)
    View view_l_h_pp;
    @ViewInject(R.id.view_r_h_pp)
    View view_r_h_pp;
    @ViewInject(R.id.view_l_h_a4)
    View view_l_h_a4;
    @ViewInject(R.id.view_r_h_a4)
    View view_r_h_a4;
    @ViewInject(R.id.ll_rect_a4)
    View ll_rect_a4;
    /**
     * In double-sided ID mode, tells which side to shoot; it switches between the front-page and
     * back-page strings as nCameraCount moves.
     */
    @ViewInject(R.id.tv_double_page_tip)
    TextView tv_double_page_tip;
    /**
     * Hint shown only on the doc tab.
     */
    @ViewInject(R.id.tv_tap_camera_tips)
    TextView tv_tap_camera_tips;
    /**
     * First-run guide panel. Skip just hides it; next also shows img_guider_preview and hides the
     * import button.
     */
    @ViewInject(R.id.ll_guider)
    LinearLayout ll_guider;
    /**
     * While this demo image is visible, the shutter runs navGuilderTest instead of capturing.
     */
    @ViewInject(R.id.img_guider_preview)
    ImageView img_guider_preview;
    /**
     * Viewfinder view; every tab change sets it INVISIBLE.
     */
    @ViewInject(R.id.viewfinder_view)
    ViewfinderView viewfinder_view;
    @ViewInject(R.id.tv_skip)
    TextView tv_skip;
    @ViewInject(R.id.tv_next)
    TextView tv_next;
    /**
     * Child 1 is a TextView whose text becomes the ID-card label when an ID document is edited.
     */
    @ViewInject(R.id.ll_center)
    LinearLayout ll_center;
    @ViewInject(R.id.countView_1)
    TextView countView_1;
    @ViewInject(R.id.photoView_1)
    RoundedImageView photoView_1;
    @ViewInject(R.id.photoAllView_1)
    RelativeLayout photoAllView_1;
    /**
     * Forwards to photoAllView's click.
     */
    @ViewInject(R.id.img_next)
    ImageView img_next;
    /**
     * Label recoloured together with the batch icon; tv_batch_scann_tip is the 2 s tip that
     * showThisTips shows.
     */
    @ViewInject(R.id.tv_batch_scann)
    TextView tv_batch_scann;
    @ViewInject(R.id.tv_batch_scann_tip)
    TextView tv_batch_scann_tip;
    /**
     * Discard button, shown once a shot lands on the stack; after confirmation it calls
     * clearCapture but keeps the screen open.
     */
    @ViewInject(R.id.img_back)
    ImageView img_back;

    @ViewInject(R.id.img_guider)
    ImageView img_guider;
    /**
     * Guide animation, played only while the first-run flag in SpUtils is set; the first accepted
     * shutter tap hides it and clears that flag.
     */
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;


    /**
     * Overlay created in initData. It turns a touch point into the focus rectangle and draws it
     * until the focus reset runs.
     */
    private OverCamera2View mOverCameraView;
    /**
     * Camera session wrapper. It is created first in initView because initData, the flash helpers,
     * capture, onResume and onDestroy all call it.
     */
    Camera2Preview mCamera2Preview;
    /**
     * The cameraMode extra. Only the value idCard_Double is acted on: the delayed setup then jumps
     * to the ID tab in double-sided mode.
     */
    private String mszCameraMode;

    private String szSubfrom;
    /**
     * Shutter guard. takePhoto sets it when it starts, and the save result or clearCapture clears
     * it, so taps during a capture are ignored.
     */
    private boolean isTakePhoto;


    /**
     * Pages of this session in shot order, with the newest last. It is seeded from the arrayImages
     * extra when one is given and is never null after initView.
     */
    private ArrayList<ImageFile> imageFileList;

    /**
     * Flow name that selects almost every branch. It is read from the from extra, defaults to doc
     * when empty, and is rewritten by tab changes. The pdfFile below, when present, marks the
     * capture as part of an existing document whose subfrom and from_ narrow the modes.
     */
    private String from = null;
    /**
     * 需要导出到PDF的信息
     */
    private PdfFile pdfFile;
    /**
     * One of auto, on or off; initData loads it from SpUtils and switchFlash cycles and saves it.
     */
    private String flashStatus = "auto";
    /**
     * 拍照预览图片时后台自动裁剪调整
     */
    ProgressDlg mProgDlg;
    /**
     * Main-thread handler for the focus reset and the tip hide; both runnables are posted here so
     * removeCallbacks can find them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Tab titles. Their count sizes both the pager adapter and the title navigator, so both are
     * built only after initView has settled this array.
     */
    String[] mArrayPagers = null;
    /**
     * Shot counter for double-sided ID capture, starting at 1. The first saved shot makes it 2 and
     * switches the tip to the back page; the second makes it 3 and starts navMultiplyPage.
     */
    int nCameraCount = 1;

    /**
     * Page-by-page progress dialog for navMultiplyPage.
     */
    ExportProgressDialog mExportProgressDlg;
    PopupVipTips mPopupVipTips;
    /**
     * Runs savePhoto as a background task with a boolean result; mProgDlg, above, is shown with no
     * task during the save and closed 300 ms after it, and it also runs navMultiplyPage's page
     * processing.
     */
    ProgressDlg mProgTakePhotoDlg;
    /**
     * ID capture sub-mode: empty, idCard_Single, idCard_Double or idCard_Passport when set by the
     * buttons, or the edited document's subfrom. navMultiplyPage copies it to
     * PageListActivity.SUBFROM and passes it to the editor.
     */
    String mszIdCardCaptureMode = "";
    /**
     * Thumbnail size in dp; every Glide override converts it to pixels, roughly 90 × 132 px at
     * density 3.
     */
    private int preview_width = 30;
    private int preview_height = 44;
    /**
     * Cached Y target of the shrink animation, in pixels; 0 means it has not been computed yet.
     */
    private float transY = 0;

    /**
     * Last tab shown before the QR tab; it is restored when the QR screen returns OK.
     */
    int mLastPosition = 0;
    /**
     * Shutter-sound switch; it is set true 50 ms after onCreate, and only if the notification
     * stream volume is nonzero.
     */
    private boolean canPlaySound = false;
    /**
     * Shared sensor helper. Focus is locked during capture and touch focus, and its start and stop
     * follow onStart and onStop.
     */
    private SensorEvent sensorEvent;

    /**
     * 接收图片删除与替换的广播
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        // Registered in onCreate for ACTION_DELETE_IMAGE and ACTION_REPLACE and unregistered in
        // onDestroy. This activity sends ACTION_REPLACE itself, so its own replace broadcast
        // reaches it too.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_DELETE_IMAGE".equals(intent.getAction())) {
                // The page arrives as an intent extra, so it is matched by imagePath rather than
                // by object identity.
                ImageFile imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
                // Only the first matching page is removed; breaking right after remove avoids
                // reading the shifted indices.
                for (int i = 0; i < imageFileList.size(); i++) {
                    if (imageFile.imagePath.equals(imageFileList.get(i).imagePath)) {
                        imageFileList.remove(i);
                        refreshView();
                        break;
                    }
                }
            } else if ("ACTION_REPLACE".equals(intent.getAction())) {
                // Any replace broadcast ends the camera screen, whichever screen sent it.
                NewCamera2Activity.this.finish();
            }
        }
    };

    /**
     * 清除拍摄状态
     */
    final void clearCapture() {
        // Runs on every resume, on tab changes other than QR, on ID sub-mode taps, after a QR
        // decode attempt and after a confirmed discard. It empties the pages, releases the shutter
        // guard and restores the import and batch buttons for the current flow.
        imageFileList.clear();
        isTakePhoto = false;
        iv_preview_image.setVisibility(View.GONE);

        // scanIdCard hides import, and both qrcode and scanIdCard hide the batch toggle; INVISIBLE
        // keeps their layout space.
        if ("scanIdCard".equals(from)) {
            ll_import.setVisibility(View.INVISIBLE);
        } else {
            ll_import.setVisibility(View.VISIBLE);
        }
        if ("qrcode".equals(from) || "scanIdCard".equals(from)) {
            ll_batch_scann_container.setVisibility(View.INVISIBLE);
        } else {
            ll_batch_scann_container.setVisibility(View.VISIBLE);
        }
        // With no pages, the stack, the next arrow and the discard button are all hidden.
        photoAllView.setVisibility(View.INVISIBLE);
        img_next.setVisibility(View.GONE);
        img_back.setVisibility(View.GONE);
        // When editing a document or replacing a page, import is also hidden if the source
        // document came from the ID flow. The source is pdfFile when present, else the static
        // PageListActivity.FROM.
        if (pdfFile != null || "replace".equals(from)) {
            String replacePdfIdCardType = pdfFile != null ? pdfFile.subfrom : PageListActivity.SUBFROM;
            String replacePdfFileFrom = pdfFile != null ? pdfFile.from_ : PageListActivity.FROM;

            if ("scanIdCard".equals(Utility.getSafeString(replacePdfFileFrom))) {
                ll_import.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void copyTest(String fileName) {
        try {
            InputStream inputStream = getAssets().open("test/" + fileName);
            byte[] bytes = new byte[1024 * 1024];

            File f = new File(PathUtils.getImageTempPath() + File.separator + fileName);
            OutputStream outputStream = new FileOutputStream(f);
            int len = -1;
            do {
                len = inputStream.read(bytes, 0, bytes.length);
                if (len > 0) {
                    outputStream.write(bytes, 0, len);
                }
            } while (len > 0);
            outputStream.close();
            inputStream.close();

            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = f.getAbsolutePath();
            imageFile.lastModified = f.lastModified();
            imageFileList.add(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens ImportActivity with the same flow and document. Above API 21 it opens only from the
     * storage-permission success callback; at API 21 or below it opens directly.
     */
    private void importImage() {

        // When a document is being edited, its subfrom becomes the ID capture mode before leaving.
        if (pdfFile != null) {
            mszIdCardCaptureMode = Utility.getSafeString(pdfFile.subfrom);
        }
        if (Build.VERSION.SDK_INT > 21) {
            onRequestPermissionStore(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    ImportActivity.navThis(mCtx, from, pdfFile, null);
                }
            });
        } else {
            ImportActivity.navThis(mCtx, from, pdfFile, null);
        }
    }

    /**
     * Sizes both guide frames from the screen. The ID frame is 80% of the screen width wide and
     * 0.707070707 of that width tall, so a 1080 px wide screen gives 864 × 610 px. The side bars
     * copy each frame's height.
     */
    private void initArea() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_a4.getLayoutParams();
        float screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;

        layoutParams.width = (int) screenWidth;
        layoutParams.height = (int) (screenWidth * 0.707070707f);

        view_l_h_a4.getLayoutParams().height = layoutParams.height;
        view_r_h_a4.getLayoutParams().height = layoutParams.height;

        // Posted because preAllView has no height until its first layout pass.
        preAllView.post(new Runnable() {
            @Override
            public void run() {
                // Space left for the passport frame is the preview height minus 140 dp.
                float nHeight = preAllView.getHeight() - Utility.dip2px(mCtx, 140);
                float screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_passport.getLayoutParams();
                float nPPWidth = screenWidth;
                // The frame starts at 80% of the screen width with height 1.408 times that. If it
                // is taller than the space, the height is clamped and the width becomes height ×
                // 250 / 352, which keeps the same 1.408 ratio. Example: 1080 px screen and 1500 px
                // preview at density 3 leave 1080 px; 864 × 1216.5 is too tall, so the frame
                // becomes 767 × 1080.
                float nPPHeight = nPPWidth * 1.408f;

                if (nPPHeight > nHeight) {
                    nPPWidth = nHeight / 352f * 250;
                    nPPHeight = nHeight;
                }
                layoutParams.width = (int) nPPWidth;
                layoutParams.height = (int) nPPHeight;

                view_l_h_pp.getLayoutParams().height = layoutParams.height;
                view_r_h_pp.getLayoutParams().height = layoutParams.height;
            }
        });


    }

    /**
     * Makes each tab view in the row select its pager page. The tab's index is stored as its tag
     * and read back on click. Every child must be a LinearLayout or the cast throws.
     */
    private void initIndicator() {

        for (int i = 0; i < rl_indicator_container.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) rl_indicator_container.getChildAt(i);
            linearLayout.setTag(i);
            linearLayout.setOnClickListener(v -> {
                int nTag = Utility.getSafeInt32(v.getTag());
                vp_scroll.setCurrentItem(nTag);
            });
        }
    }

    /**
     * Builds the scrolling title strip from mArrayPagers. With adjust mode off, the titles keep
     * their own widths and scroll. Padding of half the screen width on each side leaves room for
     * the first and last titles to scroll to the middle of the screen.
     */
    private void initIndicatorNav() {
        mCommonNavigator = new CommonNavigator(mCtx, false);
        mCommonNavigator.setAdjustMode(false);
        mCommonNavigator.setSkimOver(true);


        int nWidth = UIUtil.getScreenWidth(this) / 2;
        mCommonNavigator.setRightPadding(nWidth);
        mCommonNavigator.setLeftPadding(nWidth);
        mCommonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mArrayPagers.length;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // The line indicator is sized to the title text, sits 34 dp below the top and uses
                // the theme button colour.
                indicator.setTopMargin(Utility.dip2px(mCtx, 34));
                indicator.setColors(false, mArrayPagers.length, getResources().getColor(R.color.theme_btn_color));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title is white text that is clipped to the theme colour as the indicator
                // passes over it.
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setText(mArrayPagers[index]);
                clipPagerTitleView.setTextColor(Color.WHITE);
                clipPagerTitleView.setTextSize(Utility.dip2px(mCtx, 12));
                clipPagerTitleView.setClipColor(getResources().getColor(R.color.theme_btn_color));
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vp_scroll.setCurrentItem(index);
                    }
                });
                // The page index is kept as the tag and read back on click, so a tap selects the
                // page of the title that was tapped.
                clipPagerTitleView.setTag(index);
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int nTag = Utility.getSafeInt32(v.getTag());
                        vp_scroll.setCurrentItem(nTag);
                    }
                });
                return clipPagerTitleView;
            }
        });

        magic_indicator.setNavigator(mCommonNavigator);


    }


    /**
     * Shows the newest shot full-screen, then decides what happens to it once Glide has loaded the
     * image.
     */
    private void loadPreviewImage(String imagePath) {
        iv_preview_image.setVisibility(View.VISIBLE);

        //设置高宽
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is the screen width and height is the screen height minus 156 dp; a 2340 px tall
        // screen at density 3 gives 1872 px.
        if (dm != null) {
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            ViewGroup.LayoutParams layoutParams = iv_preview_image.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight - SizeUtils.dp2px(156);
            iv_preview_image.setLayoutParams(layoutParams);
        }

        Glide.with(mCtx)
                .load(new File(imagePath))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load leaves the preview visible; false lets Glide run its usual
                        // failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // The ID flow always animates the shot into the stack. Other flows animate
                        // only in batch mode and otherwise drop the preview at once.
                        if ("scanIdCard".equals(from)) {
                            previewImageMoveAnim();
                        } else {
                            if (!img_batch_scann.isSelected()) {
                                iv_preview_image.setVisibility(View.GONE);
                            } else {
                                previewImageMoveAnim();
                            }
                        }
                        // Returning false lets Glide still put the image into the view.
                        return false;
                    }
                })
                .into(iv_preview_image);


    }

    /**
     * Guide demo path: copies a bundled raw sample into the temp image folder, and adds it as a
     * page whose original, current and A4 paths all name that one file. It then opens Cut2Activity
     * with the list, without using the camera.
     */
    private void navGuilderTest() {
        String filePath = PathUtils.getImageTempPath() + File.separator + "guider_test.jpg";
        com.example.pdfmaker.utils.FileUtils.copyRawFileToSdcard(mCtx, R.raw.guider_test, filePath);
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = filePath;
        imageFile.szCurrentImagePath = filePath;
        imageFile.szOriginA4Path = filePath;
        imageFileList.add(imageFile);

        Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
    }

    /**
     * Prepares every captured page for the multi-page editor on a background task. It shrinks
     * large files, runs edge handling, lays ID shots out as A4 and saves each result, then opens
     * MulPageListEditActivity. It returns at once once the activity is flagged as destroyed.
     */
    private void navMultiplyPage() {

        if (isDestroy) return;


        // Later screens read the flow and ID mode from these static fields, so they are set before
        // any work starts.
        PageListActivity.FROM = from;
        PageListActivity.SUBFROM = mszIdCardCaptureMode;
        mExportProgressDlg = new ExportProgressDialog(mCtx);
        mExportProgressDlg.show();
        mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                Compressor compressor = new Compressor(mCtx);
                compressor.setDestinationDirectoryPath(PathUtils.getOriImageRootPath());
                ArrayList<Bitmap> doubleSideBitmap = new ArrayList<>();

                boolean isIdCard = "scanIdCard".equals(from);
                boolean isIdCardDoublePage = "idCard_Double".equals(mszIdCardCaptureMode);
                // Pages are updated in place: a compressed page gets a new imagePath, and every
                // page gets new current and A4 paths for its saved crop.
                for (int i = 0; i < imageFileList.size(); i++) {
                    ImageFile imageFile = imageFileList.get(i);
                    final int nCurrent = i;
                    // Progress is posted to the UI thread as 1-based counts, so the third of five
                    // pages shows 3 of 5.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mExportProgressDlg.setProgress(nCurrent + 1, imageFileList.size());
                        }
                    });
                    // Each page takes the filter currently chosen in ViewEditFilterHelper.
                    imageFile.filterType = ViewEditFilterHelper.getFilterType();
                    // Only files over 1 MiB (1,048,576 bytes) are compressed, first with Luban and
                    // then with Compressor into the original-image root. If either step fails,
                    // imagePath keeps its previous value.
                    if (FileUtils.getFileLength(imageFile.imagePath) > 1024 * 1024) {
                        try {
                            File imageTmpFile = Luban.with(mCtx).get(imageFile.imagePath);
                            imageFile.imagePath = imageTmpFile.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            String extendName = Utility.getFileExtends(imageFile.imagePath, true);
                            File file = new File(imageFile.imagePath);
                            // The output name is the current time in milliseconds plus the
                            // extension that Utility.getFileExtends returns.
                            String szFileOutputName = System.currentTimeMillis() + extendName;
                            File outputFile = compressor.compressToFile(file, szFileOutputName);
                            imageFile.imagePath = outputFile.getAbsolutePath();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Bitmap bmp = imageFile.getBitmap();
                    Logger.d(TAG, "开始检测边缘....");
                    // The page's view path is stored in SpUtils for the duration of handleBitmap
                    // and cleared right after it.
                    SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
                    bmp = handleBitmap(bmp, imageFile, isIdCard);
                    SpUtils.clearTempCheckRectPath();
                    Logger.d(TAG, "检测边缘成功....");

                    // Double-sided ID bitmaps are kept in shot order for handDoubleA4Page after
                    // the loop, so they are not recycled below.
                    if (isIdCardDoublePage) {
                        doubleSideBitmap.add(bmp);
                    }
                    // Single-sided ID and passport shots each become their own A4 page through
                    // createA4Page.
                    if ("scanIdCard".equals(from) && !"idCard_Double".equals(mszIdCardCaptureMode)) {

                        bmp = createA4Page(bmp);
                    }


                    // Crops go to the app's external temp/camera_crop folder, or to camera_crop
                    // under the external cache dir when that folder is unavailable; the folder is
                    // created if it is missing.
                    File tempDir = getExternalFilesDir("temp");
                    String szCropImageFilePath = null;
                    if (tempDir != null) {
                        szCropImageFilePath = tempDir.getPath() + File.separator + "camera_crop";
                    } else {
                        szCropImageFilePath = PdfApplication.getContext().getExternalCacheDir().getAbsolutePath() + File.separator + "camera_crop";
                    }

                    File cutImageDir = new File(szCropImageFilePath);
                    if (!cutImageDir.exists()) {
                        cutImageDir.mkdirs();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    // The crop is named with a millisecond timestamp and saved as a JPEG at
                    // quality 100.
                    String szCutPagePath = cutImageDir.getAbsolutePath() + File.separator + "IMG_" + sdf.format(new Date()) + ".jpg";

                    BitmapUtils.saveBitmap(bmp, szCutPagePath, 100);

                    // Both the current and the A4 path point at the new crop, while imagePath
                    // still names the source file.
                    imageFile.szCurrentImagePath = szCutPagePath;
                    imageFile.szOriginA4Path = szCutPagePath;
                    if (!isIdCardDoublePage) {
                        bmp.recycle();
                    }
                }

                // The two sides are combined only after all pages have been processed.
                if (isIdCardDoublePage) {
                    handDoubleA4Page(doubleSideBitmap, imageFileList);
                }
                return null;
            }

            @Override
            public void onMainExecute(Object obj) {
                // If the progress dialog is still showing, it is dismissed and the editor opens.
                // The replace broadcast and the addEdit result branches run only when that dialog
                // is already gone or the activity is destroyed.
                if (mExportProgressDlg != null && !isDestroyed() && mExportProgressDlg.isShowing()) {
                    mExportProgressDlg.dismiss();
                } else {
                    if ("replace".equals(from)) {
                        Intent intent = new Intent();
                        intent.setAction("ACTION_REPLACE");
                        intent.putExtra("imageFile", imageFileList.get(0));
                        sendBroadcast(intent);
                        NewCamera2Activity.this.finish();
                        return;
                    } else if ("addEdit".equals(from)) {
                        Intent intent = new Intent();
                        intent.putExtra("arrayImages", imageFileList);
                        NewCamera2Activity.this.setResult(RESULT_OK, intent);
                        NewCamera2Activity.this.finish();
                        return;
                    }
                }
                // After the hand-off, the double-sided counter is reset and the front-page tip is
                // restored 1.5 s later.
                MulPageListEditActivity.navThis(mCtx, from, mszIdCardCaptureMode, pdfFile, imageFileList, false, false, 0);
                nCameraCount = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv_double_page_tip.setText(getResources().getString(R.string.front_page));
                    }
                }, 1500);

            }
        }, false);
    }

    /**
     * Every overload ends in the five-argument form. Note the defaults: this form and the
     * one-string form reach the String-mode overload with an empty camera mode, while the PdfFile
     * and list forms pass docs.
     */
    public static void navThis(Context context) {
        navThis(context, "", "");
    }

    public static void navThis(Context context, String from) {
        navThis(context, from, "");
    }

    public static void navThis(Context context, String from, PdfFile pdfFile) {
        navThis(context, from, pdfFile, null);
    }

    public static void navThis(Context context, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImages) {
        navThis(context, from, pdfFile, arrayImages, "docs");
    }

    /**
     * context must be an Activity: it is cast to start this screen for a RQ_SELECTED_IMAGE result
     * and to set the slide-in transition. The page list is put in a Bundle extra only when it is
     * not null.
     */
    public static void navThis(Context context, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImages, String szCameraMode) {
        Intent intent = new Intent(context, NewCamera2Activity.class);
        intent.putExtra("from", from);
        intent.putExtra("pdfFile", pdfFile);
        intent.putExtra("cameraMode", szCameraMode);
        if (arrayImages != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("arrayImages", arrayImages);
            intent.putExtras(bundle);
        }
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SELECTED_IMAGE);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void navThis(Context context, String from, String szCameraMode) {
        navThis(context, from, null, null, szCameraMode);
    }

    /**
     * Shrinks the full-screen preview to 6% over 500 ms while moving it right by about 110 dp and
     * down by transY, toward the thumbnail stack, then shows the stack.
     */
    private void previewImageMoveAnim() {
        float x = -SizeUtils.dp2px(-110);
        if (transY == 0) {
            // Computed once: half of (screen height minus status bar, 151 dp and action bar), plus
            // 69.5 dp. The halving is integer division. With a 2340 px screen, a 72 px status bar,
            // a 168 px action bar and density 3, it is (2340 − 72 − 453 − 168) / 2 = 823, plus
            // 209, giving 1032.
            transY = (ScreenUtils.getScreenHeight() - ImmersionBar.getStatusBarHeight(this) - SizeUtils.dp2px(151) - ImmersionBar.getActionBarHeight(NewCamera2Activity.this)) / 2 + SizeUtils.dp2px(69.5f);
        }
        float y = transY;

        PropertyValuesHolder transX = PropertyValuesHolder.ofFloat("translationX", 0, x);
        // This local holder shadows the transY field, which is why the field's value was read into
        // y first.
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat("translationY", 0, y);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.06f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.06f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_preview_image, transX, transY, scaleX, scaleY);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animation ends, the stack shows the newest page and its count, the
                // batch toggle and import button are hidden, and the discard button appears. With
                // no pages left, import comes back instead.
                super.onAnimationEnd(animation);
                iv_preview_image.setVisibility(View.GONE);

                if (imageFileList.size() > 0) {
                    photoAllView.setVisibility(View.VISIBLE);
                    ll_batch_scann_container.setVisibility(View.INVISIBLE);
                    img_back.setVisibility(View.VISIBLE);

                    final ImageFile file = imageFileList.get(imageFileList.size() - 1);

                    // Glide is skipped if the activity was destroyed during the 500 ms animation.
                    if (!isDestroyed()) {
                        Glide.with(mCtx)
                                .load(new File(file.imagePath))
                                .override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(photoView);
                        Glide.with(mCtx)
                                .load(new File(file.imagePath))
                                .override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(photoView_1);
                        countView.setText(String.valueOf(imageFileList.size()));
                        countView_1.setText(countView.getText());
                        if ("scanIdCard".equals(from)) {
                            if ("idCard_Double".equals(mszIdCardCaptureMode)) {
                            }
                        }
                        ll_import.setVisibility(View.GONE);
                    }
                } else {
                    ll_import.setVisibility(View.VISIBLE);
                    img_next.setVisibility(View.GONE);
                }
            }
        });
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }


    /**
     * Redraws both thumbnails and counts from the newest page; with an empty list, nothing is
     * touched.
     */
    private void refreshView() {
        if (imageFileList.size() > 0) {
            Glide.with(mCtx).load(new File(imageFileList.get(imageFileList.size() - 1).imagePath)).override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height)).transition(DrawableTransitionOptions.withCrossFade()).into(photoView);
            Glide.with(mCtx).load(new File(imageFileList.get(imageFileList.size() - 1).imagePath)).override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height)).transition(DrawableTransitionOptions.withCrossFade()).into(photoView_1);
            countView.setText("" + imageFileList.size());
            countView_1.setText(countView.getText());
        }
    }

    /**
     * Returns every tab to white text with its arrow hidden, handling both shapes of child 1.
     */
    private void resetAllIndicator() {
        for (int i = 0; i < rl_indicator_container.getChildCount(); i++) {
            LinearLayout parent = (LinearLayout) rl_indicator_container.getChildAt(i);
            View arrow = parent.getChildAt(0);
            TextView textView = null;
            if (parent.getChildAt(1) instanceof LinearLayout) {
                LinearLayout linearLayoutChild = (LinearLayout) parent.getChildAt(1);
                textView = (TextView) linearLayoutChild.getChildAt(0);
            } else {
                textView = (TextView) parent.getChildAt(1);
            }
            textView.setTextColor(Color.WHITE);
            arrow.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 保存图片
     */
    private void savePhoto(byte[] data) {

        // Runs on the save task's background thread. Photos go to the app's external temp/camera
        // folder, or to a camera folder at the external storage root when that folder is
        // unavailable.
        File tempDir = getExternalFilesDir("temp");
        String szImageSaveFilePath = null;
        if (tempDir != null) {
            szImageSaveFilePath = tempDir.getPath();
        } else {
            szImageSaveFilePath = Environment.getExternalStorageDirectory().getPath();
        }
        szImageSaveFilePath += File.separator + "camera";

        File imageDir = new File(szImageSaveFilePath);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        // Millisecond resolution keeps shots taken within the same second apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        final String imagePath = imageDir.getAbsolutePath() + File.separator + "IMG_" + sdf.format(new Date()) + ".jpg";
        File photoFile = new File(imagePath);
        try {
            // A null or unreadable buffer throws here and is caught below, which leaves the list
            // unchanged; takePhoto reads that as a failed save.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The decoded frame is turned using the preview's current rotation and real size
            // before it is written.
            bitmap = com.example.pdfmaker.common.BitmapUtils.rotaingImageViewWithSize(mCamera2Preview.getRotation(), bitmap, mCamera2Preview.getRealSize());
            com.example.pdfmaker.common.BitmapUtils.saveBitmap(bitmap, imagePath);
            // The bitmap is released once written; only the file is kept.
            bitmap.recycle();

            XLog.i("-->imagePath = " + imagePath);
            final ImageFile imageFile = new ImageFile();
            imageFile.imagePath = imagePath;
            imageFile.lastModified = photoFile.lastModified();
            // imageTmpPath starts out equal to imagePath.
            imageFile.imageTmpPath = imagePath;
            imageFileList.add(imageFile);
            // In the replace flow, the page is returned as the activity result and the screen
            // finishes without a preview.
            if ("replace".equals(from)) {
                Intent intent = new Intent();
                intent.putExtra("imageFile", imageFile);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            // View work is posted to the UI thread because this method runs in the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        loadPreviewImage(imagePath);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更换闪光灯模式
     */
    private void setFlashStatus() {
        // Applies the loaded flashStatus: it sets the matching icon and passes the mode to the
        // preview request. An unknown value leaves the icon unchanged but is still sent to the
        // camera.
        if ("auto".equals(flashStatus)) {
            flashImageView.setImageResource(R.mipmap.ic_flash_auto);
        } else if ("on".equals(flashStatus)) {
            flashImageView.setImageResource(R.mipmap.ic_flash_on);
        } else if ("off".equals(flashStatus)) {
            flashImageView.setImageResource(R.mipmap.ic_flash_off);
        }
        mCamera2Preview.setFlashMode(mCamera2Preview.getPreviewRequestBuilder(), flashStatus);
    }

    /**
     * True from a touch-down until the delayed focus reset runs, so only one focus cycle runs at a
     * time.
     */
    private boolean isFocusing;

    /**
     * Locks sensor-driven focus, asks the overlay for the focus rectangle at the touch point and
     * focuses there. After 1600 ms it clears the flag, removes the rectangle and returns the
     * preview to its default focus.
     */
    private void setFocus(float x, float y) {

        if (sensorEvent != null) {
            sensorEvent.lockFocus();
        }
        Rect focusRect = mOverCameraView.setTouchFoucusRect(x, y);
        mCamera2Preview.setFocus(focusRect);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                isFocusing = false;
                mOverCameraView.setFocusing(false);
                mOverCameraView.disDrawTouchFocusRect();
                mCamera2Preview.resetFocus();
            }
        };
        mHandler.postDelayed(mRunnable, 1600);
    }

    /**
     * Holds the latest focus-reset runnable.
     */
    private Runnable mRunnable;

    /**
     * 预览界面触控自动调整聚焦点
     */
    private void setFocusTouchListener() {
        // Both the pager, which lies over the preview, and the preview container start a focus
        // cycle on ACTION_DOWN. Coordinates are relative to the view that was touched. Returning
        // false passes the touch on, so the pager can still swipe.
        vp_scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch during a running focus cycle is ignored.
                        if (isFocusing) {
                            return false;
                        }
                        isFocusing = true;
                        float x = event.getX();
                        float y = event.getY();

                        setFocus(x, y);

                        break;
                }
                return false;
            }
        });

        preAllView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (isFocusing) {
                            return false;
                        }
                        isFocusing = true;
                        float x = event.getX();
                        float y = event.getY();
                        setFocus(x, y);

                        break;
                }
                return false;
            }
        });
    }


    /**
     * 显示提示
     *
     * @param szTips
     */
    private void showThisTips(String szTips) {
        // Removing the pending hide first means quick toggles restart the 2 s timer instead of
        // hiding the newest tip early.
        tv_batch_scann_tip.setVisibility(View.VISIBLE);
        tv_batch_scann_tip.setText(szTips);
        mHandler.removeCallbacks(mToashRunnable);
        mHandler.postDelayed(mToashRunnable, 2000);
    }

    /**
     * Hides the tip; it is posted through mHandler so that showThisTips can cancel it.
     */
    Runnable mToashRunnable = new Runnable() {
        @Override
        public void run() {
            tv_batch_scann_tip.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * 切换闪光灯模式
     */
    private void switchFlash() {

        // Cycles auto to on, on to off, and anything else to auto. The choice is saved in SpUtils
        // so initData restores it next time, then it is pushed to the preview request.
        if ("auto".equals(flashStatus)) {
            flashStatus = "on";
            flashImageView.setImageResource(R.mipmap.ic_flash_on);
        } else if ("on".equals(flashStatus)) {
            flashStatus = "off";
            flashImageView.setImageResource(R.mipmap.ic_flash_off);
        } else {
            flashStatus = "auto";
            flashImageView.setImageResource(R.mipmap.ic_flash_auto);
        }

        SpUtils.setCameraFlashMode(flashStatus);
        mCamera2Preview.setFlashMode(mCamera2Preview.getPreviewRequestBuilder(), flashStatus);
    }


    /**
     * 拍照并保存
     */
    private void takePhoto() {
        // Ignored while a capture is in flight. The preview's capture callback reads the frame
        // bytes and saves them on a background task, and the main-thread result picks the next
        // step by flow. An exception while starting capture shows an error toast and closes the
        // screen.
        if (isTakePhoto) {
            return;
        }
        try {
            isTakePhoto = true;

            // Shutter click plays only when the notification volume was nonzero at start.
            if (canPlaySound) {
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
            }

            XLog.i("nWidth = " + preAllView.getWidth() + "\t nHeight = " + preAllView.getHeight());

            // Focus is held for the capture and released in the save task's result.
            if (sensorEvent != null) {
                sensorEvent.lockFocus();
            }

            mCamera2Preview.capture(new Camera2Preview.IOnCaptureCallback() {
                @Override
                public void onCapture(ImageReader reader) {
                    mProgDlg.showDialog();
                    mProgTakePhotoDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                        @Override
                        public Object doInBackground(String... strings) {
                            // Success is judged by the list growing, because savePhoto returns
                            // nothing.
                            int nBefore = imageFileList.size();
                            savePhoto(getByteFromReader(reader));
                            return imageFileList.size() > nBefore;
                        }

                        @Override
                        public void onMainExecute(Object objReturn) {

                            if (sensorEvent != null) {
                                sensorEvent.unlockFocus();
                            }
                            isTakePhoto = false;
                            // The plain progress dialog closes 300 ms after the save, whatever the
                            // outcome.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgDlg.closeProgressDlg();
                                }
                            }, 300);
                            // Comparing with Boolean.TRUE also treats a null result as failure.
                            if (!Boolean.TRUE.equals(objReturn)) {
                                Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                                return;
                            }
                            // Double-sided ID mode: after the first side, the tip switches to the
                            // back page and capture continues; after the second, the pages go
                            // straight to navMultiplyPage. A replace shot skips this count.
                            if ("idCard_Double".equals(mszIdCardCaptureMode) && !"replace".equals(from)) {
                                nCameraCount++;
                                if (nCameraCount == 2) {
                                    tv_double_page_tip.setText(getResources().getString(R.string.back_page));
                                } else {
                                    navMultiplyPage();
                                    return;
                                }
                            }
                            // Replace: the new page is broadcast, which also reaches this
                            // activity's own receiver, and the screen closes.
                            if ("replace".equals(from)) {
                                Intent intent = new Intent();
                                intent.setAction("ACTION_REPLACE");
                                intent.putExtra("imageFile", imageFileList.get(0));
                                sendBroadcast(intent);
                                NewCamera2Activity.this.finish();
                            } else if ("addEdit".equals(from) && !img_batch_scann.isSelected()) {
                                Intent intent = new Intent();
                                intent.putExtra("arrayImages", imageFileList);
                                NewCamera2Activity.this.setResult(RESULT_OK, intent);
                                NewCamera2Activity.this.finish();
                                return;
                            } else if ("qrcode".equals(from)) {
                                new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
                                    @Override
                                    public Object doInBackground(String... strings) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(imageFileList.get(0).imagePath);
                                        return syncDecodeQRCode(bitmap);
                                    }

                                    @Override
                                    public void onMainExecute(Object objReturn) {
                                        if (objReturn != null) {
                                            Bitmap bitmap = BitmapFactory.decodeFile(imageFileList.get(0).imagePath);
                                            onDecodeSuccess((Result) objReturn, bitmap);
                                        } else {
                                            Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
                                        }
                                        clearCapture();
                                    }
                                });
                                return;
                            } else if ("imageToText".equals(from)) {
                                if (!img_batch_scann.isSelected()) {
                                    photoAllView.callOnClick();
                                    return;
                                }
                            } else if ("doc".equals(from)) {
                                if (!img_batch_scann.isSelected()) {
                                    photoAllView.callOnClick();
                                    return;
                                }
                            }
                        }
                    }, true);

                }
            });
        } catch (Exception e) {
            Logger.i("xxxxxxxxxx", e.toString());
            e.printStackTrace();
            Toast.makeText(NewCamera2Activity.this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Only OK results are handled. Request 100 is the all-files access screen: from API level R
     * on, once access is granted the import screen opens with from set to camera, otherwise a
     * toast is shown. An OK from a RQ_SELECTED_IMAGE child is forwarded to this screen's caller
     * and the camera closes; RQ_QRCODE puts the pager back on the previous tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //判断是否有访问所有文件权限
                    if (Environment.isExternalStorageManager()) {
                        Intent intent1 = new Intent(mCtx, ImportActivity.class);
                        intent1.putExtra("from", "camera");
                        startActivity(intent1);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        Toast.makeText(mCtx, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                setResult(RESULT_OK, data);
                finish();
            } else if (requestCode == ConstValue.RQ_QRCODE) {
                vp_scroll.setCurrentItem(mLastPosition);
            }
        }
    }

    /**
     * Finishes at once, without the discard prompt that onKeyUp and backView show when pages
     * exist.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Order matters: initView binds views and reads the extras, then the guide, receiver and sound
     * check are set up. initData runs last because it needs mCamera2Preview, from and the page
     * list that initView prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_camera);
        initView();

        sensorEvent = SensorEvent.getInstance();

        // The guide animation plays only on the first camera visit.
        if (SpUtils.getIsFirstCameraGuider()) {
            lot_animation.setAnimation("lottie/guider_camera.json");
            lot_animation.playAnimation();
        }


        tv_skip.setOnClickListener(v -> {
            FirebaseUtils.logEvent("NEWGUIDE_CAMERA_SKIP_TAP");
            ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.out_from_top));
            ll_guider.setVisibility(View.INVISIBLE);
        });

        tv_next.setOnClickListener(v -> {
            ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.out_from_top));
            ll_guider.setVisibility(View.INVISIBLE);
            img_guider_preview.setVisibility(View.VISIBLE);
            ((View) importImageView.getParent()).setVisibility(View.INVISIBLE);
            FirebaseUtils.logEvent("NEWGUIDE_CAMERA_NEXT_TAP");
        });

        // The receiver is removed in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DELETE_IMAGE");
        intentFilter.addAction("ACTION_REPLACE");
        registerReceiver(mBroadcastRecv, intentFilter);


        // The notification stream volume is read 50 ms after start; a volume of zero keeps the
        // shutter sound off.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取通知音量大小
                AudioManager mgr = (AudioManager) NewCamera2Activity.this.getSystemService(Context.AUDIO_SERVICE);
                int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (streamVolume != 0) {
                    canPlaySound = true;
                }
            }
        }, 50);

        initData();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped; the
        // camera is closed before the superclass teardown.
        try {
            unregisterReceiver(mBroadcastRecv);
        } catch (Exception e) {
        }
        mCamera2Preview.closeCamera();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back key: logs the event, then asks before discarding captured pages, or finishes
        // directly when there are none. Returning without calling super keeps the default back
        // handling from finishing the screen and skipping the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle params = new Bundle();
            params.putString("pageName", "camera");
            FirebaseUtils.logEvent("DEVICE_BACK_TAP", params);
            if (imageFileList.size() > 0) {
                ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String value) {
                        FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
                        NewCamera2Activity.this.finish();
                    }
                });
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only stores the new intent; from, pdfFile and the page list were read in initView and
        // are not read again here.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        // Every resume, including the first one after onCreate, drops the page list, resets
        // double-sided counting to the front page and restarts the camera.
        super.onResume();
        clearCapture();
        nCameraCount = 1;
        tv_double_page_tip.setText(getResources().getString(R.string.front_page));
        if (mCamera2Preview != null) {
            mCamera2Preview.resetCamera();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sensor helper runs only between onStart and onStop.
        if (sensorEvent != null) {
            sensorEvent.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorEvent != null) {
            sensorEvent.onStop();
        }
    }

    /**
     * Copies the latest frame into one byte array. The remaining bytes of all planes are summed to
     * size the buffer exactly, each plane is appended in order and the image is closed. If no
     * image is available or anything fails, null is returned and savePhoto then fails on it.
     */
    byte[] getByteFromReader(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        try {
            //如果设置了ImageFormat.JPEG,那么planes里面只有一个plane,即plane[0]
            Image.Plane[] planes = image.getPlanes();
            int capacity = 0;
            for (Image.Plane plane : planes) {
                capacity += plane.getBuffer().remaining();
            }
            //为byteBuffer分配空间
            ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);
            Image.Plane[] planes1 = image.getPlanes();
            for (Image.Plane plane : planes1) {
                byteBuffer.put(plane.getBuffer());
            }
            image.close();
            return byteBuffer.array();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initView() {
        // Sets up state and listeners before the camera opens. The default tab order (text, docs,
        // ID card, QR) must match the positions used in onPageSelected. Editing a document,
        // replacing or adding narrows the tabs to the document's kind, and the pager, title strip
        // and start tab are set up 100 ms later.
        mCamera2Preview = new Camera2Preview(mCtx);
        mArrayPagers = new String[]{
                getString(R.string.to_text),
                getString(R.string.docs),
                getString(R.string.id_card),
                getString(R.string.qr_code),
        };
        FirebaseUtils.logEvent("CAMERA_DISPLAY");
        super.initView();
        // Two progress dialogs: one shown with no task during a save, and one that runs the save
        // task.
        mProgDlg = new ProgressDlg(mCtx);
        mProgTakePhotoDlg = new ProgressDlg(mCtx);
        LauncherUtil.addAcvivity(NewCamera2Activity.this);
        from = getIntent().getStringExtra("from");
        // The shot limit is the import's static one, which a finished import may have left at 1
        // or 2; the camera starts from the default, as the import does.
        ImportActivity.MAX_SELECTED_COUNT = 200;
        // The arrayImages extra may be absent; an empty list replaces null further down.
        imageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        mszCameraMode = getIntent().getStringExtra("cameraMode");
        if (Utility.isNullOrEmpty(from)) {
            from = "doc";
        }

        // Edit-type flows hide tab 1 and take the ID mode from the document, or from
        // PageListActivity.SUBFROM when there is no document.
        if (pdfFile != null || "replace".equals(from) || "addEdit".equals(from)) {
            rl_indicator_container.getChildAt(1).setVisibility(View.INVISIBLE);
            String replacePdfIdCardType = pdfFile != null ? pdfFile.subfrom : PageListActivity.SUBFROM;
            String replacePdfFileFrom = pdfFile != null ? pdfFile.from_ : PageListActivity.FROM;
            mszIdCardCaptureMode = replacePdfIdCardType;
            // For an ID-card document, only the matching sub-mode button stays visible with its
            // guide frame, and the tabs shrink to the single ID-card title.
            if ("scanIdCard".equals(Utility.getSafeString(replacePdfFileFrom))) {

                ll_import.setVisibility(View.INVISIBLE);
                ll_id_card_container.setVisibility(View.VISIBLE);
                ((TextView) ll_center.getChildAt(1)).setText(R.string.id_card);
                mArrayPagers = new String[]{
                        getString(R.string.id_card)
                };

                if ("idCard_Single".equals(Utility.getSafeString(replacePdfIdCardType))) {
                    ll_single_side.performClick();
                    ll_double_side.setVisibility(View.GONE);
                    ll_passport.setVisibility(View.GONE);
                    ll_rect_a4.setVisibility(View.VISIBLE);
                } else if ("idCard_Double".equals(Utility.getSafeString(replacePdfIdCardType))) {

                    ll_single_side.setVisibility(View.GONE);
                    ll_double_side.performClick();
                    ll_passport.setVisibility(View.GONE);
                    ll_rect_a4.setVisibility(View.VISIBLE);
                    tv_double_page_tip.setVisibility(View.VISIBLE);
                    // When the edited page is the back side, index 1, the tip starts on the back
                    // page.
                    if (GlobalSetting.mCurrentEditDoublePageIndex == 1) {
                        tv_double_page_tip.setText(R.string.back_page);
                    }

                } else if ("idCard_Passport".equals(Utility.getSafeString(replacePdfIdCardType))) {

                    ll_single_side.setVisibility(View.GONE);
                    ll_double_side.setVisibility(View.GONE);
                    ll_passport.performClick();
                    ll_rect_passport.setVisibility(View.VISIBLE);
                }
            } else if ("imageToText".equals(replacePdfIdCardType)) {
                // Other documents get a single tab: text when the subfrom is imageToText, docs
                // otherwise.
                mArrayPagers = new String[]{
                        getString(R.string.to_text),
                };
            } else {
                mArrayPagers = new String[]{
                        getString(R.string.docs),
                };
            }
        }


        // The page-index flag is reset after being read, so it affects only this launch.
        GlobalSetting.mCurrentEditDoublePageIndex = -1;
        if (imageFileList == null) {
            imageFileList = new ArrayList<>();
        }


        if (from.equals("idCard")) {
            ll_id_card_container.setVisibility(View.VISIBLE);
        }

        // A seeded list shows its first page on both thumbnails with the count, and hides the
        // batch toggle.
        if (imageFileList.size() > 0) {
            Glide.with(this).load(new File(imageFileList.get(0).imagePath)).override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height)).into(photoView);
            Glide.with(this).load(new File(imageFileList.get(0).imagePath)).override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height)).into(photoView_1);
            countView.setText(String.valueOf(imageFileList.size()));
            countView_1.setText(countView.getText());
            photoAllView.setVisibility(View.VISIBLE);
            ll_batch_scann_container.setVisibility(View.INVISIBLE);
        }

        // 预览界面触控自动调整聚焦点
        setFocusTouchListener();


        //返回
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With pages captured, the back arrow asks before leaving.
                if (imageFileList.size() > 0) {

                    ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String value) {
                            FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
                            finish();
                        }
                    });
                } else {
                    NewCamera2Activity.this.finish();
                }
            }
        });

        //从相册选择
        ((View) importImageView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event name depends on the flow.
                if ("qrcode".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_QRCODE_IMPORT_TAP");
                } else if ("imageToText".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_2TEXT_IMPORT_TAP");
                } else {
                    FirebaseUtils.logEvent("CAMERA_IMAGE_TAP");
                }
                importImage();
            }
        });

        //批量扫描
        ll_batch_scann_container.setOnClickListener(v -> {
            // Toggling tints the icon and label in the theme colour when on and white when off,
            // and shows a 2 s tip.
            img_batch_scann.setSelected(!img_batch_scann.isSelected());
            if (img_batch_scann.isSelected()) {
                if ("doc".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_BATCHSCAN_ON");
                } else if ("imageToText".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_2TEXT_BATCHSCAN_ON");
                }


                img_batch_scann.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.theme_btn_color)));
                tv_batch_scann.setTextColor(getResources().getColor(R.color.theme_btn_color));
                showThisTips(getResources().getString(R.string.batch_scan));
            } else {
                if ("doc".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_BATCHSCAN_OFF");
                } else if ("imageToText".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_2TEXT_BATCHSCAN_OFF");
                }
                img_batch_scann.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                tv_batch_scann.setTextColor(Color.WHITE);
                showThisTips(getResources().getString(R.string.single_scan));
            }
        });


        //拍照
        rl_take_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the guide demo, the shutter opens the sample page instead of capturing.
                if (img_guider_preview.getVisibility() == View.VISIBLE) {
                    NewCamera2Activity.this.navGuilderTest();
                    return;
                }
                // The limit check uses ">=", comparing the list size with the limit. The message
                // text contains the literal "49", which is replaced with the real limit.
                if (imageFileList.size() >= ImportActivity.MAX_SELECTED_COUNT) {
                    String szTips = getResources().getString(R.string.tip4);
                    szTips = szTips.replace("49", "" + ImportActivity.MAX_SELECTED_COUNT);
                    Toast.makeText(NewCamera2Activity.this, szTips, Toast.LENGTH_SHORT).show();
                } else {
                    // Under the limit: hide the close icon, log the tap, capture, and mark the
                    // first-run guide as seen.
                    closeImageView.setVisibility(View.GONE);
                    if ("imageToText".equals(from)) {
                        FirebaseUtils.logEvent("CAMERA_2TEXT_CAMERA_TAP");
                    } else if ("qrcode".equals(from)) {

                    } else {
                        FirebaseUtils.logEvent("CAMERA_CAMERA_TAP", null);
                    }
                    takePhoto();

                    SpUtils.setIsNotFirstCameraGuider();
                    lot_animation.setVisibility(View.INVISIBLE);
                }
            }
        });

        //切换闪光灯
        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("qrcode".equals(from)) {
                    FirebaseUtils.logEvent("CAMERA_QRCODE_FLASH_TAP");
                } else {
                    FirebaseUtils.logEvent("CAMERA_FLASH_TAP");
                }
                switchFlash();
            }
        });

        //网格线
        gridImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("CAMERA_GRIDLINES_TAP");

                // Grid visibility is the toggle state, and the icon follows it.
                if (gridAllView.getVisibility() == View.GONE) {
                    gridAllView.setVisibility(View.VISIBLE);
                    gridImageView.setImageResource(R.mipmap.ic_grid_on);
                } else {
                    gridAllView.setVisibility(View.GONE);
                    gridImageView.setImageResource(R.mipmap.ic_grid_off);
                }
            }
        });

        //下一步
        photoAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double-sided ID needs both sides before moving on, except when replacing a page.
                if ("idCard_Double".equals(mszIdCardCaptureMode) && !"replace".equals(from) && imageFileList.size() < 2) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.please_capture_both));
                    return;
                }
                GlobalSetting.isAutoCrop = true;
                // Two bundles carry the same page count under num and num_2 for the paired
                // analytics events.
                Bundle param = new Bundle();
                param.putString("num", "" + imageFileList.size());
                Bundle param2 = new Bundle();
                param2.putString("num_2", "" + imageFileList.size());
                if ("addEdit".equals(from)) {
                    Intent intent = new Intent();
                    intent.putExtra("arrayImages", imageFileList);
                    NewCamera2Activity.this.setResult(RESULT_OK, intent);
                    NewCamera2Activity.this.finish();
                } else if ("imageToText".equals(from)) {
                    if (imageFileList.size() == 1) {
                        FirebaseUtils.logEvent("CAMERA_2TEXT_PHOTOSINGLE_TAP");
                    } else {
                        FirebaseUtils.logEvent("CAMERA_2TEXT_PHOTOBATCH_TAP");
                    }
                    navMultiplyPage();
                    return;
                } else if ("scanIdCard".equals(from)) {
                    navMultiplyPage();
                    return;
                } else if (imageFileList.size() == 1) {
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP", param);
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP_2", param2);
                    imageFileList.get(0).filterType = ViewEditFilterHelper.getFilterType();
                    imageFileList.get(0).szCurrentImagePath = imageFileList.get(0).imagePath;
                    imageFileList.get(0).imageTmpPath = imageFileList.get(0).imagePath;
                    Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
                } else {
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP", param);
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP_2", param2);
                    navMultiplyPage();
                }
            }
        });

        img_next.setOnClickListener(v -> {
            photoAllView.performClick();
        });

        //下一步
        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CutActivity with the list, the flow and the document, or shows a toast
                // when nothing has been captured.
                if (imageFileList.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(mCtx, CutActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imageFileList", imageFileList);
                    intent.putExtras(bundle);
                    intent.putExtra("from", from);
                    intent.putExtra("pdfFile", pdfFile);
                    NewCamera2Activity.this.startActivity(intent);
                    NewCamera2Activity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    Toast.makeText(mCtx, R.string.tip12, Toast.LENGTH_SHORT).show();
                }
            }
        });

        img_back.setOnClickListener(v -> {
            // After confirmation, discard clears the pages but keeps the camera open.
            ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String value) {
                    FirebaseUtils.logEvent("CAMERA_EXIT2_TAP");
                    clearCapture();
                }
            });

        });

        // A tab change resets every mode overlay, the ID mode and the stack, highlights the new
        // tab, then sets from for that position.
        vp_scroll.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ll_id_card_container.setVisibility(View.GONE);
                ll_rect_a4.setVisibility(View.GONE);
                ll_rect_passport.setVisibility(View.GONE);
                ll_batch_scann_container.setVisibility(View.INVISIBLE);
                mszIdCardCaptureMode = "";
                tv_double_page_tip.setVisibility(View.INVISIBLE);
                photoAllView.setVisibility(View.INVISIBLE);
                nextStepView.setVisibility(View.GONE);
                tv_tap_camera_tips.setVisibility(View.GONE);
                resetAllIndicator();

                LinearLayout linearLayout = (LinearLayout) rl_indicator_container.getChildAt(position);
                View arrow = linearLayout.getChildAt(0);
                TextView textView = null;
                if (linearLayout.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout linearLayoutChild = (LinearLayout) linearLayout.getChildAt(1);
                    textView = (TextView) linearLayoutChild.getChildAt(0);
                } else {
                    textView = (TextView) linearLayout.getChildAt(1);
                }
                arrow.setVisibility(View.VISIBLE);
                // The selected tab's text uses a fixed blue colour.
                textView.setTextColor(Color.parseColor("#297ee6"));
                viewfinder_view.setVisibility(View.INVISIBLE);

                // Position 0 is text, 1 is docs with its tap hint, and 2 is ID card starting in
                // double-sided mode. Position 3 opens the QR screen and returns before
                // mLastPosition and clearCapture, so the previous tab is kept for the return.
                if (position == 0) {
                    FirebaseUtils.logEvent("CAMERA_2TEXT_DISPLAY");
                    from = "imageToText";
                } else if (position == 1) {
                    FirebaseUtils.logEvent("CAMERA_DOCS_DISPLAY");
                    from = "doc";
                    tv_tap_camera_tips.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    FirebaseUtils.logEvent("CAMERA_IDCARD_DISPLAY");
                    ll_id_card_container.setVisibility(View.VISIBLE);
                    ll_double_side.performClick();
                    from = "scanIdCard";
                } else if (position == 3) {
                    QRCodeActivity.navThis(mCtx);
                    return;
                }
                mLastPosition = position;
                clearCapture();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Each sub-mode button first clears the captured pages, so shots from different sub-modes
        // never mix, then shows its guide frame and highlights its own first child.
        ll_single_side.setOnClickListener(v -> {
            FirebaseUtils.logEvent("CAMERA_IDCARD_SINGLE_TAP");
            clearCapture();
            mszIdCardCaptureMode = "idCard_Single";
            tv_double_page_tip.setVisibility(View.INVISIBLE);
            ll_rect_a4.setVisibility(View.VISIBLE);
            ll_rect_passport.setVisibility(View.GONE);
            ll_single_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
            ll_passport.getChildAt(0).setBackground(null);
            ll_double_side.getChildAt(0).setBackground(null);
        });
        ll_double_side.setOnClickListener(v -> {
            FirebaseUtils.logEvent("CAMERA_IDCARD_DOUBLE_TAP");
            clearCapture();
            mszIdCardCaptureMode = "idCard_Double";
            tv_double_page_tip.setVisibility(View.VISIBLE);
            ll_rect_a4.setVisibility(View.VISIBLE);
            ll_rect_passport.setVisibility(View.GONE);
            ll_double_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
            ll_passport.getChildAt(0).setBackground(null);
            ll_single_side.getChildAt(0).setBackground(null);
            tv_double_page_tip.setText(getResources().getString(R.string.front_page));
            // Double-sided mode restarts at the front side.
            nCameraCount = 1;
        });
        ll_passport.setOnClickListener(v -> {
            FirebaseUtils.logEvent("CAMERA_IDCARD_PASSPORT_TAP");
            clearCapture();
            mszIdCardCaptureMode = "idCard_Passport";
            tv_double_page_tip.setVisibility(View.INVISIBLE);
            ll_rect_a4.setVisibility(View.GONE);
            ll_rect_passport.setVisibility(View.VISIBLE);
            ll_single_side.getChildAt(0).setBackground(null);
            ll_double_side.getChildAt(0).setBackground(null);
            ll_passport.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
        });

        // The pager, title strip and tab clicks are set up 100 ms after initView. The adapter is
        // set first because the strip and the tabs read the page count and select pages.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterEmpty = new EmptyAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                vp_scroll.setAdapter(mAdapterEmpty);
                initIndicatorNav();
                initIndicator();
                ViewPagerHelper.bind(magic_indicator, vp_scroll);

                // The start tab follows the flow, and scanIdCard opens in single-sided mode; a
                // cameraMode of idCard_Double then switches to double-sided mode.
                if ("imageToText".equals(from)) {
                    vp_scroll.setCurrentItem(0);
                } else if ("doc".equals(from)) {
                    vp_scroll.setCurrentItem(1);
                } else if ("scanIdCard".equals(from)) {
                    vp_scroll.setCurrentItem(2);
                    ll_single_side.performClick();
                }

                if ("idCard_Double".equals(mszCameraMode)) {
                    vp_scroll.setCurrentItem(2);
                    ll_double_side.performClick();
                }
                // importPicture and smartScan hide the tab strip and the pager entirely.
                if ("importPicture".equals(from) || "smartScan".equals(from)) {
                    vp_scroll.setVisibility(View.GONE);
                    ((View) magic_indicator.getParent()).setVisibility(View.GONE);
                    magic_indicator.setVisibility(View.GONE);
                }
            }
        }, 100);
        // The guide frames are sized last, after all views are bound.
        initArea();
    }

    /**
     * Creates the focus overlay, clears any seeded pages for the ID flow, and takes the pdfFile
     * extra. It then attaches the camera preview and the overlay to preAllView and restores the
     * saved flash mode.
     */
    @Override
    protected void initData() {
        mOverCameraView = new OverCamera2View(this);
        Intent intent = getIntent();

        //判断是从哪个页面跳转过来的
        if (intent != null) {
            if ("scanIdCard".equals(from)) {
                imageFileList.clear();
                photoAllView.setVisibility(View.INVISIBLE);
                nextStepView.setVisibility(View.GONE);
            }
        }

        // The extra is removed after being read, so later reads of this intent find no document.
        PdfFile pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (pdfFile != null) {
            this.pdfFile = pdfFile;

            intent.removeExtra("pdfFile");
        }
        // The camera preview is attached first and the overlay added after it, so the overlay
        // draws on top.
        mCamera2Preview.initCamera2(preAllView);
        preAllView.addView(mOverCameraView);
        flashStatus = SpUtils.getCameraFlashMode();
        setFlashStatus();
    }

    /**
     * Each page is an empty fragment, since the pager only serves to swipe between modes. The page
     * count and titles come from mArrayPagers, and with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only
     * the visible page is resumed.
     */
    class EmptyAdapter extends FragmentPagerAdapter {
        public EmptyAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages it has not created yet.
            return new FragmentEmpty();
        }

        @Override
        public int getCount() {
            return mArrayPagers.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mArrayPagers[position];
        }
    }

    /**
     * 获取预览界面
     *
     * @return viewfinder_view
     */
    public ViewfinderView getViewfinderView() {
        return viewfinder_view;
    }

    /**
     * 获取handler
     */
    public Handler getHandler() {
        return null;
    }

    public void drawViewfinder() {
        viewfinder_view.drawViewfinder();
    }
}
