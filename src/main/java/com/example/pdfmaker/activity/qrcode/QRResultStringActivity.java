/*
 * Shows one decoded QR or barcode result and lets the user open it, share it or leave. onCreate
 * reads the result text, image path, time, format, meta and type from the launching intent.
 * initView then fills the views from a HistoryModel, which it builds from those extras when the
 * tag extra is 0, and intiEvents wires the three click targets. onClick dispatches the taps. Open
 * goes through onClickOpen, which picks either an ACTION_VIEW intent or a web search. Share sends
 * the shown text through the system chooser.
 */
package com.example.pdfmaker.activity.qrcode;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.BaseActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.HistoryModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 這邊根據接收到的解碼字串,判斷為URL則跳轉到瀏覽器,其他則以字串進行搜尋
 */
public class QRResultStringActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvResult;
    private LinearLayout openLayout;
    private LinearLayout shareLayout;

    private ImageView btnBack;
    /**
     * These defaults are replaced in onCreate by getStringExtra, which gives null for a key the
     * launching intent does not carry.
     */
    private String resultString = "";
    private String resultBitmapPath = null;
    private String resultCurrentTime = "";
    private String resultFormat = "";
    private String resultMeta = "";
    private String resultType = "";
    private TextView tvTime;
    private TextView tvFormat;
    private TextView tvMeta;
    private TextView tvType;
    private HistoryModel currentHistoryModel;
    /**
     * onCreate overwrites both fields. id falls back to 0 and tag to 1 when the extra is absent.
     * Only tag 0 makes initView assemble its own HistoryModel.
     */
    private int id = -1;
    private int tag = 1;
    private ImageView imgResult;
    private String barCodePath;

    /**
     * Must run after initView, because the three views it attaches this listener to are looked up
     * there.
     */
    private void intiEvents() {
        openLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        btnBack.setOnClickListener(this);

    }

    /**
     * 进行深度链接
     */
    private void onClickOpen() {
        // Logs the tap, and does nothing more when StringUtil.isEmpty reports the result empty.
        FirebaseUtils.logEvent("QRCODEEDIT_OPEN_TAP");
        if (!StringUtil.isEmpty(resultString)) {
            //以 http / market / https 开头则直接打开,以 www. 开头则添加 https://,其他则搜索
            if ((TextUtils.equals(resultString, "http")) ||
                    (TextUtils.equals(resultString, "market")) ||
                    (TextUtils.equals(resultString, "https"))) {
                // Only a result that is exactly the bare word http, market or https reaches this
                // branch, and it is sent to a web search rather than opened as a URI.
                jumpBrowser(resultString);
            } else if ((resultString.length() > 3 && resultString.substring(0, 4).equals("http")) ||
                    (resultString.length() > 5 && resultString.substring(0, 6).equals("market")) ||
                    (resultString.length() > 4 && resultString.substring(0, 5).equals("https"))) {
                Uri uri = Uri.parse(resultString);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no installed app can view the URI, falls back to a web search for the
                    // raw text.
                    jumpBrowser(resultString);
                }
            } else if (resultString.length() > 3 && resultString.substring(0, 4).equals("www.")) {
                String urlString = "https://" + resultString + "/";
                Uri uri = Uri.parse(urlString);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The fallback searches the original text, not the https URL built above.
                    jumpBrowser(resultString);
                }
            } else {
                // Anything else, such as plain words or a number, is searched as text.
                jumpBrowser(resultString);
            }
        }

    }

    /**
     * Writes bm as a JPEG at quality 80 into a qrbarcode-savePic folder under the app's external
     * cache, creating the folder and file when needed. FileOutputStream truncates, so an existing
     * file of the same name is replaced. Any exception is only logged, and the absolute path is
     * returned whether or not the write succeeded.
     */
    public static String saveFile(Bitmap bm, String fileName, Context context) {
        String path = context.getExternalCacheDir() + "/qrbarcode-savePic";
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(path, fileName);
        try {
            if (!myCaptureFile.exists()) {
                myCaptureFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            Log.e("test", "saveFileException:" + e.getMessage());
        }
        return myCaptureFile.getAbsolutePath();// filePath
    }

    @Override
    public void initView() {
        // With tag 0 the model is assembled from the extras read in onCreate. Every view below
        // reads from currentHistoryModel, so it must already be set at this point.
        if (tag == 0) {
            currentHistoryModel = new HistoryModel();
            currentHistoryModel.setText(resultString);
            currentHistoryModel.setTime(resultCurrentTime);
            currentHistoryModel.setPath(resultBitmapPath);
            currentHistoryModel.setFormat(resultFormat);
            currentHistoryModel.setMeta(resultMeta);
            currentHistoryModel.setType(resultType);
        }
        tvResult = (TextView) findViewById(R.id.handle_result_tv);
        tvResult.setText(currentHistoryModel.getText());

        imgResult = (ImageView) findViewById(R.id.handle_result_img);

        // decodeFile returns null when the file at the path cannot be decoded, and in that case
        // the image view keeps its layout default.
        Bitmap bitmap = BitmapFactory.decodeFile(currentHistoryModel.getPath());

        if (bitmap != null) {
            imgResult.setImageBitmap(bitmap);
        }


        openLayout = (LinearLayout) findViewById(R.id.handle_open_layout);
        shareLayout = (LinearLayout) findViewById(R.id.handle_share_layout);

        btnBack = (ImageView) findViewById(R.id.handle_btn_back);

        tvTime = (TextView) findViewById(R.id.handle_Time_tv2);
        tvTime.setText(currentHistoryModel.getTime());

        tvFormat = (TextView) findViewById(R.id.handle_format_tv2);
        tvFormat.setText(currentHistoryModel.getFormat());

        tvMeta = (TextView) findViewById(R.id.handle_MetaData_tv2);
        tvMeta.setText(currentHistoryModel.getMeta());

        tvType = (TextView) findViewById(R.id.handle_Type_tv2);
        tvType.setText(currentHistoryModel.getType());
    }

    /**
     * 跳转进入到浏覧器中信息
     *
     * @param url
     */
    public void jumpBrowser(String url) {
        // Always asks for a web search with url as the query, even when url is a web address. The
        // launching intent's SearchManager.APP_DATA bundle is passed on when present. If the
        // search cannot start, for example because no app handles it, the exception is swallowed
        // and the tap has no visible effect.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(SearchManager.QUERY, url);
        Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            intent.putExtra(SearchManager.APP_DATA, appData);
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
        }

    }

    @Override
    public void onBackClick(View view) {
        // Logs the back tap, then leaves the actual navigation to BaseActivity.
        FirebaseUtils.logEvent("QRCODEEDIT_BACK_TAP");
        super.onBackClick(view);
    }

    @Override
    public void onClick(View v) {
        //打开deeplink
        if (v == openLayout) {
            onClickOpen();
        } else if (v == shareLayout) {
            //调用share
            onClickShare(currentHistoryModel.getText());
        } else if (v == btnBack) {
            // The in-layout back arrow goes to showRateDialog instead of onBackClick.
            showRateDialog();
        }
    }


    /**
     * 弹出系统的分享Dialog
     *
     * @param text
     */
    public void onClickShare(String text) {
        // Shares the text displayed in tvResult, which initView set from the model's text.
        FirebaseUtils.logEvent("QRCODEEDIT_SHARE_TAP");
        share(tvResult.getText().toString());
    }

    /**
     * 以文本分享
     */
    public void share(String text) {
        // Sends a plain-text ACTION_SEND wrapped in a chooser titled with the app name, so the
        // user picks the target app each time.
        Intent textShareIntent = new Intent();
        textShareIntent.setAction(Intent.ACTION_SEND);
        textShareIntent.putExtra(Intent.EXTRA_TEXT, text);
        textShareIntent.setType("text/plain");
        startActivity(Intent.createChooser(textShareIntent, getResources().getString(R.string.app_name)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUtils.logEvent("QRCODEEDIT_DISPLAY");
        // The layout is set before initView because every findViewById there depends on it.
        // intiEvents comes last because it uses the views found in initView.
        setContentView(R.layout.activity_qr_resultstring);

        resultBitmapPath = getIntent().getStringExtra("resultBitmapPath");
        resultString = getIntent().getStringExtra("resultString");
        resultCurrentTime = getIntent().getStringExtra("time");
        resultFormat = getIntent().getStringExtra("format");
        resultMeta = getIntent().getStringExtra("meta");
        resultType = getIntent().getStringExtra("type");
        id = getIntent().getIntExtra("id", 0);
        tag = getIntent().getIntExtra("tag", 1);

        ((TextView) findViewById(R.id.txv_common_title)).setText(R.string.qr_barcode);
        initView();
        intiEvents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    AlertDialog alertDialog = null;

}
