/*
 * Base activity that the app's screens extend: it runs a fixed creation sequence, tracks whether
 * the screen is in the foreground, and provides shared title bar, sharing, permission, conversion
 * and loading-dialog helpers. Subclasses supply onBaseCreate, initControl and initData, which
 * onCreate calls in that order once the shared fields exist. Images are turned into PDFs in two
 * stages: handleImageAndCreatePdf prepares each image on a pool thread through
 * createWatermarkImage, then hands the resulting paths to createPdf, which builds the file
 * asynchronously and reports back through a callback. Conversions and permission requests finish
 * in callbacks that check which request or file they belong to before touching the UI.
 */
package com.example.pdfmaker.base;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.BaseActivity;
import com.example.pdfmaker.activity.MoveCopyActivity;
import com.example.pdfmaker.activity.SecurityActivity;
import com.example.pdfmaker.activity.SubFolderActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignatureActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.activity.tag.SetTagActivity;
import com.example.pdfmaker.activity.tag.TagActivity;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogConvertProgress;
import com.example.pdfmaker.view.PopupWhyNeedPermission;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.viewmodel.ConvertViewModel;
import com.example.pdfmaker.viewmodel.DataViewModel;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

/**
 * Abstract so every screen must provide the three init hooks; classes annotated with BindEventBus
 * are registered with the default EventBus on create and unregistered on destroy.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
    /**
     * Set to this activity in onCreate before any subclass hook runs, so helpers and anonymous
     * callbacks can use it as both Context and Activity.
     */
    public Context mCtx;
    /**
     * Holds the shared ConvertViewModel instance, fetched on the worker thread each time a
     * conversion starts.
     */
    ConvertViewModel mConvertModel;
    /**
     * Replaced by each showConvertProgress call; the success and failure handlers dismiss
     * whichever dialog this field holds when they run.
     */
    DialogConvertProgress mDialogConvertProgress;
    /**
     * Created lazily by initCaptureEngine and reused for every later edge detection on this
     * activity.
     */
    CaptureEngine mCaptureEngine;

    /**
     * Called from onCreate after onBaseCreate, once mCtx, mProgressDlg and mIntent are set, to
     * look up and configure views.
     */
    public abstract void initControl();

    /**
     * Called from onCreate right after initControl, so views are ready before data is loaded into
     * them.
     */
    public abstract void initData();

    /**
     * First subclass hook in onCreate, run after super.onCreate and the shared field setup but
     * before initControl.
     */
    public abstract void onBaseCreate();

    // 是否是当前显示的 activity
    protected boolean isOnShow = false;

    /**
     * Clearing the flag here makes isOnShow true only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnShow = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnShow = true;
    }

    /**
     * The unregister uses the same annotation check as the register in onCreate, so the two calls
     * stay paired.
     */
    @Override
    protected void onDestroy() {
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Hook run before view injection and super.onCreate; subclasses override it for work that must
     * come before the view exists.
     */
    public void onCreateBefore() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale is applied before the content view is injected, so inflated strings use the
        // chosen language.
        LocaleUtils.setCurrentLocale(this);

        // SubFolderActivity opens without the push-left animation; every other screen slides in.
        if (!(this instanceof SubFolderActivity)) {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        onCreateBefore();
        // xUtils view injection runs before super.onCreate, so views and click bindings are in
        // place when the subclass hooks run.
        x.view().inject(this);
        super.onCreate(savedInstanceState);

        // The shared fields are set before the subclass hooks, because those hooks and the helpers
        // below rely on mCtx, mProgressDlg and mIntent.
        mCtx = this;
        mProgressDlg = new ProgressDlg(this);
        mIntent = getIntent();
        onBaseCreate();
        initControl();
        initData();
        // Registration comes after initData, so events arrive only once the screen has loaded its
        // data.
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Progress dialog created in onCreate; createPdf and showCreatePdfFailed close it, and
     * handleImageAndCreatePdf shows it.
     */
    protected ProgressDlg mProgressDlg;

    /**
     * Logging runs after the default back handling, which may already have started finishing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.logDeviceBack();
    }

    /**
     * 记录设备返回事件
     */
    protected void logDeviceBack() {
        // The page name comes from the runtime class, checked in this order; a screen not listed
        // leaves it empty and no event is logged. DoodleActivity gives "smudge" for type 1,
        // "annotate" for type 2, and nothing for any other type.
        String pageName = "";
        if (this instanceof EditShareActivity) {
            pageName = "editShare";
        } else if (this instanceof SignaturePreviewActivity) {
            pageName = "sign";
        } else if (this instanceof SignatureActivity) {
            pageName = "handWrittenSign";
        } else if (this instanceof DoodleActivity) {
            int type = ((DoodleActivity) this).getDoodleTypeDoodle();
            if (type == 1) {
                pageName = "smudge";
            } else if (type == 2) {
                pageName = "annotate";
            }
        } else if (this instanceof OCRActivity) {
            pageName = "OCR";
        } else if (this instanceof VipActivity) {
            pageName = "VIP";
        } else if (this instanceof TagActivity) {
            pageName = "Tag";
        } else if (this instanceof SetTagActivity) {
            pageName = "SetTag";
        } else if (this instanceof SecurityActivity) {
            pageName = "Security";
        } else if (this instanceof MoveCopyActivity) {
            pageName = "moveCopy";
        }
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        // The bundle is always built, but the analytics event is sent only when a page name was
        // found.
        if (!Utility.isNullOrEmpty(pageName)) {
            FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
        }
    }

    /**
     * 记录设备返回事件
     *
     * @param pageName
     */
    protected void logDeviceBack(String pageName) {
        // Unlike the no-argument version, this overload logs the event even when pageName is empty
        // or null.
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
    }

    // 获取标题
    protected String getStatusTitle() {
        // Reads the shared title bar text; returns an empty string when the layout has no
        // txv_common_title view.
        TextView txvTitle = (TextView) this.findViewById(R.id.txv_common_title);

        if (txvTitle != null) {
            return txvTitle.getText().toString();
        }
        return "";
    }

    /**
     * Sets both the title bar text and the activity title, but only when the layout has the title
     * view; otherwise nothing changes.
     */
    protected void setStatusTitle(String szTitle) {
        TextView txvTitle = (TextView) this.findViewById(R.id.txv_common_title);

        if (txvTitle != null) {
            txvTitle.setText(szTitle);
            this.setTitle(szTitle);
        }
    }

    protected void setStatusTitle(int szTitleId) {
        setStatusTitle(this.getResources().getString(szTitleId));
    }

    /**
     * Requires the layout to contain img_common_right, because the view is used without a null
     * check; it is made visible before the image is set.
     */
    protected void setRightImg(int rsid) {
        ImageView imgView = (ImageView) this.findViewById(R.id.img_common_right);
        imgView.setVisibility(View.VISIBLE);
        imgView.setImageDrawable(getResources().getDrawable(rsid));
    }

    /**
     * Requires btn_common_right in the layout; it shows the button with the given text and click
     * listener.
     */
    protected void setRightBtnText(String szText, View.OnClickListener listener) {
        Button btn = (Button) this.findViewById(R.id.btn_common_right);
        btn.setVisibility(View.VISIBLE);
        btn.setText(szText);
        btn.setOnClickListener(listener);
    }

    /**
     * Same as the simpler setRightImg, but also applies equal padding on all four sides in pixels
     * and attaches the click listener.
     */
    protected void setRightImg(int rsid, final int padding, View.OnClickListener listener) {
        final ImageView imgView = (ImageView) this.findViewById(R.id.img_common_right);
        imgView.setPadding(padding, padding, padding, padding);
        imgView.setVisibility(View.VISIBLE);
        imgView.setImageDrawable(getResources().getDrawable(rsid));
        imgView.setOnClickListener(listener);
    }

    /**
     * Meant for an android:onClick binding in XML: it finishes the activity without going through
     * onBackPressed, so no back event is logged.
     */
    public void onBackClick(View view) {
        this.finish();
    }

    protected Intent mIntent;

    /**
     * 震动
     */
    public void playVibrator() {
        // The pattern waits 100 ms and then vibrates for 400 ms; a repeat index of -1 plays it
        // once.
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {100, 400};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * 设置按钮的图标大小
     *
     * @param drawable
     */
    protected void setDrawableBounds(Drawable drawable) {
        // Gives the drawable its intrinsic minimum size as bounds, which compound drawables on a
        // TextView need before they are drawn.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }

    /**
     * Builds a multi-attachment email intent addressed to emailhost. A null image list means a
     * single PDF at filePath is attached; otherwise each image's view path is attached and
     * filePath is ignored. Every file is exposed through the FileProvider authority packageName +
     * ".provider", with read and write URI grants.
     */
    public void showEmail(String emailhost, String subject, String filePath, ArrayList<ImageFile> arraySelectedFile) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailhost});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, "");
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();
        if (arraySelectedFile == null) { // PDF
            File fileIn = new File(filePath);
            Uri u = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", fileIn);
            uris.add(u);
        } else { // 图片
            for (ImageFile imgFile : arraySelectedFile) {
                Uri u = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(imgFile.getViewImagePath()));
                uris.add(u);
            }
        }
        email.putExtra(Intent.EXTRA_STREAM, uris);
        // The message/rfc822 type limits the chooser to email-capable apps.
        email.setType("message/rfc822");
        mCtx.startActivity(email);
    }

    /**
     * Shares every path in the list as an image through the system share sheet; imgPath is not
     * read. Each file goes through the same FileProvider authority as showEmail.
     */
    public void showMulShared(List<String> filePathlist, String imgPath) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String data : filePathlist) {
            Uri u = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(data));
            uris.add(u);
        }
        new Share2.Builder(this)
                .setContentType("image/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUris(uris)
                .build()
                .shareBySystem();
    }

    /**
     * Logs the share popup event, then shares a single file of any type through the system share
     * sheet, passing 260 to setOnActivityResult.
     */
    public void showShared(String filePath) {
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
        Uri path = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(filePath));
        new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(path)
                .setOnActivityResult(260)
                .build()
                .shareBySystem();
    }

    /**
     * Runs on the pool thread started by handleImageAndCreatePdf. The shared and non-shared
     * branches differ only in the output folder; both take the name from pdfFile.fileName. It
     * collects each image path, picks an optional custom page size, fills ImageToPDFOptions and
     * starts CreatePdf, whose callback closes the progress dialog (when asked) and forwards the
     * output path.
     */
    private void createPdf(String password, PdfFile pdfFile, final ArrayList<ImageFile> imageFileList, boolean isShared, final boolean bCloseProgress, final OnCreatePdfCallback callback) {
        int[] size = null;
        String parent;
        String fileName;
        if (isShared) {
            parent = PathUtils.getPdfSharedPath();
            fileName = pdfFile.fileName;
        } else {
            parent = PathUtils.getPdfPath();
            fileName = pdfFile.fileName;
        }
        String directory_path = parent + File.separator;

        ArrayList<String> imagesUriList = new ArrayList<>();

        for (int i = 0; i < imageFileList.size(); ++i) {
            ImageFile iFile = imageFileList.get(i);
            String pStr = imageFileList.get(i).imagePath;
            // Shared exports read imageSharedPath, which createWatermarkImage filled in; normal
            // exports read imagePath.
            if (isShared)
                pStr = imageFileList.get(i).imageSharedPath;
            imagesUriList.add(pStr);

            // 横版判断：所有图片尺寸一致且首张为横版时使用图片尺寸
            int[] imageSize = BitmapUtils.getBitmapSize(pStr);
            System.out.println("第" + (i + 1) + "张图 宽=" + imageSize[0] + " 高=" + imageSize[1]);
            if (i == 0 && imageSize[0] > imageSize[1]) {
                size = imageSize;
            } else if (i > 0) {
                if (size != null && (size[0] != imageSize[0] || size[1] != imageSize[1])) {
                    size = null;
                }
            }
        }

        // Create object of ImageToPDFOptions and set its values
        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setImagesUri(imagesUriList);
        // Sets the page size of all the pages in pdf
        imageToPDFOptions.setPageSize("A4");
        // Sets the image scale type of all the images in pdf
        imageToPDFOptions.setImageScaleType("maintain_aspect_ratio");
        // Sets the page number type of the PDF
        imageToPDFOptions.setPageNumStyle(null);
        // Master password of PDF file
        imageToPDFOptions.setMasterPwd("PDF Maker");
        // Sets background color of PDF
        imageToPDFOptions.setPageColor(Color.WHITE);
        // Sets name of PDF file
        imageToPDFOptions.setOutFileName(fileName);

        // Password protection is turned on only for a non-empty password; otherwise the PDF is
        // saved unencrypted.
        if (!StringUtil.isEmpty(password)) {
            imageToPDFOptions.setPassword(password);
            imageToPDFOptions.setPasswordProtected(true);
        }
        // With no matching landscape size, the A4 page size set above stays in effect.
        if (size != null) {
            imageToPDFOptions.setSize(size[0], size[1]);
        }

        try {
            // Create object of CreatePdf class
            CreatePdf createPdf = new CreatePdf(imageToPDFOptions, directory_path, pdfFile, new OnPDFCreatedInterface() {
                @Override
                public void onPDFCreated(boolean success, String path) {
                    // When bCloseProgress is false the dialog stays open, and the caller must
                    // close it after handling the callback.
                    if (bCloseProgress) {
                        mProgressDlg.closeProgressDlg();
                    }
                    // The callback receives bCloseProgress and the path; the success flag from
                    // CreatePdf is not passed on.
                    callback.onCreateSuccess(bCloseProgress, path);
                }

                @Override
                public void onPDFCreationStarted() {
                }
            });

            // Start execution of AsyncTask defined in class CreatePdf
            createPdf.execute();
        } catch (OutOfMemoryError e) {
            // Setup errors, including running out of memory, end in the failure toast instead of a
            // crash; these catches cover only building and starting the task, not its later
            // asynchronous work.
            e.printStackTrace();
            showCreatePdfFailed();
        } catch (Exception e) {
            e.printStackTrace();
            showCreatePdfFailed();
        }
    }

    /**
     * Posts to the UI thread because it is reached from the pool thread inside createPdf; it
     * closes the progress dialog whether or not bCloseProgress was set.
     */
    private void showCreatePdfFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDlg.closeProgressDlg();
                Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the progress dialog on the calling thread, which must therefore be the UI thread. It
     * then prepares every image and builds the PDF from pdfFile.password and pdfFile.fileName.
     */
    public void handleImageAndCreatePdf(boolean isShared, final PdfFile pdfFile, final ArrayList<ImageFile> arrayDatas, final boolean bCloseProgress, final OnCreatePdfCallback callback) {
        mProgressDlg.showDialog();
        // Watermarking and PDF setup run on the shared pool, off the UI thread. The progress
        // dialog shown just above is closed in createPdf when bCloseProgress is true or the
        // creation fails.
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                // The index increases only for images that are kept, so output names run _0, _1,
                // _2 with no gaps even when entries are skipped.
                int i = 0;
                final ArrayList<ImageFile> imageList = new ArrayList<>();
                for (ImageFile imageFile : arrayDatas) {
                    // Entries whose imagePath equals "add" are skipped: they produce no file and
                    // do not appear in the PDF.
                    if ("add".equals(imageFile.imagePath)) {
                        continue;
                    }
                    // This updates imagePath or imageSharedPath on the ImageFile, and createPdf
                    // reads those fields next, so it must run before the list is handed over.
                    createWatermarkImage(imageFile, isShared, i++);
                    imageList.add(imageFile);
                }
                createPdf(pdfFile.password, pdfFile, imageList, isShared, bCloseProgress, callback);
            }
        });
    }

    /**
     * Synchronized so that two calls with the same key cannot both pass the preference check. The
     * flag is stored before the screenshot is taken, so each key is handled at most once, even
     * when the screenshot fails.
     */
    public synchronized void captureAU(final String szKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        if (sp.getBoolean(szKey, false)) {
            return;
        }
        // commit writes synchronously, so the flag is saved before the screenshot work continues.
        sp.edit().putBoolean(szKey, true).commit();

        // The screenshot is taken on the calling thread, since it reads this activity's views.
        final Bitmap bMp = ScreenUtils.screenShot(this);
        if (bMp == null) {
            return;
        }
        final String szSavePath = com.example.pdfmaker.utils.BitmapUtils.saveBitmapWithQuality(bMp, "", 100);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The feedback text is the key with "KEY_" removed, e.g. "KEY_EXPORT" becomes
                // "EXPORT"; the screenshot file is deleted after the feedback call returns.
                String szFeedbackTxt = szKey.replace("KEY_", "");
                DataViewModel.sharedInstance().feedback(szFeedbackTxt, "", 15, szSavePath);
                FileUtils.delete(szSavePath);
            }
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////权限相关 START/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected IOnRequestPermissionCallback mOnRequestPermissionCallback;

    /**
     * Calls the callback at once when camera, read-storage and write-storage are all granted;
     * otherwise it requests all three under code 102 and the answer arrives in
     * onRequestPermissionsResult.
     */
    public void onRequestPermissionCameraAndStorage(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int permissionCheckWrite = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheckCamera = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED || permissionCheckRead != PackageManager.PERMISSION_GRANTED || permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
            FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY");
            FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        } else {
            mOnRequestPermissionCallback.onPermissionSuccess();
        }
    }

    /**
     * Asks only for the camera, under the same code 102 as the combined request, so both share one
     * result branch.
     */
    public void onRequestPermissionCamera(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int permissionCheckCamera = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);
        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
            FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        } else {
            mOnRequestPermissionCallback.onPermissionSuccess();
        }
    }

    /**
     * Asks for read and write storage under code 104; when both are already granted, the callback
     * runs at once.
     */
    public void onRequestPermissionStore(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int permissionCheckWrite = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED || permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
            FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
        } else {
            mOnRequestPermissionCallback.onPermissionSuccess();
        }
    }

    /**
     * Only grantResults[0] is checked. For code 102 that is CAMERA, the first permission in both
     * requests, so a denied storage permission in the combined request still counts as success.
     * Every result also sets GlobalSetting.appLaunch to -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GlobalSetting.appLaunch = -1;
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY_OK");
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    // Each denial raises a stored counter. Once it passes 2, a deny-tip dialog is
                    // shown; before that, a popup explains the need and lets the user retry.
                    SpUtils.setDenyCameraTimesAdded();
                    if (SpUtils.getDenyCameraTimes() > 2) {
                        ViewUtils.showDialogPermissionDenyTip(mCtx, PopupWhyNeedPermission.PERMISSION_CAMERA);
                    } else {
                        ViewUtils.showWhyNeedPermission(mCtx, getWindow().getDecorView(), PopupWhyNeedPermission.PERMISSION_CAMERA, new BaseDialogView.IOnClickedWithParamCallback() {
                            @Override
                            public void onOk(String obj) {
                                // Retrying asks for the camera only, even when the original
                                // request came from onRequestPermissionCameraAndStorage.
                                onRequestPermissionCamera(mOnRequestPermissionCallback);
                            }
                        });
                    }
                }
                break;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY_OK");
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    // Storage denials use their own counter, with the same threshold of 2 as the
                    // camera branch.
                    SpUtils.setDenyStoreTimesAdded();
                    if (SpUtils.getDenyStoreTimes() > 2) {
                        ViewUtils.showDialogPermissionDenyTip(mCtx, PopupWhyNeedPermission.PERMISSION_STORE);
                    } else {
                        ViewUtils.showWhyNeedPermission(mCtx, getWindow().getDecorView(), PopupWhyNeedPermission.PERMISSION_STORE, new BaseDialogView.IOnClickedWithParamCallback() {
                            @Override
                            public void onOk(String obj) {
                                // Retries the storage request with the same callback, so a later
                                // grant still reaches the original caller.
                                onRequestPermissionStore(mOnRequestPermissionCallback);
                            }
                        });
                    }
                }
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////权限相关 END/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void showConvertProgress(final String szPdfPath, final String szToFormat) {
        mDialogConvertProgress = new DialogConvertProgress(mCtx);
        mDialogConvertProgress.showDialogView();
        mDialogConvertProgress.setTag(szPdfPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mConvertModel = ConvertViewModel.sharedInstance();
                mConvertModel.startConvertJob(szPdfPath, szPdfPath, szToFormat, new ConvertViewModel.IOnConvertFinishedCallback() {
                    @Override
                    public void onConvertFinished(String szOriginPdfFilePath, String szSavedPdfFilePath) {
                        // The ConvertViewModel is a shared instance, so the callback may report
                        // other jobs; comparing the origin path limits the handling to this
                        // request. getSafeString keeps the comparison from failing on a null path.
                        if (Utility.getSafeString(szOriginPdfFilePath).equals(szPdfPath)) {
                            onSuccess(szSavedPdfFilePath, szToFormat);
                        }
                    }

                    @Override
                    public void onFailed(String szOriginalPath) {
                        // The failure UI is posted to the UI thread because the callback may
                        // arrive on a worker thread.
                        if (Utility.getSafeString(szOriginalPath).equals(szPdfPath)) {
                            ((Activity) mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                                    mDialogConvertProgress.dismiss();
                                }
                            });

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 转换完成
     *
     * @param szPdfPath
     * @param szToFormat
     */
    private void onSuccess(final String szPdfPath, final String szToFormat) {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (((Activity) mCtx).isFinishing()) {
                    return;
                }
                if (mDialogConvertProgress.isShowing()) {
                    mDialogConvertProgress.dismiss();
                    if (!Utility.isNullOrEmpty(szPdfPath)) {
                        ViewUtils.showConvertSuccess(mCtx, szPdfPath, szToFormat);
                    } else {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                    }
                }
            }
        });
    }

    /**
     * 打开系统Pdf选择
     */
    protected void navPdfSystemChoose() {
        // Opens the system picker limited to openable PDF files; the result arrives in
        // onActivityResult with request code ConstValue.RQ_BROWSE_FILE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, ConstValue.RQ_BROWSE_FILE);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////Moments Start/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void showConvertProgress(final String szPdfPath, final String szToFormat, final String szEmail, final String szSubject) {
        mDialogConvertProgress = new DialogConvertProgress(mCtx);
        mDialogConvertProgress.showDialogView();
        mDialogConvertProgress.setTag(szPdfPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mConvertModel = ConvertViewModel.sharedInstance();
                mConvertModel.startConvertJob(szPdfPath, szPdfPath, szToFormat, new ConvertViewModel.IOnConvertFinishedCallback() {
                    @Override
                    public void onConvertFinished(String szOriginPdfFilePath, String szSavedPdfFilePath) {
                        // Filters by origin path for the same reason as the other overload: other
                        // jobs on the shared model report through it too.
                        if (Utility.getSafeString(szOriginPdfFilePath).equals(szPdfPath)) {
                            onSuccess(szSavedPdfFilePath, szToFormat, szSubject, szEmail);
                        }
                    }

                    @Override
                    public void onFailed(String szOriginalPath) {
                        if (Utility.getSafeString(szOriginalPath).equals(szPdfPath)) {
                            ((Activity) mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                                    mDialogConvertProgress.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 转换完成
     *
     * @param szPdfPath
     * @param szToFormat
     */
    private void onSuccess(final String szPdfPath, final String szToFormat, final String szSubject, final String szEmail) {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (((Activity) mCtx).isFinishing()) {
                    return;
                }
                if (mDialogConvertProgress.isShowing()) {
                    mDialogConvertProgress.dismiss();
                    if (!Utility.isNullOrEmpty(szPdfPath)) {
                        // Sharing and emailing run only after the dialog is confirmed to be
                        // showing and a non-empty path came back.
                        if ("toShare".equals(szEmail)) {
                            showShared(szPdfPath);
                        } else {
                            showEmail(szEmail, szSubject, szPdfPath, null);
                        }
                    } else {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////Moments END/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////Waiting Dialog START/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Dialog progressDialog;

    /**
     * 显示加载框
     *
     * @param cancelable 是否可以取消 返回键
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        try {
            progressDialog = new Dialog(this, R.style.dialog);
            progressDialog.setContentView(R.layout.mk_dialog_waiting);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView txvMsg = (TextView) progressDialog.findViewById(R.id.msgView);
            // A null message keeps the layout's own text.
            if (message != null) {
                txvMsg.setText(message);
            }
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
            //忽略错误
        }
    }

    /**
     * 显示加载框
     *
     * @param msg 显示信息
     */
    public void showLoadingDialog(int msg, boolean cancelable) {
        try {
            progressDialog = new Dialog(this, R.style.dialog);
            progressDialog.setContentView(R.layout.mk_dialog_waiting);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView txvMsg = (TextView) progressDialog.findViewById(R.id.msgView);
            if (msg > 0) {
                txvMsg.setText(msg);
            }
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏加载动画框
     */
    public void hideLoadingDialog() {

        // Setting the field to null makes repeated hide calls do nothing.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            //忽略错误
            e.printStackTrace();
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////Waiting Dialog END/////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public Bitmap createA4Page(Bitmap bitmap) {
        return BaseActivity.createA4Page(bitmap);
    }

    /**
     * Uses the older Resources.getDrawable without a theme; setRightImg loads its drawables the
     * same way.
     */
    protected Drawable getDrawableByRsid(int drawableRsid) {
        return getResources().getDrawable(drawableRsid);
    }

    /**
     * 生成导出用图片（非VIP时在图片底部加白边）
     *
     * @param iFile
     * @param isShared 是否是分享导出
     */
    protected void createWatermarkImage(final ImageFile iFile, boolean isShared, int n) {
        if (GlobalSetting.isVip) {
            iFile.imageSharedPath = iFile.getViewImagePath();
            return;
        }
        Bitmap sourceBitmap = null;
        // A preset bitmapAntiTheft takes priority over decoding the image file from disk.
        if (iFile.bitmapAntiTheft != null) {
            sourceBitmap = iFile.bitmapAntiTheft;
        } else {
            try {
                sourceBitmap = BitmapFactory.decodeFile(iFile.getViewImagePath());
            } catch (Exception e) {
            }
        }
        // If no bitmap can be read, the method returns without changing any path, so createPdf
        // then uses the existing imagePath or imageSharedPath.
        if (sourceBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        int bitMapHeight = sourceBitmap.getHeight() + 60;
        float viewWidth = sourceBitmap.getWidth();
        float viewHeight = sourceBitmap.getHeight();
        if (isShared) {
            bitMapHeight = sourceBitmap.getHeight() + 120;
            viewWidth = sourceBitmap.getWidth();
            viewHeight = sourceBitmap.getHeight();
            paint.setTextSize(32);
        } else {
            paint.setTextSize(22);
        }
        try {
            // RGB_565 has no alpha channel and uses half the memory of ARGB_8888, which reduces
            // the risk of running out of memory on large pages.
            Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), bitMapHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            canvas.save();

            // The output name is built from the owning PDF's fileName plus the index n. If the PDF
            // is not in the database, a timestamp down to milliseconds is used instead, e.g.
            // 20240101120000123_0.jpg.
            PdfFile pdf = DBService.getInstance().queryPdfById(iFile.pdfId);
            if (pdf == null) {
                pdf = new PdfFile();
                pdf.fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            }
            final String szFinalImgPath;
            if (isShared) {
                // Shared exports write to the temporary watermark folder and update
                // imageSharedPath. Normal exports write to the final image folder and overwrite
                // imagePath, which changes the ImageFile the caller passed in.
                iFile.imageSharedPath = PathUtils.getImageWatermarkTempPath() + File.separator + pdf.fileName + "_" + n + ".jpg";
                szFinalImgPath = iFile.imageSharedPath;
            } else {
                iFile.imagePath = PathUtils.getImageFinalRootPath() + File.separator + pdf.fileName + "_" + n + ".jpg";
                szFinalImgPath = iFile.imagePath;
            }

            // Saved as JPEG at quality 90; running out of memory here leaves the path fields
            // already updated but the file possibly unwritten.
            com.example.pdfmaker.utils.BitmapUtils.saveBitmap(bitmap, szFinalImgPath, 90);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the capture engine only once per activity; later calls reuse it.
     */
    protected void initCaptureEngine() {
        if (mCaptureEngine == null) {
            mCaptureEngine = new CaptureEngine(this);
        }
    }

    /**
     * Runs rectangle detection on the bitmap and returns the same bitmap unchanged. On a match,
     * the detected corner points are written into the ImageFile.
     */
    public Bitmap handleBitmap(Bitmap bitmap, ImageFile imageFile) {
        initCaptureEngine();
        CaptureEngine engine = mCaptureEngine;

        // The engine fills this 32-float buffer with the detected corner points; it must be passed
        // in already allocated.
        float[] returnPoints = new float[32];
        int nret = 0;

        nret = engine.RectangleDetectByBitmapWithOffset(
                bitmap,
                // 必须传会返回的点数组，SKLRectPoint类型
                returnPoints,
                // 此偏移量是识别边缘的边界不能太远
                ConstValue.BITMAP_RECT_OFFSET_VALUE
        );

        // 识别成功或边角有值，记录裁剪点并修正尺寸
        if (nret == 0 || returnPoints[0] > 0) {
            // Both crop fields get the same array instance, so a later change through one field is
            // also seen through the other.
            imageFile.cropRealPoints = returnPoints;
            imageFile.cropPointsOriginImage = returnPoints;

            // A4 height for the bitmap's width, using the 297/210 ratio of the A4 sheet: a width
            // of 2100 gives 2970, with integer division rounding down.
            int originViewHeight = bitmap.getWidth() * 297 / 210;

            //修正
            int[] imageInput = new int[2];
            // ComputeBitmapSizeByPoints fills imageInput from the detected points.
            // MinDistanceFromPapersAspect fills imageOutput with the closest paper size and
            // returns how far imageInput is from it. When that distance is below
            // ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE, imageInput takes imageOutput's width and
            // height.
            engine.ComputeBitmapSizeByPoints(returnPoints, imageInput);
            int[] imageOutput = new int[2];
            float distance = engine.MinDistanceFromPapersAspect(imageInput, imageOutput);
            if (distance < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE) {//则认为是导出的具体比例
                imageInput[0] = imageOutput[0];
                imageInput[1] = imageOutput[1];
            }
        }
        return bitmap;
    }
}
