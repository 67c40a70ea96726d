/*
 * Base activity that the app's screens extend, giving them fragment navigation with a history
 * stack kept by the activity itself, runtime permission requests with follow-up explanation
 * dialogs, and the import of files that other apps share or open into a list of local images. It
 * also decodes barcodes from bitmaps and opens the result screen, lays card images out on A4-sized
 * pages, and drives the rating, share, e-mail and conversion-progress dialogs. onCreate must run
 * before the other methods, because it sets mCtx and fm, which most of them use. changeFragment
 * and goBack share currentIndex, currentArgs and accessedViews. The permission methods share
 * mOnRequestPermissionCallback with onRequestPermissionsResult. The barcode path shares
 * bIsNavResult with onResume.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.qrcode.QRResultStringActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.fragment.BaseFragment;
import com.example.pdfmaker.fragment.FragmentManage;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogConvertProgress;
import com.example.pdfmaker.view.PopupWhyNeedPermission;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.viewmodel.ConvertViewModel;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.Operation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.selrarix.CaptureEngine;
import com.zxing.utils.ResultHandlerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the runtime class name, so each subclass gets its own tag without declaring one.
     */
    protected String TAG = getClass().getName();

    /**
     * Changes only when changeFragment commits a transaction; the branch that just refreshes an
     * already added fragment leaves it unchanged.
     */
    public Fragment currentFrag;
    public Bundle currentArgs;
    /**
     * -1 means no fragment has been shown yet, and changeFragment then pushes no history entry for
     * the first page.
     */
    public int currentIndex = -1;
    public FragmentManager fm;
    /**
     * Null until initView runs the xUtils injection.
     */
    @ViewInject(R.id.contentView)
    public RelativeLayout contentView;
    /**
     * Back history for goBack; each entry holds the page code and arguments that were current
     * before a forward navigation.
     */
    public Stack<Operation> accessedViews = new Stack<>();
    /**
     * Stops onDecodeSuccess from starting the result screen more than once; onResume clears it.
     */
    boolean bIsNavResult = false;

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created lazily by handleBitmap on first use and kept for the activity's lifetime.
     */
    CaptureEngine mCaptureEngine;

    ConvertViewModel mConvertModel;
    DialogConvertProgress mDialogConvertProgress;

    /**
     * Only the most recent permission request's callback is kept, so a second request before the
     * first result arrives replaces the first callback.
     */
    IOnRequestPermissionCallback mOnRequestPermissionCallback;
    protected Context mCtx;


    protected void initData() {
    }


    protected void initView() {
        x.view().inject(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
            }
        }
    }

    public void onBackClick(View view) {
        finish();
    }

    //清空访问过的页面。
    public void clearAccessHistory() {
        if (accessedViews.size() > 0) {
            accessedViews.clear();
        }
    }

    /**
     * Because changeFragment is called with needBackAction false, going back never pushes the page
     * being left, so the stack only shrinks. When the stack is empty, the page with code 0 opens
     * with no arguments.
     */
    public void goBack() {
        if (accessedViews.size() > 0) {
            Operation op = accessedViews.pop();
            changeFragment(op.getCode(), op.getBundle(), false, false, 1);//返回前一个Fragment。
        } else {
            //回到首页
            changeFragment(0, null, false, false, 1);
        }
    }

    /**
     * 切换页面，并且指定为动画效果
     * needBackAction:是否加入到导航表
     * animType=0时，向左进入,向左推出；=1时，向右进入，向右推出；=2时，淡入淡出；=3时，缩放进入，淡出；其他时无动画。
     */
    public void changeFragment(int code, Bundle args, boolean needBackAction, boolean reuseInStack, int animType) {
        // The fragment and tag checks run before any transaction. If the fragment is missing,
        // already attached, or a fragment with the same code tag is in the manager, no transaction
        // happens and no history is pushed; an attached fragment only gets its new arguments and a
        // call to initData.
        BaseFragment nextFrag = FragmentManage.getView(code, reuseInStack);
        if (nextFrag == null || nextFrag.isAdded() || fm.findFragmentByTag("" + code) != null) {//if the fragment is added, initalize data only .
            // A fragment that is not attached to an activity is skipped silently, so currentIndex
            // stays on the previous page.
            if (nextFrag != null && nextFrag.getActivity() != null) {
                if (args != null) {
                    nextFrag.setMyArgs(args);
                }
                currentIndex = code;
                currentArgs = args;
                nextFrag.initData();
            }
            return;
        }
        if (args != null) {
            nextFrag.setMyArgs(args);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        // Only the two-argument form is used for types 0 and 1, so those pop animations are not
        // set. Types 2 and 3 also give pop animations, and any other value clears animations with
        // 0, 0.
        if (animType == 0) {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        } else if (animType == 1) {
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
        } else if (animType == 2) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        } else if (animType == 3) {
            transaction.setCustomAnimations(R.anim.scale_in, R.anim.fade_out, R.anim.scale_in, R.anim.fade_out);
        } else {
            transaction.setCustomAnimations(0, 0);
        }

        // The tag is the page code as text, the same key the findFragmentByTag check above looks
        // up.
        transaction.replace(R.id.contentView, nextFrag, "" + code);
        // The page pushed is the one being left, read before currentIndex and currentArgs are
        // overwritten below. Moving these lines after the assignments would push the new page
        // instead.
        if ((needBackAction) && currentIndex >= 0) {
            Operation op = new Operation();
            op.setCode(currentIndex);
            op.setBundle(currentArgs);
            accessedViews.push(op);
        }

        currentFrag = nextFrag;
        currentIndex = code;
        currentArgs = args;
        // commitAllowingStateLoss lets the switch go through even after the activity's state has
        // been saved, at the cost that the change may not survive a state restore.
        transaction.commitAllowingStateLoss();
    }


    public void restartActivity() {
        // The same intent, extras included, is reused, so the restarted activity sees the same
        // input as before.
        final Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The locale and the enter transition are applied before super.onCreate. The fragment
        // manager and analytics are set up after it.
        LocaleUtils.setCurrentLocale(this);
        mCtx = this;
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        super.onCreate(bundle);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        fm = getSupportFragmentManager();
        // Registration happens only for subclasses annotated with BindEventBus, and onDestroy
        // checks the same annotation to unregister, so the two calls always pair up.
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is logged after the default back handling, which may already have started
        // finishing the activity.
        logDeviceBack();
    }

    protected void logDeviceBack() {
        // The instanceof checks run in order and the first match wins, so a class that matches
        // more than one of them is logged under the earliest. Screens not in this list keep the
        // empty name, and no event is sent for them.
        String pageName = "";
        if (this instanceof NewCameraActivity) {
            pageName = "camera";
        } else if (this instanceof ImportActivity) {
            pageName = "image";
        } else if (this instanceof Cut2Activity) {
            pageName = "cropSingle";
        } else if (this instanceof CutActivity) {
            pageName = "edit";
        } else if (this instanceof PageListActivity) {
            pageName = "pageList";
        } else if (this instanceof ExportCompleteActivity) {
            pageName = "finish";
        }

        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        if (!Utility.isNullOrEmpty(pageName)) {
            FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so code that checks isDestroy sees the flag before the player is released and
        // the event bus is unregistered.
        isDestroy = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected boolean isDestroy = false;

    @Override
    public void onResume() {
        super.onResume();
        // Leaving the result screen and returning here re-enables barcode navigation.
        bIsNavResult = false;
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    protected boolean isPaused = false;


    public void playVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // For Vibrator patterns the first value is the delay before starting and the second the
        // time on, so this waits 100 ms and vibrates for 400 ms. A repeat index of -1 means it
        // plays once.
        long[] pattern = {100, 400};// 停止 开启
        vibrator.vibrate(pattern, -1);
    }

    public void showShared(String szPath) {
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");

        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for the app, or getUriForFile throws for this path.
        Uri uri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPath));
        new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(uri)
                .setOnActivityResult(260)
                .build()
                .shareBySystem();
    }

    /**
     * All paths are shared under the image MIME type; the szFormat argument does not affect the
     * content type here.
     */
    public void showMulShared(List<String> paths, String szFormat) {
        ArrayList<Uri> shareFileUris = new ArrayList<>();
        for (String szPath : paths) {
            Uri uri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPath));
            shareFileUris.add(uri);
        }

        new Share2.Builder(this)
                .setContentType("image/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUris(shareFileUris)
                .build()
                .shareBySystem();

    }


    public void setSharedPreferences(String szKey, String szValue) {
        // Every preference helper uses the file "word" with mode 0, which is MODE_PRIVATE. commit
        // writes synchronously on the calling thread.
        SharedPreferences settings = getSharedPreferences("word", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(szKey, szValue);
        editor.commit();
    }

    public String getSharedPreferences(String szKey) {
        SharedPreferences settings = getSharedPreferences("word", 0);
        // Returns null when the key has never been stored.
        String szValue = settings.getString(szKey, null);
        return szValue;
    }

    public void removeSharedPreferences(String szKey) {
        SharedPreferences settings = getSharedPreferences("word", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(szKey);
        editor.commit();
    }


    private Dialog progressDialog;

    /**
     * Each call builds a new dialog and overwrites progressDialog, so hideLoadingDialog dismisses
     * only the most recent one. A message id of 0 or less keeps the layout's default text. Any
     * error while building or showing the dialog is printed and not thrown.
     */
    public void showLoadingDialog(int nMsg, boolean isCancelable) {
        try {
            progressDialog = new Dialog(this, R.style.dialog);
            progressDialog.setContentView(R.layout.mk_dialog_waiting);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView msgView = (TextView) progressDialog.findViewById(R.id.msgView);
            if (nMsg > 0) {
                msgView.setText(nMsg);
            }
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the int overload, this one has no try/catch, so a failure to show the dialog reaches
     * the caller. A null message keeps the layout's default text.
     */
    public void showLoadingDialog(String szMsg, boolean isCancelable) {
        progressDialog = new Dialog(this, R.style.dialog);
        progressDialog.setContentView(R.layout.mk_dialog_waiting);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msgView = (TextView) progressDialog.findViewById(R.id.msgView);
        if (szMsg != null) {
            msgView.setText(szMsg);
        }
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }

    /**
     * Nulling the field after dismissing makes a second call harmless.
     */
    public void hideLoadingDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 100; // 写存储卡权限
    public final static int REQUEST_READ_EXTERNAL_STORAGE = 101;// 读存储卡权限
    public final static int REQUEST_CAMERA = 102;// 相机权限
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE_SAVE_TO_GALLERY = 103;// 写存储卡权限
    public final static int REQUEST_WR_STORAGE = 104;// 读写存储卡权限

    /**
     * When all three permissions are already granted, the callback runs at once on the calling
     * thread. Otherwise one request asks for all three under REQUEST_CAMERA, and the callback runs
     * later from onRequestPermissionsResult.
     */
    public void onRequestPermissionCameraAndStorage(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int writePermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED
                || readPermissionCheck != PackageManager.PERMISSION_GRANTED
                || cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 缺少相机或读写权限，请求权限
            FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY");
            FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        } else {
            callback.onPermissionSuccess();
        }
    }

    /**
     * Callback handling is the same as in the combined request, but only camera access is checked
     * and requested.
     */
    public void onRequestPermissionCamera(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {

            FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            callback.onPermissionSuccess();
        }
    }

    /**
     * The request uses REQUEST_WR_STORAGE, so the storage branch of onRequestPermissionsResult
     * handles the answer.
     */
    public void onRequestPermissionStore(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int writePermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermissionCheck = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED
                || readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 没有读写的权限，请求读写的权限
            FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, BaseActivity.REQUEST_WR_STORAGE);
        } else {
            callback.onPermissionSuccess();
        }
    }

    public static final int REQUEST_OPEN_FILE = 200;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // appLaunch is reset on every permission result, whatever the request code.
        GlobalSetting.appLaunch = -1;
        switch (requestCode) {
            case REQUEST_CAMERA://相机权限
                // Only grantResults[0] is checked, which is the first permission in the request
                // array. For the combined request from onRequestPermissionCameraAndStorage that is
                // CAMERA, so the storage results under the same REQUEST_CAMERA code are not looked
                // at. For
                // REQUEST_WR_STORAGE it is WRITE_EXTERNAL_STORAGE.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FirebaseUtils.logEvent("PERMISSION_CAMERA_APPLY_OK");
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    // The deny count is raised before it is read. The first and second denials
                    // show the explanation popup, whose OK button asks again; from the third
                    // denial on, with a count of 3 or more, the deny tip dialog is shown instead.
                    SpUtils.setDenyCameraTimesAdded();
                    if (SpUtils.getDenyCameraTimes() > 2) {
                        ViewUtils.showDialogPermissionDenyTip(mCtx, PopupWhyNeedPermission.PERMISSION_CAMERA);
                    } else {
                        ViewUtils.showWhyNeedPermission(mCtx, getWindow().getDecorView(),
                                PopupWhyNeedPermission.PERMISSION_CAMERA, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String param) {
                                        // The retry always asks for camera only, even when the
                                        // first request was the combined camera and storage one.
                                        onRequestPermissionCamera(mOnRequestPermissionCallback);
                                    }
                                });
                    }
                }
                break;
            case REQUEST_WR_STORAGE://读写存储权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FirebaseUtils.logEvent("PERMISSION_STORAGE_APPLY_OK");
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    SpUtils.setDenyStoreTimesAdded();
                    // Same rule as the camera case: the explanation and a retry for the first two
                    // denials, the deny tip from the third.
                    if (SpUtils.getDenyStoreTimes() > 2) {
                        ViewUtils.showDialogPermissionDenyTip(mCtx, PopupWhyNeedPermission.PERMISSION_STORE);
                    } else {
                        ViewUtils.showWhyNeedPermission(mCtx, getWindow().getDecorView(),
                                PopupWhyNeedPermission.PERMISSION_STORE, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String param) {
                                        onRequestPermissionStore(mOnRequestPermissionCallback);
                                    }
                                });
                    }
                }
                break;
            default:
                break;
        }
    }


    //处理接收到的共享
    public static void thread_sharedOrOpen(final Activity activity, final IOnSharedOpenCallback callback) {
        final Intent intent = activity.getIntent();
        // Returns at once when the intent carries neither data nor EXTRA_STREAM, so no dialog is
        // created.
        if (isSharedOrOpen(activity) == false) return;

        // When the main screen has not been entered yet, the share or open counts as an app launch
        // and is logged as one.
        if (!NewTabMainActivity.bIsEnterMain) {
            FirebaseUtils.logEvent("APP_LAUNCH", null);
            PdfApplication.isAppEnterBackground_Shared = false;
        }

        final ProgressDlg dlg = new ProgressDlg(activity);
        final ExportProgressDialog exportProgressDlg = new ExportProgressDialog(activity);
        // The export dialog shows progress for PDF pages. The ProgressDlg runs the import in
        // doInBackground, and the result comes back to onMainExecute. Progress updates are posted
        // back with runOnUiThread.
        exportProgressDlg.show();

        dlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {

                ArrayList<ImageFile> imgList = new ArrayList<>();
                ArrayList<Uri> uris = new ArrayList<>();
                // EXTRA_STREAM may hold one Uri or an ArrayList of them, as with single and
                // multiple shares. Any other extra type leaves the list empty.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    Object extraStream = intent.getExtras().get(Intent.EXTRA_STREAM);
                    if (extraStream instanceof ArrayList) {
                        uris = (ArrayList<Uri>) extraStream;
                    } else if (extraStream instanceof Uri) {
                        uris.add((Uri) extraStream);
                    }
                    if (uris.size() > 0) {
                        String pathz = uris.get(0).getPath();
                        // The extension comes from the first uri's path and is used only to choose
                        // the analytics event name; files are sorted by MIME type further down.
                        String extendsx = Utility.getFileExtends(pathz,false).toLowerCase(Locale.ROOT);
                        // A stream share with no data uri is logged as a SHARE entry; when a data
                        // uri is also present, it is logged as a VIEW entry.
                        if (intent.getData() == null) {
                            if (activity instanceof PageListActivity2) {
                                FirebaseUtils.logEvent("APP_ENTRY_SHARE_IMAGE2PDF");
                            } else if (activity instanceof PageListActivity1) {
                                FirebaseUtils.logEvent("APP_ENTRY_SHARE_PDF2IMAGE");
                            } else if (activity instanceof MulPageListEditActivity) {
                                FirebaseUtils.logEvent("APP_ENTRY_SHARE_ENHANCEQUALITY");
                            } else if (activity instanceof PageListActivity) {
                                if ("pdf".equals(extendsx)) {
                                    FirebaseUtils.logEvent("APP_ENTRY_SHAREPDF_ALTASCANNER");
                                } else {
                                    FirebaseUtils.logEvent("APP_ENTRY_SHAREIMAGE_ALTASCANNER");
                                }
                            }
                        } else {
                            if (activity instanceof PageListActivity2) {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEW_IMAGE2PDF");
                            } else if (activity instanceof PageListActivity1) {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEW_PDF2IMAGE");
                            } else if (activity instanceof MulPageListEditActivity) {
                                if ("pdf".equals(extendsx)) {
                                    FirebaseUtils.logEvent("APP_ENTRY_VIEWPDF_ENHANCEQUALITY");
                                } else {
                                    FirebaseUtils.logEvent("APP_ENTRY_VIEWIMAGE_ENHANCEQUALITY");
                                }
                            } else if (activity instanceof PageListActivity) {
                                if ("pdf".equals(extendsx)) {
                                    FirebaseUtils.logEvent("APP_ENTRY_VIEWPDF_ALTASCANNER");
                                } else {
                                    FirebaseUtils.logEvent("APP_ENTRY_VIEWIMAGE_ALTASCANNER");
                                }
                            }
                        }
                    }
                } else {
                    // Without EXTRA_STREAM the data uri is the only input, and it is always logged
                    // as a VIEW entry.
                    Uri uri = intent.getData();
                    if (uri != null) {
                        uris.add(intent.getData());
                        String pathz = uri.getPath();
                        String extendsx = Utility.getFileExtends(pathz,false).toLowerCase(Locale.ROOT);
                        if (activity instanceof PageListActivity2) {
                            FirebaseUtils.logEvent("APP_ENTRY_VIEW_IMAGE2PDF");
                        } else if (activity instanceof PageListActivity1) {
                            FirebaseUtils.logEvent("APP_ENTRY_VIEW_PDF2IMAGE");
                        } else if (activity instanceof MulPageListEditActivity) {
                            if ("pdf".equals(extendsx)) {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEWPDF_ENHANCEQUALITY");
                            } else {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEWIMAGE_ENHANCEQUALITY");
                            }
                        } else if (activity instanceof PageListActivity) {
                            if ("pdf".equals(extendsx)) {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEWPDF_ALTASCANNER");
                            } else {
                                FirebaseUtils.logEvent("APP_ENTRY_VIEWIMAGE_ALTASCANNER");
                            }
                        }
                    }
                }
                // The intent is cleared so that isSharedOrOpen turns false afterwards, and the
                // same files are not imported again if this activity runs the import a second
                // time.
                intent.removeExtra(Intent.EXTRA_STREAM);
                intent.setData(null);

                SimpleDateFormat sdf_save = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // x counts rendered PDF pages across every uri in this intent, while nIndex counts
                // uris for the file-name suffix.
                int x = 0;
                int nIndex = 0;
                for (Uri uri : uris) {
                    // Every uri in one intent takes the EXTRA_TITLE when one is present, with an
                    // index appended when there are several uris.
                    // Otherwise each gets a millisecond timestamp.
                    String szFileName = intent.getStringExtra(Intent.EXTRA_TITLE);
                    if (Utility.isNullOrEmpty(szFileName)) {
                        szFileName = sdf_save.format(new Date());
                    } else if (uris.size() > 1) {
                        szFileName = szFileName + "_" + nIndex;
                    }
                    nIndex++;
                    String szExternalType = activity.getContentResolver().getType(uri);
                    // The type comes from the content resolver and is matched by its ending, so
                    // "application/pdf" takes the PDF branch. Uris whose type matches none of the
                    // endings are skipped, and so is an unknown type, which becomes an empty
                    // string here.
                    szExternalType = Utility.getSafeString(szExternalType).toLowerCase();
                    if (szExternalType.endsWith("pdf")) {
                        ParcelFileDescriptor parcelFileDescriptor = null;
                        PdfRenderer renderer = null;
                        // A failure in any page stops the rest of this file, but the pages already
                        // saved stay in imgList and the loop goes on with the next uri.
                        try {
                            parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                            renderer = new PdfRenderer(parcelFileDescriptor);
                            int pageCount = renderer.getPageCount();
                            for (int i = 0; i < pageCount; i++) {
                                x++;
                                int finalX = x;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        exportProgressDlg.setProgress(finalX, pageCount);
                                    }
                                });
                                // Each page is closed before the next is opened, because
                                // PdfRenderer allows only one open page at a time. Pages are
                                // rendered at the page's own width and height into an ARGB_8888
                                // bitmap, white first: the JPEG keeps no transparency.
                                PdfRenderer.Page page = renderer.openPage(i);
                                try {
                                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                                    bitmap.eraseColor(Color.WHITE);
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                    String szSavedPath = BitmapUtils.saveBitmap(bitmap, "", 100);
                                    ImageFile rec = new ImageFile();
                                    rec.imagePath = szSavedPath;
                                    rec.szCurrentImagePath = szSavedPath;
                                    imgList.add(rec);
                                } finally {
                                    page.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // PdfRenderer takes ownership of the descriptor and closes it when the
                            // renderer closes. The descriptor is closed directly only when the
                            // renderer was never built.
                            if (renderer != null) {
                                renderer.close();
                            } else if (parcelFileDescriptor != null) {
                                try {
                                    parcelFileDescriptor.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (szExternalType.endsWith("jpg") || szExternalType.endsWith("bmp")
                            || szExternalType.endsWith("jpeg") || szExternalType.endsWith("png")) {

                        // The saved file's extension is the MIME subtype; for example "image/png"
                        // gives "png" and "image/jpeg" gives "jpeg".
                        String[] parts = szExternalType.split("[/]");
                        String extend = "jpg";
                        if (parts.length > 0) {
                            extend = parts[parts.length - 1];
                        }

                        try {
                            InputStream is = activity.getContentResolver().openInputStream(uri);
                            String szTempDir = PathUtils.getSharedTempPath();
                            String szNewTempImage = szTempDir + File.separator + szFileName + "." + extend;
                            // Both paths are made canonical before they are compared. A name from
                            // EXTRA_TITLE such as "../x" resolves outside the temp folder, so it
                            // fails the prefix check; the IOException is caught below and that uri
                            // is skipped.
                            String szTempDirCanonical = new File(szTempDir).getCanonicalPath();
                            if (!new File(szNewTempImage).getCanonicalPath().startsWith(szTempDirCanonical + File.separator)) {
                                is.close();
                                throw new IOException("Invalid file name: " + szFileName);
                            }
                            Utility.copyFile(is, new File(szNewTempImage));
                            ImageFile rec = new ImageFile();
                            rec.imagePath = szNewTempImage;
                            rec.szCurrentImagePath = szNewTempImage;
                            imgList.add(rec);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return imgList;
            }

            @Override
            public void onMainExecute(Object obj) {
                // The callback receives the list even when the activity is finishing, and even
                // when the list is empty because no file could be read.
                if (activity.isFinishing() == false) {
                    try {
                        exportProgressDlg.dismiss();
                    } catch (Exception e) {
                    }
                }
                ArrayList<ImageFile> imgList = (ArrayList<ImageFile>) obj;
                callback.onComplete(imgList);
            }
        }, false);
    }

    //判断当前Activity是否是用于接收共享的
    public static boolean isSharedOrOpen(Activity activity) {
        // True for an open intent with a data uri and for a share with EXTRA_STREAM;
        // thread_sharedOrOpen removes both once it has read them.
        return activity.getIntent().getData() != null || activity.getIntent().hasExtra(Intent.EXTRA_STREAM);
    }

    public  interface IOnSharedOpenCallback{
        void onComplete( ArrayList<ImageFile> imgList) ;
    }

    /**
     * Shared decoding hints for syncDecodeQRCode: every listed barcode format, the TRY_HARDER key,
     * and UTF-8 as the character set.
     */
    public static final Map<DecodeHintType,Object> HINTS = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
    static{
        List<BarcodeFormat> allFormats = new ArrayList<>();
        allFormats.add(BarcodeFormat.AZTEC);
        allFormats.add(BarcodeFormat.CODABAR);
        allFormats.add(BarcodeFormat.CODE_39);
        allFormats.add(BarcodeFormat.CODE_93);
        allFormats.add(BarcodeFormat.CODE_128);
        allFormats.add(BarcodeFormat.DATA_MATRIX);
        allFormats.add(BarcodeFormat.EAN_8);
        allFormats.add(BarcodeFormat.EAN_13);
        allFormats.add(BarcodeFormat.ITF);
        allFormats.add(BarcodeFormat.MAXICODE);
        allFormats.add(BarcodeFormat.PDF_417);
        allFormats.add(BarcodeFormat.QR_CODE);
        allFormats.add(BarcodeFormat.RSS_14);
        allFormats.add(BarcodeFormat.RSS_EXPANDED);
        allFormats.add(BarcodeFormat.UPC_A);
        allFormats.add(BarcodeFormat.UPC_E);
        allFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);

        HINTS.put( DecodeHintType.TRY_HARDER,BarcodeFormat.QR_CODE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);
        HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    /**
     * Decodes with the HybridBinarizer first. If that throws, for example because no code was
     * found, it retries once with the GlobalHistogramBinarizer on the same luminance source, and
     * it returns null when both fail. A null bitmap is logged; getWidth then throws, the catch
     * leaves source null so the retry is skipped, and null is returned.
     */
    public  Result syncDecodeQRCode(Bitmap mbm) {
        if(mbm==null)
        {
            Logger.e("test","syncDecodeQRCode:bitmap == null");
        }
        Result  result = null;
        RGBLuminanceSource source = null;
        try{
            int width = mbm.getWidth();
            int height = mbm.getHeight();
            int[] data = new int[width * height];
            mbm.getPixels(data, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource( width, height, data);
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
            return result;
        }catch (Exception e){
            Logger.e("test","syncDecodeQRCodeException:"+e.getMessage());
            e.printStackTrace();
            if(source!=null){
                try {
                    result = new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), HINTS);
                    return result;
                }catch (Throwable tb){
                    tb.printStackTrace();
                }
            }
        }
        return null;
    }

    public static Bitmap createA4Page(Bitmap bmp) {
        // The page is 2479 by 3508 pixels with no alpha channel, white all over. The card is
        // scaled to fit its bounds and centered. For a 2000 by 1000 bitmap the scale is
        // min(0.5074, 0.6372) = 0.5074, giving 1014.8 by 507.4 at left 732.1 and top 1500.3.
        int nWidth = 2479;
        int nHeight = 3508;
        Bitmap newbmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(newbmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        //设置画布颜色
        cv.drawColor(Color.WHITE);

        float scale = getBitmapCardRate(bmp);
        float left = (nWidth - bmp.getWidth()*scale) * .5f;
        float top = (nHeight - bmp.getHeight()*scale) * .5f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        cv.drawBitmap(bmp, matrix, paint);

        cv.save();
        return newbmp;
    }
    //卡片缩放到目标尺寸内的比例
    private static float getBitmapCardRate(Bitmap bmp){
        // The smaller ratio wins, so the scaled bitmap fits inside 1014.8 by 637.2 with its aspect
        // kept. Scaling goes up as well as down, so a small card is enlarged to those bounds.
        return  Math.min(1014.8f / bmp.getWidth()*1.f, 637.2f / bmp.getHeight()*1.f);
    }
    /**
     * Bitmaps are stacked top to bottom, each centered across the page with a 340-pixel gap after
     * it. Every input bitmap is recycled after it is drawn, so callers must not use them
     * afterwards.
     */
    public static Bitmap createDoubleA4page(List<Bitmap> bmpList) {
        int nWidth = 2479;
        int nHeight = 3508;
        Bitmap newbmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(newbmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        //设置画布颜色
        cv.drawColor(Color.WHITE);
        // Each scaled height is truncated to int as it is added. The block's top counts a single
        // 340-pixel gap, so the stack is centered vertically exactly when the list holds two
        // bitmaps.
        int sumHeight=0;
        for (Bitmap bmp : bmpList) {
            float scale =  getBitmapCardRate(bmp);
            sumHeight = (int) (sumHeight + bmp.getHeight() * scale);
        }

        float top = (nHeight - (sumHeight + 340)) * .5f;
        for (Bitmap bmp : bmpList) {
            float scale = getBitmapCardRate(bmp);
            float left = (nWidth - bmp.getWidth() * scale) * .5f;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(left, top);
            cv.drawBitmap(bmp, matrix, paint);
            top += bmp.getHeight() * scale + 340;
            bmp.recycle();
        }
        cv.save();
        return newbmp;
    }
    //将多张卡片合成到一张A4页面并替换文件列表
    public static void handDoubleA4Page(ArrayList<Bitmap> cardList, ArrayList<ImageFile> fileList) {
        // The cards are recycled by createDoubleA4page. The combined page goes into the app's
        // external "temp" files folder, or a storage path when that folder is unavailable, under
        // "camera_crop" with a millisecond timestamp name.
        Bitmap bmp = createDoubleA4page(cardList);
        File cw = PdfApplication.getContext().getExternalFilesDir("temp");
        String szSavePath = (cw == null) ? PathUtils.getStorageDirectory("temp") : cw.getAbsolutePath();
        szSavePath += File.separator + "camera_crop";
        File fTemp = new File(szSavePath);
        if (fTemp.exists() == false) {
            fTemp.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String saveImagePath = fTemp.getAbsolutePath() + File.separator + "IMG_" + sdf.format(new Date()) + ".jpg";
        BitmapUtils.saveBitmap(bmp, saveImagePath, 100);
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = saveImagePath;
        imageFile.szCurrentImagePath = saveImagePath;
        imageFile.szOriginA4Path = saveImagePath;
        // The original entries are copied into a new list stored in obj before fileList is
        // cleared, so they stay reachable from the single combined entry that replaces them.
        ArrayList<ImageFile> imageFilesList = new ArrayList<>();
        for (ImageFile file : fileList) {
            imageFilesList.add(file);
        }
        imageFile.obj = imageFilesList;
        fileList.clear();
        fileList.add(imageFile);
        bmp.recycle();
    }

    /*===============beep==============*/
    private static final float BEEP_VOLUME = 0.10f;
    private MediaPlayer mediaPlayer;
    private static final long VIBRATE_DURATION = 200L;
    boolean canVibrate = true;
    private boolean playBeep = true;
    /**
     * Creates the player only once; later calls do nothing while it exists. If loading the sound
     * fails, the player is set to null and the beep is silently skipped, while vibration still
     * happens.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinding on completion lets the next start play the sound from the
                    // beginning again.
                    mp.seekTo(0);
                }
            });
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The asset descriptor can be closed once setDataSource has the file descriptor.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (canVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, 200 ms, whenever canVibrate is set; the beep depends
            // only on whether a player exists.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public Bitmap handleBitmap(Bitmap bmpTmp, ImageFile record){
        return handleBitmap(bmpTmp, record,false);
    }
    public Bitmap handleBitmap(Bitmap bmpTmp, ImageFile record,boolean bShouldCrop) {
        return handleBitmap(bmpTmp,0,record,bShouldCrop);
    }
    public Bitmap handleBitmap(Bitmap bmpTmp, int type, ImageFile record) {
        return handleBitmap(bmpTmp, type, record, false);
    }
    /**
     * Corner detection writes 32 floats into fa, and a return value of 0 is treated as success. On
     * success the same array is stored as both crop point fields of the record. Any other return
     * leaves the record unchanged and returns the input bitmap.
     */
    public Bitmap handleBitmap(Bitmap bmpTmp, int type, ImageFile record,boolean bShouldCrop) {
        if(mCaptureEngine == null){
            mCaptureEngine = new CaptureEngine(this);
        }
        float[] fa = new float[4 * 8];
        int ret = mCaptureEngine.RectangleDetectByBitmapWithOffset(bmpTmp, fa, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        if (ret == 0) {
            record.cropRealPoints=fa;
            record.cropPointsOriginImage=fa;
            record.setDefaultAllAutoStatus(PdfApplication.getContext().getString(R.string.all));

            int height = bmpTmp.getWidth() * 297 / 210;

            int[] s = new int[2];
            // Fills s with an output size worked out from the detected points. When that size is
            // within DEFAULT_DISTANCE_ASPECT_VALUE of a standard paper aspect, the paper size
            // reported in paperSize replaces it.
            mCaptureEngine.ComputeBitmapSizeByPoints(fa, s);
            int[] paperSize=new int[2];
            float fDistance=mCaptureEngine.MinDistanceFromPapersAspect(s,paperSize);
            //接近标准纸张比例时使用纸张尺寸
            if(fDistance<ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE){
                s[0]=paperSize[0];
                s[1]=paperSize[1];
            }
            if(bShouldCrop) {
                // Warping happens only when a crop is asked for and both sides are non-zero;
                // otherwise the input bitmap comes back uncropped.
                if (s[0] != 0 && s[1] != 0) {
                    bmpTmp = mCaptureEngine.WrapBitmap(bmpTmp, fa, s[0], s[1]);
                }
            }
        }
        return bmpTmp;
    }



    /**
     * Writes a PNG named by the current milliseconds into the temp folder and returns its path.
     * Any failure is caught and printed and gives an empty string, so the declared IOException is
     * never thrown from here. The quality value has no effect for PNG.
     */
    private String saveBarcodeBitmap(Bitmap bitmap) throws IOException {
        String camPath = "";
        try {
            camPath = PathUtils.getFileTmpPath() + System.currentTimeMillis() + ".png";
            File mFile = new File(camPath);
            FileOutputStream fos = new FileOutputStream(mFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return camPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    //跳转到扫码结果界面
    public void onDecodeSuccess(Result result, Bitmap srcBitmap) {

        // The flag is set before any work, so repeated decode callbacks from the scanner open only
        // one result screen until onResume clears it.
        if (bIsNavResult) return;
        bIsNavResult = true;
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(result.getTimestamp()));
        String meta = String.valueOf(result.getResultMetadata());
        String type = ResultHandlerFactory.makeResultHandler(this, result);
        // The beep player is created on the first successful decode, then the beep and vibration
        // play.
        initBeepSound();
        playBeepSoundAndVibrate();

        String shopCode = result.getText();
        String formart = result.getBarcodeFormat().toString();
        try {
            final String finalSavePath = saveBarcodeBitmap(srcBitmap);
            //14位且以0开头的CODE_128编码去掉首位的0
            if (BarcodeFormat.CODE_128.toString().equalsIgnoreCase(result.getBarcodeFormat().toString())) {
                if (!"".equals(shopCode)) {
                    if (shopCode.length() == 14) {
                        if (shopCode.startsWith("0")) {
                            shopCode = shopCode.substring(1, shopCode.length());
                        }
                    }
                }
            }
            Intent intent = new Intent(this, QRResultStringActivity.class);
            intent.putExtra("resultString", shopCode);
            // The path is empty when the bitmap could not be saved; the result screen still opens.
            intent.putExtra("resultBitmapPath", finalSavePath);
            intent.putExtra("time", date);
            intent.putExtra("format", formart);
            intent.putExtra("type", type);
            intent.putExtra("meta", meta);
            intent.putExtra("tag", 0);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
        }


    }

    //请求评分对话框
    public void showRateDialog() {
        mFirebaseAnalytics.logEvent("RATING_DLG_DISPLAY", null);

        final View promptsView = LayoutInflater.from(this).inflate(R.layout.mk_dialog_rate, null);
        final LinearLayout ratingBar = (LinearLayout) promptsView.findViewById(R.id.ratingBar);
        // The dialog cannot be cancelled, so tapping a star is the only way to close it.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert_builder.setView(promptsView);
        alert_builder.setCancelable(false);
        final AlertDialog dialog = alert_builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DensityUtil.dip2px(304), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.mk_shape_corner14);

        // Each star child is tagged with its 1-based position, and a click reads that tag as the
        // rating.
        final int startCount = ratingBar.getChildCount();
        for (int i = 0; i < startCount; i++) {
            View child = ratingBar.getChildAt(i);
            child.setTag(i + 1);
            ratingBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int nRate = (int) view.getTag();
                    for (int j = 0; j < startCount; j++) {
                        ImageView imgView = (ImageView) ratingBar.getChildAt(j);
                        // For a rating of 3, children 0 to 2 show the filled star and the rest the
                        // empty one.
                        if (j < nRate) {
                            imgView.setImageResource(R.mipmap.mk_icon_rate_star1);
                        } else {
                            imgView.setImageResource(R.mipmap.mk_icon_rate_star2);
                        }
                    }
                    // The rating is stored on the dialog view as a string tag.
                    promptsView.setTag(nRate + "");
                    Handler handler = new Handler();
                    // A five-star rating closes the dialog after 300 ms and opens the store page
                    // through the market scheme, falling back to the web page when no app handles
                    // it. Any other rating shows a toast and closes after 1500 ms. Both paths mark
                    // isRated as "1".
                    if (nRate == 5) {
                        mFirebaseAnalytics.logEvent("RATING_DLG_FIVESTARS", null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                final String packageName = getPackageName();

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                }
                            }
                        }, 300);

                        setSharedPreferences("isRated", "1");
                    } else {
                        Toast.makeText(BaseActivity.this, R.string.tip26, Toast.LENGTH_SHORT).show();
                        setSharedPreferences("isRated", "1");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1500);
                    }
                }
            });
        }
    }


    public void showEmail(String subject, String message, String receiver, ArrayList<ImageFile> pathUriList) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        //收件人（必须是String[]）
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{subject});
        //邮件标题
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        //邮件内容
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // The grant flags let the receiving mail app read the attached content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        // With a null list, the single file at the receiver path is attached; otherwise each
        // image's view path is attached.
        if (pathUriList == null) {
            Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(receiver));
            uriList.add(uri);
        } else {
            for (ImageFile imagePath : pathUriList) {
                Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(imagePath.getViewImagePath()));
                uriList.add(uri);
            }
        }
        //附件（用Uri）
        intent.putExtra(Intent.EXTRA_STREAM, uriList);
        //邮件文件类型
        intent.setType("message/rfc822");
        mCtx.startActivity(intent);

    }


    public void showConvertProgress(final String szPdfPath, final String szToFormat) {
        // "toShare" tells onSuccess to open the share sheet instead of an e-mail.
        showConvertProgress(szPdfPath, szToFormat, "toShare", "");
    }

    public void showConvertProgress(final String szPdfPath, final String szToFormat, final String szEmail, final String szEmailSubject) {
        // The dialog's tag is the source path, and callbacks are matched against that same path.
        mDialogConvertProgress = new DialogConvertProgress(mCtx);

        mDialogConvertProgress.showDialogView();
        mDialogConvertProgress.setTag(szPdfPath);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The conversion model is a shared instance, so its callbacks may report other
                // jobs too. Each callback below acts only when the reported path equals szPdfPath.
                mConvertModel = ConvertViewModel.sharedInstance();
                String szSrcPath = szPdfPath;
                // The source path is also passed as the job's second argument.
                String szSavedExtend = szPdfPath;
                mConvertModel.startConvertJob(szSrcPath, szSavedExtend, szToFormat, new ConvertViewModel.IOnConvertFinishedCallback() {
                    @Override
                    public void onConvertFinished(String szFile, String szSavedPath) {
                        if (Utility.getSafeString(szFile).equals(szPdfPath)) {
                            onSuccess(szSavedPath, szToFormat, szEmail, szEmailSubject);
                        }
                    }

                    @Override
                    public void onFailed(String szPath) {
                        if (Utility.getSafeString(szPath).equals(szPdfPath)) {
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
     * Acts only while the activity is not finishing and the progress dialog is still showing, so a
     * result that arrives after the dialog was closed is dropped. An empty saved path is reported
     * as a failed conversion.
     */
    private void onSuccess(final String szSavedPath, final String szToFormat, final String szEmail, final String szEmailSubject) {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (((Activity) mCtx).isFinishing() == false) {
                    if (mDialogConvertProgress.isShowing()) {
                        mDialogConvertProgress.dismiss();

                        if (Utility.isNullOrEmpty(szSavedPath) == false) {
                            if ("toShare".equals(szEmail)) {
                                showShared(szSavedPath);
                            } else {
                                // Here szEmail is the first argument, and the converted file at
                                // szSavedPath is attached because the list is null.
                                showEmail(szEmail, szEmailSubject, szSavedPath, null);
                            }

                        } else {
                            Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                        }
                    }
                }
            }
        });
    }

}
