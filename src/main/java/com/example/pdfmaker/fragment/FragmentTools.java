/*
 * Builds a tools page whose groups and tool cells come from the bundled tool_config.json asset,
 * rebuilt on every resume. Each cell carries a class_name tag, and one shared click listener turns
 * that tag into a permission request, a VIP prompt or navigation. Picking a file for the Word,
 * Excel or PPT tools returns through onActivityResult. The file is copied to a temp path off the
 * main thread, then a conversion job runs and reports back through callbacks matched by file path.
 * A banner ad, or a fallback promotional banner, is shown only to non-VIP users while the tools
 * page is the current tab.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfDocManagerSelectActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.model.BannerLoadSuccessMsg;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BannerHolderView;
import com.example.pdfmaker.view.DialogConvertProgress;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.viewmodel.ConvertViewModel;
import com.example.pdfmaker.vo.ImageFile;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The fields marked ViewInject are filled by the injection in setView, so they stay null until the
 * view has been created.
 */
@BindEventBus
@ContentView(R.layout.fragment_tools)
public class FragmentTools extends BaseFragment {

    @ViewInject(R.id.ll_container)
    LinearLayout ll_container;

    @ViewInject(R.id.adContainerView2)
    FrameLayout adContainerView;

    @ViewInject(R.id.rl_banner2)
    RelativeLayout  rl_banner;

    @ViewInject(R.id.bannerHV2)
    BannerHolderView bannerHV;

    /**
     * A new dialog is created for each conversion, and the conversion callbacks and onSuccess
     * always act on the most recent one.
     */
    DialogConvertProgress mDialogConvertProgress;

    ConvertViewModel mConvertModel;

    /**
     * Source tag saved by navPdfFileList once permission is granted, later passed on by
     * getPdfFile.
     */
    String mszFrom = "";

    /**
     * Class name of the last tool tapped, which onActivityResult reads to choose the conversion
     * target for the returned file.
     */
    String  mszClickClassName = "";

    /**
     * Looks up a resource by name in the app package; getIdentifier returns 0 when no match
     * exists, so an unknown name yields null and the caller sets a null background or image.
     */
    private Drawable getDrawableByStringName(String szName, String szType){
        int resideId = this.getResources().getIdentifier(szName, szType, mCtx.getPackageName());
        if (resideId == 0) return null;
        return this.getResources().getDrawable(resideId);
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Hands a copied PDF to ToolsUtils with the source tag recorded by the last navPdfFileList,
     * and returns early for an empty path.
     */
    private void getPdfFile(String path){
        if (Utility.isNullOrEmpty(path)) {
            return;
        }
        ToolsUtils.shareInstance(mCtx).handPdfToImage(path, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List<ImageFile> fileList) {

            }
        });
    }

    /**
     * Parses a JSON array of groups, each with a name and a children array, and builds one titled
     * table per group with four cells per row.
     */
    private void initLayout(String szJson) {
        // onResume calls this on every resume, so the old groups are cleared first or they would
        // pile up.
        ll_container.removeAllViews();

        try {
            JSONArray arrayContainer = new JSONArray(szJson);

            for (int i = 0; i < arrayContainer.length(); i++) {
                JSONObject jsonObjectRow = arrayContainer.optJSONObject(i);
                View containerView = LayoutInflater.from(mCtx).inflate(R.layout.item_tools_container, null);
                TextView tv_title = containerView.findViewById(R.id.tv_title);
                TableLayout tl_container = containerView.findViewById(R.id.tl_container);
                String szTitle = jsonObjectRow.optString("name");
                tv_title.setText(StringUtil.getRsString(mCtx, szTitle));

                JSONArray arrayChildren = jsonObjectRow.optJSONArray("children");

                // Pads children up to a multiple of four with "empty" entries so every row has
                // four cells; for example six children give remainder 2, two placeholders are
                // added, and eight cells fill two rows.
                int  nRemainder = arrayChildren.length() % 4;
                if (nRemainder != 0) {
                    for (int j = 0; j < 4 - nRemainder; j ++) {
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("name", "empty");
                        arrayChildren.put(jsonItem);
                    }
                }

                // Steps four entries at a time; the padding above guarantees j + 3 is in range for
                // every row.
                for (int j = 0; j < arrayChildren.length(); j += 4) {
                    TableRow row = new TableRow(mCtx);
                    TableLayout.LayoutParams param = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    // Every row gets a 20dp bottom margin, and every row after the first also gets
                    // a 10dp top margin.
                    param.bottomMargin = Utility.dip2px(mCtx, 20);
                    if (j > 0) {
                        param.topMargin = Utility.dip2px(mCtx, 10);
                    }
                    row.setLayoutParams(param);

                    insertRow(row, arrayChildren.optJSONObject(j));
                    insertRow(row, arrayChildren.optJSONObject(j + 1));
                    insertRow(row, arrayChildren.optJSONObject(j + 2));
                    insertRow(row, arrayChildren.optJSONObject(j + 3));

                    tl_container.addView(row);
                }

                ll_container.addView(containerView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one tool cell from a child entry: image_res_name is resolved as a mipmap for the
     * icon and drawable_res_name as a drawable for its background.
     */
    private void insertRow(TableRow row, JSONObject jsonObjectChild) {
        String szName = jsonObjectChild.optString("name");
        String szResName = jsonObjectChild.optString("image_res_name");
        String szStringRes = jsonObjectChild.optString("drawable_res_name");
        String szClassName = jsonObjectChild.optString("class_name");
        String szTag = jsonObjectChild.optString("tag");
        boolean bIsVipOnly = jsonObjectChild.optBoolean("request_vip");

        View itemTool = LayoutInflater.from(mCtx).inflate(R.layout.item_tools, null);
        ImageView img_vip = itemTool.findViewById(R.id.img_vip);
        // The VIP badge appears only when the entry sets request_vip and the user is not VIP;
        // optBoolean gives false when the key is absent, so placeholders never show it.
        if (bIsVipOnly) {
            if (! GlobalSetting.isVip) {
                img_vip.setVisibility(View.VISIBLE);
            }
        }

        // Zero width with weight 1 makes the four cells of a row share the width equally.
        TableRow.LayoutParams  param = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        itemTool.setLayoutParams(param);

        // "empty" placeholders only take up space in the row
        if (!"empty".equals(szName)) {
            ImageView img_icon = itemTool.findViewById(R.id.img_icon);
            Drawable background = getDrawableByStringName(szStringRes, "drawable");
            img_icon.setBackground(background);

            Drawable drawable = getDrawableByStringName(szResName, "mipmap");
            img_icon.setImageDrawable(drawable);
            // The tag carries class_name, which toolsOnClicked reads to decide what the tap does.
            img_icon.setTag(szClassName);
            img_icon.setOnClickListener(toolsOnClicked());

            TextView tv_name = itemTool.findViewById(R.id.tv_name);
            tv_name.setText(StringUtil.getRsString(mCtx, szName));

            LinearLayout ll_container = itemTool.findViewById(R.id.ll_container);
            // A tap anywhere in the cell is forwarded to the icon, so it reaches the same
            // tag-based handler.
            ll_container.setOnClickListener(view -> img_icon.callOnClick());
        }

        row.addView(itemTool);
    }

    @Override
    public void initData(View pView) {
    }

    @Override
    public void initControl(View pView) {
        // The fallback banner opens the VIP screen with an empty source string when tapped.
        bannerHV.setStyle(1);
        bannerHV.setOnClickListener(v -> {
            {
                VipActivity.navThis(mCtx, "");
            }
        });
        GoogleAdsUtils.getInstance().resetLoadingTipSize(bannerHV);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful file picks are handled; a cancelled pick is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ConstValue.RQ_BROWSE_FILE && data != null) {
                Uri uri = data.getData();

                mProgressDlg.showDialog();
                // Copying the picked content can be slow, so it runs on the thread pool while the
                // progress dialog is shown.
                ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream inputStream = mCtx.getContentResolver().openInputStream(uri);

                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

                            // The temp copy keeps the last segment of the URI path as its name, so
                            // picking a file with the same name again reuses that path.
                            String  szSavePath = PathUtils.getFileTmpPath() + File.separator
                                    + Utility.getLastFileName(uri.getPath(), true);

                            Utility.copyFile(inputStream, new File(szSavePath));

                            ((Activity)mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDlg.closeProgressDlg();
                                    // The conversion format follows the tool tapped last: docx for
                                    // Word, xls for Excel, ppt for PPT; any other tool passes the
                                    // copy to getPdfFile.
                                    if ("PdfExportToWordActivity".equals(mszClickClassName)) {
                                        FirebaseUtils.logEvent("TOOLS_PDF2WORD_TAP");
                                        FirebaseUtils.logEvent("WORD_UPLOADPDF_START");
                                        showConvertProgress(szSavePath, "docx");
                                        // Queues a timeout message after 15000 ms (15 seconds);
                                        // the conversion callbacks remove it, so it fires only if
                                        // no result arrives in time.
                                        handler.sendEmptyMessageDelayed(1001, 15000);
                                    } else if ("PdfExportToExcelActivity".equals(mszClickClassName)) {
                                        FirebaseUtils.logEvent("TOOLS_PDF2EXCEL_TAP");
                                        FirebaseUtils.logEvent("EXCEL_UPLOADPDF_START");
                                        showConvertProgress(szSavePath, "xls");
                                        handler.sendEmptyMessageDelayed(1002, 15000);
                                    } else if ("PdfExportToPPTActivity".equals(mszClickClassName)){
                                        FirebaseUtils.logEvent("TOOLS_PDF2PPT_TAP");
                                        FirebaseUtils.logEvent("PPT_UPLOADPDF_START");
                                        showConvertProgress(szSavePath, "ppt");
                                        handler.sendEmptyMessageDelayed(1003, 15000);
                                    } else {
                                        getPdfFile(szSavePath);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ((Activity)mCtx).runOnUiThread(() -> {
                                mProgressDlg.closeProgressDlg();
                                Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                            });
                        }

                    }
                });
            }
        }

    }

    /**
     * Set by showAd; once a banner has been shown, later load events no longer trigger another
     * attempt.
     */
    private boolean showBannerSuccess = false;

    /**
     * Delivered on the main thread; reacts only while the page is on show and no banner has yet
     * been shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BannerLoadSuccessMsg msg) {
        if (msg != null) {
            if (isOnShow) {
                if (! showBannerSuccess) {
                    showAd();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reads the whole asset in one read call sized by available(), then decodes it as
            // UTF-8 for initLayout.
            InputStream in = mCtx.getAssets().open("tool_config.json");
            int lenght = in.available();
            byte[]  buffer = new byte[lenght];
            in.read(buffer, 0, lenght);
            in.close();
            initLayout(new String(buffer, "utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // VIP users get no ads: the banner area is hidden, and a banner already placed in the
        // container is removed and released.
        if (GlobalSetting.isVip) {
            rl_banner.setVisibility(View.GONE);

            if (adContainerView.getChildCount() > 0) {
                if (adContainerView.getChildAt(0) instanceof AdView) {
                    adContainerView.removeAllViews();
                    GoogleAdsUtils.getInstance().releaseBanner();
                }
            }
        } else {
            showAd();
        }
    }

    /**
     * The Handler(Callback) constructor binds to the looper of the thread that creates the
     * fragment. Each timeout code only logs its event and does not close the conversion dialog;
     * returning false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1001) {
                FirebaseUtils.logEvent("WORD_TIMEOUT");
            } else if (message.what == 1002) {
                FirebaseUtils.logEvent("EXCEL_TIMEOUT");
            } else if (message.what == 1003) {
                FirebaseUtils.logEvent("PPT_TIMEOUT");
            }
            return false;
        }
    });

    @Override
    public View setView(LayoutInflater pInflater) {
        // xUtils injection inflates the layout named by ContentView and fills the ViewInject
        // fields before the view is returned.
        return x.view().inject(this, pInflater, null);
    }

    /**
     * Asks the host activity for storage permission and opens the document picker only if it is
     * granted; the cast requires the host to be NewTabMainActivity.
     */
    private void navPdfDocManagerSelect(String fromWhere){
        ((NewTabMainActivity)mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                PdfDocManagerSelectActivity.navThis(mCtx, fromWhere);
            }
        });
    }

    private void navPdfFileList(String fromWhere){
        ((NewTabMainActivity)mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                // The source tag is stored only after permission is granted, so a denied request
                // keeps the previous tag.
                mszFrom = fromWhere;
                PdfFileListActivity.navThis(mCtx, fromWhere);
            }
        });
    }

    /**
     * Runs on the UI thread and does nothing if the activity is finishing or the progress dialog
     * is no longer showing, so a result that arrives after the dialog is closed is dropped.
     */
    private void onSuccess(String szSavedPath, String szToFormat) {
        ((Activity)mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (! ((Activity)mCtx).isFinishing() && mDialogConvertProgress.isShowing()) {
                    mDialogConvertProgress.dismiss();
                    // An empty saved path counts as a failure even though the job reported
                    // completion.
                    if (! Utility.isNullOrEmpty(szSavedPath)) {
                        ViewUtils.showConvertSuccess(mCtx, szSavedPath, szToFormat);
                        if ("docx".equals(szToFormat)) {
                            FirebaseUtils.logEvent("WORD_DOWNLOADPDF_OK");
                        } else if ("xls".equals(szToFormat)) {
                            FirebaseUtils.logEvent("EXCEL_DOWNLOADPDF_OK");
                        } else if ("ppt".equals(szToFormat)) {
                            FirebaseUtils.logEvent("PPT_DOWNLOADPDF_OK");
                        }
                    } else {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                    }
                }
            }
        });
    }

    /**
     * The file path serves both as the job key and as the dialog tag, and the job is started on a
     * new thread.
     */
    private void showConvertProgress(final String filePath, final String szToFormat) {
        mDialogConvertProgress = new DialogConvertProgress(mCtx);
        mDialogConvertProgress.showDialogView();
        mDialogConvertProgress.setTag(filePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mConvertModel = ConvertViewModel.sharedInstance();
                // The shared ConvertViewModel may report on other jobs too, so each callback
                // compares the returned key with this file path and ignores any other.
                mConvertModel.startConvertJob(filePath, filePath, szToFormat, new ConvertViewModel.IOnConvertFinishedCallback() {
                    @Override
                    public void onConvertFinished(String szKey, String szSavedPath) {
                        // Pending timeout messages are cleared before the key check, so a result
                        // for any job cancels the timeout log.
                        handler.removeCallbacksAndMessages(null);
                        if (Utility.getSafeString(szKey).equals(filePath)) {
                            onSuccess(szSavedPath, szToFormat);
                        }
                    }

                    @Override
                    public void onFailed(String szKey) {
                        handler.removeCallbacksAndMessages(null);
                        if (Utility.getSafeString(szKey).equals(filePath)) {
                            ((Activity)mCtx).runOnUiThread(new Runnable() {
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
     * Returns the single listener shared by all tool cells; it dispatches on the class name in the
     * view tag and records it in mszClickClassName.
     */
    private View.OnClickListener toolsOnClicked() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each branch logs a tap event first, then requests the camera or storage
                // permission through the host activity before navigating; an unknown class name
                // only updates the recorded name.
                String szClassName = Utility.getSafeString(view.getTag());
                mszClickClassName = szClassName;

                if ("ScanIdCardActivity".equals(szClassName)) { // 证件
                    FirebaseUtils.logEvent("TOOLS_IDCARD_TAP");
                    ((NewTabMainActivity)mCtx).onRequestPermissionCamera(new IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            NewCameraActivity.navThis(mCtx, "scanIdCard", "idCard_Double");
                        }
                    });

                } else if ("NoShadowActivity".equals(szClassName)) { // 无影
                    FirebaseUtils.logEvent("TOOLS_REMOVESHADOW_TAP");
                    ((NewTabMainActivity)mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            ImportActivity.navThis(mCtx, "noShadow", null, null);
                        }
                    });

                } else if ("ImageToTextActivity".equals(szClassName)) { // 图片转文字
                    FirebaseUtils.logEvent("TOOLS_IMAGE2TEXT_TAP");
                    ((NewTabMainActivity) mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            NewCameraActivity.navThis(mCtx, "imageToText");
                        }
                    });

                } else if ("ImportPictureActivity".equals(szClassName)) {
                    FirebaseUtils.logEvent("TOOLS_IMPORTPICTURE_TAP");
                    ((NewTabMainActivity) mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            ImportActivity.navThis(mCtx, "doc", null, null);
                        }
                    });
                } else if ("PdfExportToImageActivity".equals(szClassName)) { // pdf转图片
                    FirebaseUtils.logEvent("TOOLS_PDF2IMAGE_TAP");
                    navPdfFileList("pdfToImage");

                } else if ("PdfToLongPictureActivity".equals(szClassName)) {
                    FirebaseUtils.logEvent("TOOLS_PDF2LONGPICTURE_TAP");
                    navPdfDocManagerSelect("pdfToLongImage");

                } else if ("PdfPasswordActivity".equals(szClassName)){ // pdf加密
                    FirebaseUtils.logEvent("TOOLS_PDFPASSWORD_TAP");
                    // Password and conversion tools are VIP-gated: non-VIP users see the VIP
                    // screen with a source string naming the tool.
                    if (! GlobalSetting.isVip) {
                        VipActivity.navThis(mCtx, "pdfToolsPassword");
                    } else
                    {
                        navPdfDocManagerSelect("pdfPassword");
                    }
                } else if ("PdfMergeActivity".equals(szClassName)){ // pdf合并文件
                    FirebaseUtils.logEvent("TOOLS_PDFMERGE_TAP");
                    ((NewTabMainActivity)mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                        @Override
                        public void onPermissionSuccess() {
                            PdfMergeActivity.navThis(mCtx);
                        }
                    });
                } else if ("PdfExtractingActivity".equals(szClassName)){ // pdf文件抽取
                    FirebaseUtils.logEvent("TOOLS_FILEEXTRACT_TAP");
                    navPdfDocManagerSelect("pdfExtract");

                } else if ("PdfWatermarkActivity".equals(szClassName)){ // pdf去水印
                    FirebaseUtils.logEvent("TOOLS_PDFWATERMART_TAP");
                    navPdfDocManagerSelect("pdfAntiWatermark");

                } else if ("PdfPageAdjustmentActivity".equals(szClassName)){ // pdf页面管理
                    FirebaseUtils.logEvent("TOOLS_FILEPAGEADJUST_TAP");
                    navPdfDocManagerSelect("pdfAdjustment");

                } else if ("PdfImportFileActivity".equals(szClassName)) { // pdf导入
                    FirebaseUtils.logEvent("TOOLS_IMPORTFILES_TAP");
                    navPdfFileList("importFiles");

                } else if ("PdfSignatureActivity".equals(szClassName)) { // pdf电子签名

                    FirebaseUtils.logEvent("TOOLS_PDFSIGN_TAP");
                    if (! GlobalSetting.isVip) {
                        VipActivity.navThis(mCtx, "pdfToolsSign");
                    }
                } else if ("PdfExportToWordActivity".equals(szClassName)) { // docx
                    FirebaseUtils.logEvent("TOOLS_PDF2WORD_TAP");
                    if (GlobalSetting.isVip) {
                        // For VIP users the file list opens with a source tag for the chosen
                        // format.
                        navPdfFileList("pdfToDoc");
                    } else
                    {
                        VipActivity.navThis(mCtx, "tool_pdf_to_word");
                    }
                } else if ("PdfExportToExcelActivity".equals(szClassName)) { // excel
                    FirebaseUtils.logEvent("TOOLS_PDF2EXCEL_TAP");
                    if (GlobalSetting.isVip) {
                        navPdfFileList("pdfToXls");
                    } else
                    {
                        VipActivity.navThis(mCtx, "tool_pdf_to_xls");
                    }

                } else if ("PdfExportToPPTActivity".equals(szClassName)) { // ppt
                    FirebaseUtils.logEvent("TOOLS_PDF2PPT_TAP");
                    if (GlobalSetting.isVip) {
                        navPdfFileList("pdfToPPT");
                    } else
                    {
                        VipActivity.navThis(mCtx, "tool_pdf_to_ppt");
                    }
                }
            }
        };
    }

    /**
     * Shows a banner only when the host's current page index is 2; the null check covers calls
     * that come before the views are injected.
     */
    public void showAd() {
        if (NewTabMainActivity.currentPageIndex != 2) {
            return;
        }

        if (adContainerView == null) {
            return;
        }
        adContainerView.setVisibility(View.VISIBLE);
        // If the ad banner cannot be shown, the ad container is hidden and the promotional banner
        // takes its place.
        showBannerSuccess = GoogleAdsUtils.getInstance().showBanner(adContainerView);

        if (!showBannerSuccess) {
            adContainerView.setVisibility(View.GONE);
            FirebaseUtils.logEvent("HOME_BANNERDEFAULT_DISPLAY");
            bannerHV.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the promotional banner's space in the layout while
            // the ad is visible.
            bannerHV.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Logs a display event each time the page is selected in the host.
        FirebaseUtils.logEvent("TOOLS_DISPLAY");
    }

}
