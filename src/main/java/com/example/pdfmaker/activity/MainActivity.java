/*
 * Home screen that lists stored PDF records, searches them, and opens the camera, settings menu
 * and subscription screens. onCreate registers a broadcast receiver and calls initView, which
 * builds the list adapter and all click and editor listeners. Each onResume calls initData, which
 * empties the adapter, starts a fresh database query and copies OCR language files out of the
 * assets. getPdfList queries on a worker thread and posts message 0 tagged with a request number,
 * and the main-looper handler applies only the newest result. The receiver and the handler share
 * pdfFileList, the same list object the adapter displays.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hzw.doodle.DoodleParams;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.view.DialogExit;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class MainActivity extends BaseActivity{
    @ViewInject(R.id.img_vip)
    ImageView img_vip;

    /**
     * Created only when the back key is pressed while a native ad is available, and checked on the
     * next back press so that press can dismiss it.
     */
    DialogExit mDialogExit;
    @ViewInject(R.id.pdfRecyclerView)
    private RecyclerView pdfRecyclerView;
    private PdfListAdapter pdfListAdapter;
    @ViewInject(R.id.createPdfView)
    private RelativeLayout createPdfView;
    @ViewInject(R.id.settingView)
    private ImageView settingView;
    @ViewInject(R.id.searchEditText)
    private EditText searchEditText;
    @ViewInject(R.id.searchAllView)
    private RelativeLayout searchAllView;
    @ViewInject(R.id.ll_home_no_files)
    LinearLayout ll_home_no_files;
    @ViewInject(R.id.tipTextView)
    private TextView tipTextView;
    /**
     * Null until the first query result reaches the handler, which then hands this same object to
     * the adapter, so entries edited here are the ones the adapter shows.
     */
    private List<PdfFile> pdfFileList;
    /**
     * Handles the two actions registered in onCreate: a subscription success hides the crown icon,
     * and a password update finds the first entry with the same id and copies the new password
     * into it. No adapter refresh is requested, so the new value is picked up when a row is next
     * bound.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                img_vip.setVisibility(View.INVISIBLE);
            }else if (intent.getAction().equals("ACTION_UPDATE_PDF_PASSWORD")){
                PdfFile pdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
                for (PdfFile pdf : pdfFileList){
                    if (pdf.id.equals(pdfFile.id)){
                        pdf.password =pdfFile.password;
                        return ;
                    }
                }
            }
        }
    };
    /**
     * Copies one asset to destinationDirPath/fileName in 1024-byte chunks, creating the directory
     * first if needed. An existing destination file returns at once, so a file copied by an
     * earlier call is never copied again or refreshed.
     */
    public static void copyFileFromAssets(Context context, String assetFilePath, String destinationDirPath, String fileName) {
        String desFilePathName = destinationDirPath + File.separator + fileName;
        File file = new File(desFilePathName);
        if (file.exists()) {
            return;
        }
        File fileDir = new File(destinationDirPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        try (InputStream inputStream = context.getAssets().open(assetFilePath);
             FileOutputStream fileOutputStream = new FileOutputStream(desFilePathName)) {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int readCount = 0;
            while ((readCount = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, readCount);
            }

            Log.e("test", "copyFileFromAssetsuccess:" + file.getAbsolutePath());
        } catch (IOException e) {
            // Removes a partly written file so the existence check above does not treat it as
            // complete and the next call retries the copy.
            file.delete();
            e.printStackTrace();
            Log.e("test", "copyFileFromAssets" + "serro" + "0:" + e.getMessage());
        }
    }
    /**
     * Places three language data files in a tessdata folder under the OCR root path. It runs on
     * the main thread on every resume, but after the first successful copy each call stops at the
     * existence check.
     */
    private void copyOCRData(){
        String eng = PathUtils.getOrcRootPath()+File.separator+"tesserart/tessdata";
        copyFileFromAssets(this,"ocr/eng.traineddata", eng, "eng.traineddata");
        copyFileFromAssets(this,"ocr/spa.traineddata", eng, "spa.traineddata");
        copyFileFromAssets(this,"ocr/por.traineddata", eng, "por.traineddata");
    }
    /**
     * Touched only on the main thread: getPdfList increments it and the handler compares against
     * it. Example: a search starts request 3 and a resume then starts request 4; if request 3's
     * list arrives last, its arg1 of 3 is not 4, so it is dropped.
     */
    private int pdfListRequest;
    private void getPdfList(String key){
        // Captured in a final local so the worker thread reports the number of the request that
        // started it, not whatever the counter holds later.
        final int request = ++pdfListRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. The result travels with message 0, together with the
                // request number, and the handler stores it only if it is the latest request.
                List<PdfFile> list = DBService.getInstance().searchPdfFile(key);
                // Packs what=0, arg1=request number, arg2 unused and obj=result list into one
                // message delivered to the main-looper handler.
                handler.obtainMessage(0, request, 0, list).sendToTarget();
            }
        }).start();
    }
    /**
     * Shows the loading dialog, scans for PDFs through FileService on a worker thread, then sends
     * message 2 so the handler hides the dialog and reloads the list.
     */
    private void initExtendPdfFile(){
        showLoadingDialog(R.string.loading,false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileService fileService = new FileService();
                    fileService.scannerAllPdfs(getApplicationContext());
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Sent after the try/catch so the dialog is hidden and the list reloaded even when
                // the scan throws.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }
    public static void navThis(Context context){
        Intent intent = new Intent(context,MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Called from onResume, so it repeats every time the screen comes back to the foreground.
     */
    @Override
    protected void initData() {
        FirebaseUtils.logEvent("HOME_DISPLAY");

        FirebaseUtils.logEvent("ABT_ACTIVAT_BANNERADS_HOME_DISPLAY");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LauncherUtil.finishAcvivity();
        // Clears the adapter's list before the new query, so rows disappear until the handler
        // applies the result.
        pdfListAdapter.pdfFileList = null;
        pdfListAdapter.notifyDataSetChanged();
        PageListActivity.imageFileList = null;
        // The same null-key call that message 2 uses to reload the list after a scan.
        getPdfList(null);
        copyOCRData();
    }

    /**
     * Called from onCreate after setContentView. The adapter is built while pdfFileList is still
     * null; the handler later gives it the real list.
     */
    @Override
    protected void initView() {
        super.initView();
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pdfListAdapter = new PdfListAdapter(pdfFileList,this,null);
        pdfRecyclerView.setAdapter(pdfListAdapter);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuPopwindow();
            }
        });
        createPdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("HOME_CAMERA_TAP");
                // Stores the tip as seen, so the check at the end of initView keeps the tip hidden
                // on later launches.
                setSharedPreferences("isTip","1");
                tipTextView.setVisibility(View.GONE);
                // Above Lollipop the camera permission is checked first; a request sent with code
                // 102 continues in onRequestPermissionsResult, which opens the camera when access
                // is granted.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {//高于安卓5.0
                    //权限判断
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                        //权限还没有授予，需要在这里写申请权限的代码
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 102);
                    } else {
                        Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }else{
                    Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });
        // Logs the tap and returns false so the EditText still receives the touch and takes focus
        // as usual.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    FirebaseUtils.logEvent("HOME_SEARCHBOX_TAP");
                }
                return false;
            }
        });
        // Only Done and Next run a search; other actions return false and keep their default
        // handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //隐藏键盘
                if(actionId== EditorInfo.IME_ACTION_DONE||actionId==EditorInfo.IME_ACTION_NEXT){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!=null){
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // An empty box gives an empty string here, not null as the resume and scan
                    // reloads pass.
                    String key = searchEditText.getText().toString();
                    getPdfList(key);
                    return true;
                }
                return false;
            }
        });
        img_vip.setOnClickListener(v->{

            FirebaseUtils.logEvent("HOME_CROWNICON_TAP");

            VipActivity.navThis(mCtx,"home_vipIcon");
        });
        // The tip stays visible until the camera button stores "1" under isTip.
        if (!"1".equals(getSharedPreferences("isTip"))){
            tipTextView.setVisibility(View.VISIBLE);
        }else {
            tipTextView.setVisibility(View.GONE);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 on Android 11 and later returns from the all-files-access settings screen,
        // so the result code is ignored and the access check is made again here.
        if (requestCode==100&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            if (Environment.isExternalStorageManager()) {
                Intent intent = new Intent(MainActivity.this, ImportActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this,R.string.tip29,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_main);
        IntentFilter intent = new IntentFilter();
        intent.addAction("ACTION_SUBSCRIBE_SUCCESS");
        intent.addAction("ACTION_UPDATE_PDF_PASSWORD");
        // Registered before initView and removed in onDestroy. RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering these actions.
        mCtx.registerReceiver(mBroadcastRecv, intent, Context.RECEIVER_NOT_EXPORTED);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCtx.unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the exit dialog is showing, back dismisses it and then falls through to default
        // handling. If a native ad is available, a new exit dialog is shown and the key is
        // consumed. Otherwise the key passes straight to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDialogExit != null && mDialogExit.isShowing()) {
                mDialogExit.dismiss();
            }else if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
                mDialogExit = new DialogExit(MainActivity.this);
                mDialogExit.showDialogView(getWindow().getDecorView());
                return true;
            }

            // Runs only when the key was not consumed above, and clears the application's
            // background flag one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PdfApplication.sharedInstance().isAppEnterBackground = false;
                }
            }, 1000);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, for example from an interrupted request, is treated the
        // same as a denial.
        switch (requestCode) {
            case 100://导入
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MainActivity.this, ImportActivity.class));
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                } else {
                    Toast.makeText(this,R.string.tip29,Toast.LENGTH_SHORT).show();
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CameraActivity.navThis(mCtx);
                } else {
                    //failured
                    Toast.makeText(this,R.string.tip21,Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }
    /**
     * Reloading here keeps the list current after returning from other screens, and the crown icon
     * is matched to GlobalSetting.isVip each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
        if (GlobalSetting.isVip){
            img_vip.setVisibility(View.INVISIBLE);
        }else {
            img_vip.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Prepares doodle parameters with an image path under the app's temp folder and a white pixel
     * array the size of the screen. With scale 1 a 1080x2400 display gives 2,592,000 ints, about
     * 10 MB. It then logs the normal and large memory classes.
     */
    private void test(){
        DoodleParams params = new DoodleParams();
        params.mImagePath = mCtx.getExternalFilesDir("temp").getAbsolutePath() + "/test.png";
        float scale = 1;
        int w = (int) (scale*mCtx.getResources().getDisplayMetrics().widthPixels);
        int h = (int) (scale * mCtx.getResources().getDisplayMetrics().heightPixels);
        int[] pixels = new int[w*h];
        for (int i = 0; i<pixels.length;i++){
            pixels[i] = Color.WHITE;
        }
        android.app.ActivityManager activityManager=(android.app.ActivityManager) this.getSystemService
                (Context.ACTIVITY_SERVICE);
        final int largeMemory = activityManager.getLargeMemoryClass();
        final int memory = activityManager.getMemoryClass();
        android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Logger.d(TAG,"largeMemoryClass = " + largeMemory);
        Logger.d(TAG, "memoryClass = " + memory);
    }
    /**
     * Bound to the main looper, so every case runs on the UI thread where views and adapter data
     * are changed.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Runs on the main thread. The list sent with the latest request's message is
                    // handed to the adapter, older results are dropped, and an empty result shows
                    // the "no files" view instead of the list.
                    if (msg.arg1 != pdfListRequest) {
                        break;
                    }
                    pdfFileList = (List<PdfFile>) msg.obj;
                    pdfListAdapter.pdfFileList = pdfFileList;
                    if (pdfFileList.size()==0){
                        ll_home_no_files.setVisibility(View.VISIBLE);
                    }else {
                        ll_home_no_files.setVisibility(View.GONE);
                    }
                    pdfListAdapter.notifyDataSetChanged();
                    break;
                // Starts the device scan, which later reports back through message 2.
                case 1:
                    initExtendPdfFile();
                    break;
                case 2:
                    hideLoadingDialog();
                    getPdfList(null);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tracks whether the popup is on screen. It is set true after showing and reset only by the
     * dismiss listener, so every way of closing the popup clears it.
     */
    private boolean isTopMenuShowing = false;
    private PopupWindow topMenuWindow = null;
    /**
     * Acts as a toggle: if the menu is already showing it is dismissed and nothing is rebuilt;
     * otherwise a new popup is inflated and shown under the settings icon.
     */
    private void showMenuPopwindow(){
        if(topMenuWindow != null && isTopMenuShowing){
            topMenuWindow.dismiss();
            return;
        }
        LayoutInflater menuInflater = getLayoutInflater();
        View menuView = menuInflater.inflate(R.layout.mk_pop_pdf_list_top_menu, null);
        RelativeLayout shareView = (RelativeLayout) menuView.findViewById(R.id.shareView);
        RelativeLayout rateView = (RelativeLayout) menuView.findViewById(R.id.rateView);
        RelativeLayout feedbackView = (RelativeLayout) menuView.findViewById(R.id.feedbackView);
        RelativeLayout versionView = (RelativeLayout) menuView.findViewById(R.id.versionView);
        //分享我们的应用
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every menu item first closes the popup so it does not stay over the screen that
                // is started.
                if(topMenuWindow != null && isTopMenuShowing){
                    topMenuWindow.dismiss();
                }
                Intent textShareIntent = new Intent();
                textShareIntent.setAction(Intent.ACTION_SEND);//设置为发送动作
                //添加分享的文字内容
                textShareIntent.putExtra(Intent.EXTRA_TEXT,"下载PDFMaker地址");
                textShareIntent.setType("text/plain");//设置分享文件类型
                startActivity(textShareIntent);
            }
        });
        //给我们评分
        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(topMenuWindow != null && isTopMenuShowing){
                    topMenuWindow.dismiss();
                }
                //获取包名
                String appPackageName = getPackageName();
                // Tries the store app's market scheme first and falls back to the web page only
                // when no activity handles that scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        //意见反馈
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(topMenuWindow != null && isTopMenuShowing){
                    topMenuWindow.dismiss();
                }
                // The catch covers devices with no mail app, which cause startActivity to throw; a
                // toast is shown instead.
                try{
                    Intent data = new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:feedback@mail.example"));
                    data.putExtra(Intent.EXTRA_SUBJECT, "PDFMaker问题反馈");
                    data.putExtra(Intent.EXTRA_TEXT, "请输入反馈内容");
                    startActivity(data);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,R.string.tip1,Toast.LENGTH_SHORT).show();
                }
            }
        });
        //当前app版本号
        TextView versionCodeTextView = (TextView) menuView.findViewById(R.id.versionCodeTextView);
        // The version code is concatenated with an empty string so the String overload of setText
        // is used, not the resource-id overload.
        versionCodeTextView.setText(LauncherUtil.getVersionCode(this) + "");
        // The width is fixed at 176dp converted to pixels, and the height wraps the menu content.
        topMenuWindow = new PopupWindow(menuView, DensityUtil.dip2px(176), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that outside touches and the back key can dismiss the
        // popup on older platform versions.
        topMenuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置popWindow弹出窗体可点击
        topMenuWindow.setFocusable(true);
        topMenuWindow.setOutsideTouchable(true);
        topMenuWindow.update();
        topMenuWindow.showAsDropDown(settingView);
        // The dismiss listener resets the flag however the popup closes, whether by an item, an
        // outside touch or back.
        topMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isTopMenuShowing = false;
            }
        });
        isTopMenuShowing = true;
    }

}
