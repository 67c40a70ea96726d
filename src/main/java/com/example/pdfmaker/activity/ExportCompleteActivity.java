/*
 * Screen shown after a PDF export. It takes the page images and the PDF record from the launching
 * intent, shows a thumbnail, page count and name, and offers share, save, email, preview,
 * watermark, Word-conversion and external-reader actions. Actions that need the file call
 * handleImageAndCreatePdf, which watermarks the images and builds the PDF on a disk thread. They
 * then return to the main thread, wait 500 ms on mHandler, close the shared progress dialog and go
 * on to share, save, email or convert. onCreate calls initView before initData, which fills the
 * views and the path fields that these flows later read.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.activity.tools.PdfPreviewActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.callback.OnSavePdfCallback;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.DensityUtil;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ToastUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * State sits in instance fields filled by initData. The PDF and image flows read imageFileList,
 * pdfFile and the two path fields from background threads as well as from the main thread.
 */
public class ExportCompleteActivity extends BaseActivity {

    /**
     * Request code passed to the share sheet in showSharePanel; onActivityResult here only
     * delegates to super, so this class does nothing with the result.
     */
    private static final int SHARE_REQUEST_CODE = 260;
    @ViewInject(R.id.fl_back)
    private FrameLayout fl_back;
    @ViewInject(R.id.fl_edit_name)
    private FrameLayout fl_edit_name;
    @ViewInject(R.id.fl_share)
    private FrameLayout fl_share;
    /**
     * Circle guide animation around the share button; it plays only until fl_share records the
     * first share tap, which also hides this view.
     */
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;
    @ViewInject(R.id.ll_pdf_preview)
    private LinearLayout ll_pdf_preview;
    @ViewInject(R.id.ll_share_jpg)
    private LinearLayout ll_share_jpg;
    @ViewInject(R.id.ll_share_long_image)
    private LinearLayout ll_share_long_image;
    @ViewInject(R.id.ll_anti_theft)
    LinearLayout ll_anti_theft;
    @ViewInject(R.id.ll_email_to_self)
    LinearLayout ll_email_to_self;
    @ViewInject(R.id.ll_save_to_local)
    private LinearLayout ll_save_to_local;
    /**
     * Non-VIP badge; onResume toggles it together with ll_anti_theft_vip and ll_to_pdf_reader.
     */
    @ViewInject(R.id.ll_pdf_to_word_vip)
    View ll_pdf_to_word_vip;
    @ViewInject(R.id.ll_pdf_to_word)
    LinearLayout ll_pdf_to_word;
    @ViewInject(R.id.ll_pdf_set)
    LinearLayout ll_pdf_set;
    @ViewInject(R.id.ll_pdf_sign)
    LinearLayout ll_pdf_sign;
    @ViewInject(R.id.ll_to_pdf_reader)
    LinearLayout ll_to_pdf_reader;
    @ViewInject(R.id.iv_thumb)
    private RoundedImageView iv_thumb;
    @ViewInject(R.id.tv_page_num)
    private TextView tv_page_num;
    @ViewInject(R.id.tv_pdf_name)
    private TextView tv_pdf_name;
    /**
     * Success banner that slides down on entry and back up two seconds later, see
     * showExportCompleteSuccess and showMoveUp.
     */
    @ViewInject(R.id.rl_export_pdf_success)
    private RelativeLayout rl_export_pdf_success;
    /**
     * Rating banner. Its two answers open fl_comment_unsatisfactory_panel or
     * fl_comment_satisfaction_panel, and each of the three panels has its own close view below.
     */
    @ViewInject(R.id.fl_comment_panel)
    private FrameLayout fl_comment_panel;
    @ViewInject(R.id.ll_unsatisfactory)
    private LinearLayout ll_unsatisfactory;
    @ViewInject(R.id.ll_joyful_ok)
    private LinearLayout ll_joyful_ok;
    @ViewInject(R.id.fl_comment_unsatisfactory_panel)
    private FrameLayout fl_comment_unsatisfactory_panel;
    @ViewInject(R.id.fl_comment_satisfaction_panel)
    private FrameLayout fl_comment_satisfaction_panel;
    @ViewInject(R.id.tv_message_satisfaction)
    TextView tv_message_satisfaction;
    @ViewInject(R.id.tv_message_unsatisfactory)
    TextView tv_message_unsatisfactory;
    @ViewInject(R.id.v_delete)
    private View v_delete;
    @ViewInject(R.id.v_delete_unsatisfactory)
    private View v_delete_unsatisfactory;
    @ViewInject(R.id.v_delete_satisfaction)
    private View v_delete_satisfaction;
    @ViewInject(R.id.ll_anti_theft_vip)
    View ll_anti_theft_vip;
    /**
     * Export record from the intent. Its fileName names the PDF, the zip, the copied images and
     * the stitched image. The rename dialog's onOk rereads pdfFile.fileName, so the rename is
     * expected to land on this same object.
     */
    private PdfFile pdfFile;
    /**
     * Page images from the intent, with the first add-marker entry removed in initData; every
     * share, email and PDF flow reads this list.
     */
    private ArrayList<ImageFile> imageFileList;
    /**
     * Both output directories are set in initData and passed unchanged to PdfUtils.createPdf.
     */
    private String mszSharePdfPath = "";
    private String mszPdfPath = "";
    /**
     * Progress dialog shared by all flows. Most flows replace it with a new instance before
     * showing it, while shareToSingleImage reuses an existing one. The delayed callbacks close
     * whichever instance the field holds when they run.
     */
    protected ProgressDlg mProgressDlg;

    /**
     * Main-looper handler for the delayed steps: the banner move-up and the 500 ms waits before
     * closing the dialog. onDestroy clears its queue.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 判断SD卡的权限
     */
    private void checkPermission(final String szPdfPath) {
        // savePdf runs only from the permission-granted callback, so the copy to documents never
        // starts without storage permission.
        onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                savePdf(szPdfPath);
            }
        });
    }

    /**
     * Copies the finished PDF through PdfUtils.savePdfToDocuments. Both outcomes post their toast
     * through the UI thread, so they work whatever thread the callback arrives on.
     */
    private void savePdf(String szPdfPath) {
        PdfUtils.savePdfToDocuments(szPdfPath, new OnSavePdfCallback() {
            @Override
            public void saveSuccess(String filepath, Uri pdfURI) {
                DispatcherTask.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success toast appends the saved file path to the localized message.
                        ToastUtils.showToast(mCtx.getResources().getString(R.string.gallery_success) + filepath);
                    }
                });

            }

            @Override
            public void saveFail() {
                DispatcherTask.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(R.string.save_file_fail);
                    }
                });
            }
        });
    }

    /**
     * Wires the rating banner. Each tap logs its analytics event first, then either opens a
     * follow-up panel or slides one panel away.
     */
    private void setCommentOnClickListeners() {
        ll_unsatisfactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("RATEBANNER_NOTGOOD_TAP");

                // Made visible before the slide-in so in_from_bottom has something to draw;
                // showCommentUnsatisfactoryPanel hides the main banner when that slide ends.
                fl_comment_unsatisfactory_panel.setVisibility(View.VISIBLE);
                showCommentUnsatisfactoryPanel();
            }
        });
        ll_joyful_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("RATEBANNER_GOOD_TAP");

                fl_comment_satisfaction_panel.setVisibility(View.VISIBLE);
                // Same order for the satisfied answer; the end of this slide also leads to
                // showRateUs.
                showCommentSatisfactionPanel();
            }
        });
        v_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("RATEBANNER_EXIT_TAP");

                closeCommentPanel();
            }
        });
        v_delete_unsatisfactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("RATEBANNER_NO_EXIT_TAP");

                closeCommentUnsatisfactoryPanel();
            }
        });
        v_delete_satisfaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("RATEBANNER_YES_EXIT_TAP");

                closeSatisfactionPanel();
            }
        });

    }

    /**
     * Slides the rating banner out with out_from_top and sets it GONE only when the animation
     * ends, so it stays visible during the exit. clearAnimation first detaches any earlier
     * animation before the new one is attached.
     */
    private void closeCommentPanel() {
        fl_comment_panel.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(ExportCompleteActivity.this, R.anim.out_from_top);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_panel.setAnimation(animation);
        animation.start();

    }

    /**
     * Same exit sequence as closeCommentPanel, applied to the unsatisfied follow-up panel.
     */
    private void closeCommentUnsatisfactoryPanel() {
        fl_comment_unsatisfactory_panel.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(ExportCompleteActivity.this, R.anim.out_from_top);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_unsatisfactory_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_unsatisfactory_panel.setAnimation(animation);
        animation.start();

    }

    /**
     * Same exit sequence as closeCommentPanel, applied to the satisfied follow-up panel.
     */
    private void closeSatisfactionPanel() {
        fl_comment_satisfaction_panel.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(ExportCompleteActivity.this, R.anim.out_from_top);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_satisfaction_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_satisfaction_panel.setAnimation(animation);
        animation.start();

    }

    /**
     * Slides the success banner from 160dp above its place down into place in 500 ms; fillAfter
     * keeps it at the end position. For example, if dp2px returns 480 px, the banner starts 480 px
     * higher and ends at offset 0. Two seconds after the slide ends, showMoveUp sends it back.
     */
    private void showExportCompleteSuccess() {

        int nHeight = DensityUtil.dp2px(ExportCompleteActivity.this, 160);
        Animation alphaAnimation = new TranslateAnimation(0.0f, 0.0f,
                -nHeight, 0);// 从X轴的x1移动到x2；从Y轴的y1移动到y2
        alphaAnimation.setDuration(500);// 设置动画时长
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted on mHandler so onDestroy can drop the pending move-up if the screen
                // closes within the two seconds.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rl_export_pdf_success.clearAnimation();
                        showMoveUp();
                    }
                }, 2000);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_export_pdf_success.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    /**
     * Reverse of the entry slide. It moves the banner from its place up by the same 160dp in 300
     * ms, then marks it GONE so it no longer takes layout space or touches.
     */
    private void showMoveUp() {

        int nHeight = DensityUtil.dp2px(ExportCompleteActivity.this, 160);
        Animation alphaAnimation = new TranslateAnimation(0.0f, 0.0f, 0,
                -nHeight);// 从X轴的x1移动到x2；从Y轴的y1移动到y2
        alphaAnimation.setDuration(300);// 设置动画时长
        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rl_export_pdf_success.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_export_pdf_success.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_complete);

        // initView attaches the click listeners and the guide animation. initData then loads the
        // intent extras and calls finish when the image list is absent.
        initView();

        initData();

        FirebaseUtils.logEvent("FINISH_DISPLAY");

        showExportCompleteSuccess();
        // Records that this screen has been reached; it is written on every opening.
        SpUtils.setEnterIntoExportComplete(true);

        // Rate-prompt check half a second after opening. When the user has not given five stars
        // and the stored share count is 0, 4, 9 or 19, ViewUtils.showRateUs is called with 4. For
        // example, a count of 3 shows nothing and a count of 4 shows the prompt. saveShareCount
        // runs after the check on every visit, whatever the check decided.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int nCount = SpUtils.getShareCount();
                if (!SpUtils.getFiveStar()) {
                    if (nCount == 0 || nCount == 4 || nCount == 9 || nCount == 19) {

                        ViewUtils.showRateUs(mCtx, 4);
                    }
                }
                SpUtils.saveShareCount();
            }
        }, 500);

    }

    @Override
    protected void initData() {

        // Both extras are put by start under these same keys; an absent image list ends the screen
        // before any view is filled.
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        imageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        if (imageFileList == null) {
            finish();
            return;
        }

        // Only the first entry flagged by isAddMark is removed, because of the break, which also
        // stops the loop right after the removal shifts the indexes. Example: flags [false, true,
        // true] leave two entries, [false, true].
        for (int i = 0; i < imageFileList.size(); i++) {
            if (imageFileList.get(i).isAddMark()) {
                imageFileList.remove(i);
                break;
            }
        }

        // Page count and thumbnail reflect the list after that removal. An empty list leaves the
        // count text and thumbnail as the layout set them.
        int nSize = imageFileList.size();
        if (nSize > 0) {
            tv_page_num.setText(String.valueOf(nSize));

            ImageFile imageFile = imageFileList.get(0);
            File file = new File(imageFile.getViewImagePath());
            if (file.exists()) {
                // Memory and disk caching are both off, so the thumbnail is decoded from the
                // file's current contents rather than from an earlier cached image of the same
                // path.
                Glide.with(this).load(file).centerCrop()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_thumb);
            }
        }

        tv_pdf_name.setText(pdfFile.fileName);

        // Directory for the shared PDF copy and the regular PDF directory, both handed to
        // handleImageAndCreatePdf's createPdf call.
        mszSharePdfPath = PathUtils.getPdfSharedPath();

        mszPdfPath = PathUtils.getPdfPath();
    }

    @Override
    protected void initView() {
        super.initView();

        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_HOME_TAP");

                // Finishes the activities above the main tab screen; the false argument keeps that
                // screen itself open.
                ActivityUtils.finishToActivity(NewTabMainActivity.class, false);
            }
        });

        fl_edit_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("FINISH_FILENAME_TAP");

                FileService fileService = new FileService();
                // The rename dialog works on the same pdfFile; onOk rereads fileName, so later
                // exports and shares use the new name.
                fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                    @Override
                    public void onOk() {
                        tv_pdf_name.setText(pdfFile.fileName);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });

        // First share tap clears the guide flag and hides the ring. The handler then builds the
        // PDF and opens the system share panel with it.
        fl_share.setOnClickListener(view -> {

            SpUtils.setIsNotFirstFinishShareGuider();
            lot_animation.setVisibility(View.INVISIBLE);

            FirebaseUtils.logEvent("FINISH_SHARE_TAP");

            // Create PDF
            mProgressDlg = new ProgressDlg(mCtx);
            mProgressDlg.showDialog();
            handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                @Override
                public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                    // createPdf runs on the disk thread, so this hops to the main thread before
                    // touching the dialog. The extra 500 ms wait goes through mHandler so
                    // onDestroy can cancel it.
                    DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // bCloseProgress echoes the flag given to
                                    // handleImageAndCreatePdf, which is true here. The null check
                                    // covers a dialog field that was never set.
                                    if (bCloseProgress) {
                                        if (mProgressDlg != null) {
                                            mProgressDlg.closeProgressDlg();
                                        }
                                    }

                                    showSharePanel(szPdfPath);
                                }
                            }, 500);
                        }
                    });
                }

                @Override
                public void onProgress(int value) {

                }
            });

        });

        iv_thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_IMAGE_TAP");

                // The thumbnail and the preview row open the same preview screen with the same
                // mode string and data.
                PdfPreviewActivity.start(mCtx, "pdfToLongImage", pdfFile, imageFileList);
            }
        });

        ll_pdf_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_PDFPREVIEW_TAP");

                PdfPreviewActivity.start(mCtx, "pdfToLongImage", pdfFile, imageFileList);

            }
        });

        ll_share_jpg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_SHAREJPG_TAP");

                // Collects the original image paths, leaving out add-marker entries.
                ArrayList<String> arrayPaths = new ArrayList<>();
                for (ImageFile file : imageFileList) {
                    if(file.isAddMark()){
                        continue;
                    }
                    arrayPaths.add(file.imagePath);
                }

                // The choice uses imageFileList.size(). More than nine entries go out as one zip,
                // for example 12 pages give a single archive. Up to nine are copied under the PDF
                // name and shared as separate images.
                if (imageFileList.size() > 9) {
                    zipFile(arrayPaths);
                } else {
                    copyAndShareFile(arrayPaths);
                }
            }
        });

        ll_share_long_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_SHARELONGIMAGE_TAP");

                PdfLongImageViewerActivity.navThis(mCtx, "pdfToLongImage", pdfFile, imageFileList);
            }
        });

        // Save-to-local builds the PDF, then asks for storage permission and copies it to the
        // documents folder.
        ll_save_to_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseUtils.logEvent("FINISH_SAVE2LOCAL_TAP");

                mProgressDlg = new ProgressDlg(mCtx);
                mProgressDlg.showDialog();
                handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                    @Override
                    public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                        DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bCloseProgress) {
                                            if (mProgressDlg != null) {
                                                mProgressDlg.closeProgressDlg();
                                            }
                                        }
                                        XLog.i("szPdfPath = " + szPdfPath);
                                        // The permission request starts only after the progress
                                        // dialog has been closed.
                                        checkPermission(szPdfPath);
                                    }
                                }, 500);
                            }
                        });
                    }

                    @Override
                    public void onProgress(int value) {

                    }
                });


            }
        });

        ll_pdf_set.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FINISH_PDFSET_TAP");
            PdfSettingActivity.navThis(mCtx, pdfFile);
        });

        // With a stored address, the type chooser is prefilled with it; otherwise a dialog asks
        // for the address. Both hand their result string to dialogEmailCallback, which expects
        // type&address.
        ll_email_to_self.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FINISH_EMAIL2MYSELF_TAP");
            String szMail = SpUtils.getAppUserEMail();
            if (!Utility.isNullOrEmpty(szMail)) {
                ViewUtils.showChooseEmailType(mCtx, szMail, "", imageFileList, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String szResult) {
                        dialogEmailCallback(szResult);
                    }
                });
            } else {
                ViewUtils.showEmailToSelf(mCtx, "", imageFileList, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String szResult) {
                        dialogEmailCallback(szResult);
                    }
                });
            }
        });

        ll_anti_theft.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FINISH_WATERMARK_TAP");
            AntiWatermarkActivity.navThis(mCtx, "pdfAntiWatermark", pdfFile, imageFileList, false);
        });

        ll_pdf_sign.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FINISH_SIGN_TAP");
        });

        // VIP users get the PDF built and converted to docx through navOnPdf, with the string
        // "toShare" passed in the address slot. Other users are sent to the VIP screen with a
        // source tag.
        ll_pdf_to_word.setOnClickListener(view -> {
            if (GlobalSetting.isVip) {
                navOnPdf("toShare", true);
            } else {
                VipActivity.navThis(mCtx, "share as word");
            }
        });

        // Opens the PDF in an external reader app identified by its package name when that app is
        // installed; otherwise opens its store listing.
        ll_to_pdf_reader.setOnClickListener(view -> {

            FirebaseUtils.logEvent("FINISH_PDFREADER_TAP");

            if (AppUtils.isAppInstalled("pdfreader.pdfviewer.officetool.pdfeditor")) {

                // Create PDF
                mProgressDlg = new ProgressDlg(mCtx);
                mProgressDlg.showDialog();
                handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                    @Override
                    public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                        DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bCloseProgress) {
                                            if (mProgressDlg != null) {
                                                mProgressDlg.closeProgressDlg();
                                            }
                                        }

                                        // Explicit VIEW intent to a named activity in that
                                        // package. Any exception, such as a null launch intent or
                                        // an unknown class, ends in an error toast instead of a
                                        // crash.
                                        try {
                                            String szAction = "android.intent.action.VIEW";
                                            String szClass = "com.github.barteksc.sample.PDFViewActivity";
                                            String szPackage = "pdfreader.pdfviewer.officetool.pdfeditor";
                                            Intent intent = getPackageManager().getLaunchIntentForPackage(szPackage);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setAction(szAction);
                                            intent.setClassName(szPackage, szClass);
                                            Uri apkUri;
                                            // From Android 7.0, file URIs passed to other apps
                                            // throw, so the file is shared through this app's
                                            // FileProvider with authority packageName +
                                            // ".provider". The read-permission flag set above lets
                                            // the reader open it.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                apkUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPdfPath));
                                            } else {
                                                apkUri = Uri.fromFile(new File(szPdfPath));
                                            }
                                            intent.setDataAndType(apkUri, "application/pdf");
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            Utility.toastMakeError(mCtx, getResources().getString(R.string.opera_fail));
                                        }
                                    }
                                }, 500);
                            }
                        });
                    }

                    @Override
                    public void onProgress(int value) {

                    }
                });


            } else {
                // Store listing address with a URL-encoded referrer query appended.
                String szUrl = "https://play.google.com/store/apps/details" +
                        "?id=pdfreader.pdfviewer.officetool.pdfeditor" +
                        "&referrer=" +
                        "utm_source%3Das2pdfreader" +
                        "%26utm_medium%3Das2pdfreader" +
                        "%26utm_term%3Das2pdfreader" +
                        "%26utm_content%3Das2pdfreader" +
                        "%26utm_campaign%3Das2pdfreader";
                ViewUtils.openMarket(mCtx, szUrl);
            }
        });

        // The guide ring plays only until fl_share records the first share.
        if (SpUtils.getIsFirstFinishShareGuider()) {
            lot_animation.setAnimation("lottie/guider_circle.json");
            lot_animation.playAnimation();
        }

    }

    /**
     * Parses the dialog result "type&address" by splitting at "&". Anything other than exactly two
     * parts is ignored. An empty result splits to one part, "image&" drops its trailing empty part
     * and also yields one, and an address containing "&" gives three. image emails the pages, pdf
     * builds and emails the PDF, toWord converts for VIP users or opens the VIP screen, and
     * longImage emails one stitched image. Unknown types do nothing.
     */
    final void dialogEmailCallback(String szResult) {
        String[] szArray = szResult.split("&");
        if (szArray.length != 2) {
            return;
        }
        String szType = szArray[0];
        String szEmail = szArray[1];
        switch (szType) {
            case "image":
                showEmail(szEmail, "", pdfFile.fileName, imageFileList);
                break;
            case "pdf":
                navOnPdf(szEmail, false);
                break;
            case "toWord":
                if (GlobalSetting.isVip) {
                    navOnPdf(szEmail, true);
                } else {
                    VipActivity.navThis(mCtx, "word_mail_to_self");
                }
                break;
            case "longImage":
                shareToSingleImage(szEmail);
                break;
        }
    }

    /**
     * Returns a new bitmap 50dp taller than the input. It has a white background, the input at the
     * top, the watermark background resource drawn from y = input height, and the localized
     * watermark text centered over it. Any part of the resource taller than the 50dp strip falls
     * outside the canvas and is cut off.
     */
    private Bitmap combineWatermark(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap SaveBit = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + Utility.dip2px(mCtx, 50), Bitmap.Config.ARGB_8888);
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_watermark_background);

        Canvas canvas = new Canvas(SaveBit);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawBitmap(watermarkBitmap, 0, bitmap.getHeight(), paint);

        TextPaint tp = new TextPaint();
        tp.setStyle(Paint.Style.FILL);
        tp.setColor(getResources().getColor(R.color.color_main));
        tp.setTextSize(32);
        tp.setAntiAlias(true);
        String szWatermark = getResources().getString(R.string.scanned_by_altascanner);
        // x = (width - textWidth) * 0.5 centers the text on the input width; a 1080 px image with
        // 400 px of text puts it at x = 340. The baseline sits 60% down the resource below the
        // image: a 100 px resource under a 2000 px image gives y = 2060. Text size is a fixed 32
        // px.
        int nTextWidth = (int)  Layout.getDesiredWidth(szWatermark, tp);
        float nX = (bitmap.getWidth() - nTextWidth) * 0.5f;
        int nY = (int) (bitmap.getHeight() + watermarkBitmap.getHeight() * 0.6f);
        canvas.drawText(szWatermark, nX, nY, tp);

        canvas.save();
        canvas.restore();
        return SaveBit;
    }

    /**
     * Stitches all pages into one tall image, watermarks it for non-VIP users, saves it and emails
     * it. An empty list only shows the tip6 error toast.
     */
    private void shareToSingleImage(String szEmail) {
        if (imageFileList.size() == 0) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.tip6));
        } else {
            // Reuses an existing dialog instance here, unlike the other flows, which create a new
            // one each time.
            if (mProgressDlg == null) {
                mProgressDlg = new ProgressDlg(mCtx);
            }
            mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... params) {

                    ArrayList<Bitmap> bitmapList = new ArrayList<>();
                    for (ImageFile file : imageFileList) {
                        // Pages whose getBitmap returns null are skipped, so one unreadable page
                        // does not stop the whole image.
                        Bitmap bitmap = file.getBitmap();
                        if(bitmap == null) {
                            continue;
                        }
                        bitmapList.add(bitmap);
                    }

                    // Pages are stacked with a 6dp gap. A null result makes onMainExecute show
                    // save_err instead of emailing.
                    Bitmap resultBitmap = BitmapUtils.combineBitmaps(1, bitmapList, Utility.dip2px(mCtx, 6));
                    if (resultBitmap == null) {
                        return null;
                    }

                    if(!GlobalSetting.isVip) {
                        resultBitmap = combineWatermark(resultBitmap);
                    }

                    // Saved as a quality-100 JPEG named after the PDF in the watermark temp
                    // folder, so repeated runs for the same name write to the same path.
                    String szPath = PathUtils.getImageWatermarkTempPath() + File.separator + pdfFile.fileName +".jpg";
                    BitmapUtils.saveBitmap(resultBitmap, szPath, 100);

                    return szPath;
                }

                @Override
                public void onMainExecute(Object arg) {
                    if (arg == null) {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                    } else {
                        showEmail(szEmail, Utility.getSafeString(arg), pdfFile.fileName, null);
                    }
                }
            });
        }
    }

    /**
     * On the disk I/O thread, copies each image into the crop-image folder under the PDF's name,
     * then builds content URIs and opens the share sheet from the UI thread.
     */
    private void copyAndShareFile(final ArrayList<String> arrayPaths) {
        DispatcherTask.runOnDiskIO(new Runnable() {
            @Override
            public void run() {

                final ArrayList<String> arrayNewPaths = new ArrayList<>();
                for (int i = 0; i < arrayPaths.size(); i++) {
                    String path = arrayPaths.get(i);
                    String szFileName = pdfFile.fileName;
                    // The first copy keeps the plain name and later ones get "(i)". For a PDF
                    // named Scan with jpg, jpg and png sources, the copies are Scan.jpg,
                    // Scan(1).jpg and Scan(2).png.
                    if (i > 0) {
                        szFileName = szFileName + "(" + i + ")";
                    }

                    String szPath = PathUtils.getCropImagePath() + File.separator + szFileName + "." + FileUtils.getFileExtension(path);
                    FileUtils.copy(path, szPath);
                    arrayNewPaths.add(szPath);
                }

                final ArrayList<Uri> arrayUris = new ArrayList<>();
                for (String szPath : arrayNewPaths) {
                    // FileProvider URIs let receiving apps read the copies; the authority must be
                    // this packageName + ".provider", the same authority used in the other share
                    // flows.
                    Uri bmpUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPath));
                    arrayUris.add(bmpUri);
                }

                DispatcherTask.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showShareImage(arrayUris);
                    }
                });
            }
        });


    }


    /**
     * Builds the PDF, then either converts it to docx with showConvertProgress or emails it with
     * showEmail; szEmail and the current fileName go to either call.
     */
    private void navOnPdf(String szEmail, boolean bWord) {
        // Create PDF
        mProgressDlg = new ProgressDlg(mCtx);
        mProgressDlg.showDialog();

        handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bCloseProgress) {
                                    if (mProgressDlg != null) {
                                        mProgressDlg.closeProgressDlg();
                                    }
                                }
                                // bWord picks conversion over plain email; the dialog is already
                                // closed at this point, so both paths start with no progress
                                // dialog from this flow.
                                if(bWord) {
                                    showConvertProgress(szPdfPath, "docx", szEmail, pdfFile.fileName);
                                } else {
                                    showEmail(szEmail, szPdfPath, pdfFile.fileName, null);
                                }
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onProgress(int value) {


            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable on mHandler, including the banner move-up, the delayed
        // dialog closes and their follow-up steps, so none runs after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * System back logs its event with a pageName of "finish", then returns to the main tab screen
     * the same way the home button does.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "finish");
        FirebaseUtils.logEvent("DEVICE_BACK_FINISH_TAP", bundle);

        ActivityUtils.finishToActivity(NewTabMainActivity.class, false);
    }

    private void showShareImage(ArrayList<Uri> arrayUris) {

        Share2.Builder shareContent = new Share2.Builder(this)
                .setContentType("image/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUris(arrayUris);
        shareContent.build().shareBySystem();
    }


    /**
     * Slides the satisfied panel in from the bottom. When the slide ends it hides the main banner
     * and runs showRateUs.
     */
    private void showCommentSatisfactionPanel() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);

                showRateUs();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_satisfaction_panel.setAnimation(animation);
        animation.start();
    }

    /**
     * Same entry slide for the unsatisfied panel; its end only hides the main banner and shows no
     * prompt.
     */
    private void showCommentUnsatisfactoryPanel() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_unsatisfactory_panel.setAnimation(animation);
        animation.start();
    }

    /**
     * After a positive answer, the prompt (argument 2) shows only when the share count is 0.
     * saveShareCount is called either way, on the same counter that onCreate's delayed check
     * reads.
     */
    private void showRateUs() {
        final int nCount = SpUtils.getShareCount();
        if (nCount == 0) {

            FirebaseUtils.logEvent("POPUP_RATEFROMGOOD_DISPLAY");

            ViewUtils.showRateUs(mCtx, 2);
        }
        SpUtils.saveShareCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on every resume, so returning from the VIP screen after a status change
        // updates the badges and the external-reader entry without recreating the screen.
        if (GlobalSetting.isVip) {
            ll_anti_theft_vip.setVisibility(View.INVISIBLE);
            ll_pdf_to_word_vip.setVisibility(View.INVISIBLE);
            ll_to_pdf_reader.setVisibility(View.INVISIBLE);
        } else {
            ll_anti_theft_vip.setVisibility(View.VISIBLE);
            ll_pdf_to_word_vip.setVisibility(View.VISIBLE);
            ll_to_pdf_reader.setVisibility(View.VISIBLE);
        }
    }

    final void showSharePanel(String szPath) {
        Uri bmpUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPath));
        Share2.Builder shareContent = new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(bmpUri)
                .setOnActivityResult(SHARE_REQUEST_CODE);
        shareContent.build().shareBySystem();
    }

    /**
     * Launcher. The extras use the keys initData reads; the list is cast to Serializable, and
     * initData casts it back to ArrayList, so callers must pass a list type that survives both
     * casts.
     */
    public static void start(Context ctx, List<ImageFile> arrayImages, PdfFile pdfFile) {
        Intent intent = new Intent(ctx, ExportCompleteActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", (Serializable) arrayImages);
        bundle.putSerializable("pdfFile", pdfFile);
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    /**
     * On the disk I/O thread, watermarks each real page with a running index that skips "add"
     * placeholder entries; for example, entries [img, add, img] get indexes 0 and 1. It then hands
     * the full list, both output directories and the callback to PdfUtils.createPdf, which reports
     * the finished path.
     */
    private void handleImageAndCreatePdf(final boolean isShared, boolean bCloseProgress, OnCreatePdfCallback onCreatePdfCallback) {
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                int nIndex = 0;
                for(ImageFile file : imageFileList) {
                    // skip the "add page" placeholder entry
                    if("add".equals(file.imagePath)) {
                        continue;
                    }
                    WatermarkUtils.createWatermarkImage(file, isShared, nIndex);
                    nIndex++;
                }
                PdfUtils.createPdf(imageFileList, mszSharePdfPath, mszPdfPath, pdfFile.fileName, pdfFile.fileName, pdfFile.password, isShared, bCloseProgress, pdfFile, onCreatePdfCallback);
            }
        });
    }

    /**
     * Zips the selected image paths into the zip folder under the PDF's name in the dialog's
     * background step, then shares the archive or shows an error.
     */
    private void zipFile(final ArrayList<String> arrayPaths) {

        mProgressDlg = new ProgressDlg(mCtx);
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

            @Override
            public Object doInBackground(String... params) {

                // The zip is named after the PDF. Null is returned when zipFiles throws.
                String szPath = PathUtils.getZipPath() + File.separator + pdfFile.fileName + ".zip";
                try {
                    ZipUtils.zipFiles(arrayPaths, szPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return szPath;
            }

            @Override
            public void onMainExecute(Object arg) {

                // Same 500 ms wait on mHandler as the PDF flows, so onDestroy can cancel it. It
                // closes the dialog before showing the share sheet or the save_err toast.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mProgressDlg) {
                            mProgressDlg.closeProgressDlg();
                        }

                        if (arg == null) {
                            Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                        } else {
                            showShared(Utility.getSafeString(arg));
                        }
                    }
                }, 500);

            }
        });
    }
}
