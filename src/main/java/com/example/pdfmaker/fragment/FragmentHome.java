/*
 * Home tab of the PDF app, hosted by NewTabMainActivity, whose permission requests, share sheets
 * and conversion dialogs it calls by casting the context. It loads the saved PDF list from
 * DBService on a worker thread, filtered by the search keyword, into mArrayDatas, which the list
 * adapter shares. Tool tiles are shown or hidden by a region flag and by membership, and each tile
 * asks for a permission before it opens a screen. onSharePdf stores a PDF and its page images, and
 * the share menu callbacks read them later, so it must run first. navPdfFileList records the
 * chosen tool in mszFrom, and onActivityResult later uses it to choose what to do with a browsed
 * file. Ad banner state is kept in step with membership, lifecycle calls and EventBus messages.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ZipUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfDocManagerSelectActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.callback.OnSharePdfCallback;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.model.BannerLoadSuccessMsg;
import com.example.pdfmaker.model.CropHomeTopView;
import com.example.pdfmaker.model.HomeBannerShowSuccess;
import com.example.pdfmaker.model.VipSuccessMsg;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BannerHolderView;
import com.example.pdfmaker.view.DialogConvertProgress;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.viewmodel.ConvertViewModel;
import com.example.pdfmaker.viewmodel.DataViewModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@BindEventBus
@ContentView(R.layout.fragment_home)
public class FragmentHome extends BaseFragment implements OnSharePdfCallback {

    /**
     * Built once in initControl over the same mArrayDatas instance. thread_query changes that list
     * in place and then notifies, so the field must never point to a new list object or the
     * adapter would show stale rows.
     */
    private PdfListAdapter pdfListAdapter;
    final String TAG = this.getClass().getName();

    @ViewInject(R.id.settingView)
    private ImageView settingView;

    @ViewInject(value = R.id.pdfRecyclerView)
    private RecyclerView pdfRecyclerView;

    @ViewInject(R.id.searchEditText)
    private EditText searchEditText;

    @ViewInject(R.id.searchAllView)
    private RelativeLayout searchAllView;

    /**
     * Backing list for pdfListAdapter. It is only changed on the main thread, in thread_query's
     * onSuccess, where it is cleared and refilled from each query result.
     */
    private List<PdfFile> mArrayDatas = new ArrayList<>();
    /**
     * Keyword passed to searchHomePdfFile. onSearch sets it from the search box, and onSelected
     * and onResume reset it to empty along with the box text.
     */
    String szKeyword = "";
    /**
     * Counts calls to onSelected. The first call logs no display event; each later one can.
     */
    int nVisibleCount = 0;

    /**
     * The PDF-to-Word, Excel and PPT tiles and the recognize-text tile are shown only when
     * RichCountryUtils reports true. The four ll_home_* and long-picture tiles are shown only when
     * it reports false, so exactly one set is visible.
     */
    @ViewInject(R.id.ll_pdf_to_word)
    LinearLayout ll_pdf_to_word;


    @ViewInject(R.id.ll_pdf_to_excel)
    LinearLayout ll_pdf_to_excel;


    @ViewInject(R.id.ll_pdf_to_ppt)
    LinearLayout ll_pdf_to_ppt;


    @ViewInject(R.id.ll_recognize_text)
    LinearLayout ll_recognize_text;
    /**
     * Crown icon, visible only for non-members (see setView). Tapping it opens the membership
     * screen.
     */
    @ViewInject(R.id.img_vip)
    ImageView img_vip;


    /**
     * Small member badges on the paid conversion tiles. setView sets them INVISIBLE rather than
     * GONE for members, so the tile layout keeps its space either way.
     */
    @ViewInject(R.id.img_small_word_vip)
    ImageView img_small_word_vip;


    @ViewInject(R.id.img_small_excel_vip)
    ImageView img_small_excel_vip;


    @ViewInject(R.id.img_small_ppt_vip)
    ImageView img_small_ppt_vip;

    @ViewInject(R.id.img_small_recognize_text_vip)
    ImageView img_small_recognize_text_vip;


    /**
     * Its visibility is never changed here, so the ID card tile shows in both region layouts.
     */
    @ViewInject(R.id.ll_home_id_card)
    LinearLayout ll_home_id_card;


    @ViewInject(R.id.ll_home_import_files)
    LinearLayout ll_home_import_files;

    @ViewInject(R.id.ll_home_recognize_text)
    LinearLayout ll_home_recognize_text;

    @ViewInject(R.id.ll_home_pdf_password)
    LinearLayout ll_home_pdf_password;

    @ViewInject(R.id.ll_pdf_to_long_pic)
    LinearLayout ll_pdf_to_long_pic;

    /**
     * Empty-state view. refreshView shows it only when the query returned no rows.
     */
    @ViewInject(R.id.ll_home_no_files)
    LinearLayout ll_home_no_files;

    /**
     * Each of these icons sits inside a parent tile. initControl makes the parent forward taps
     * with performClick, so the whole tile runs the icon's handler.
     */
    @ViewInject(R.id.iv_pdf_to_image)
    ImageView iv_pdf_to_image;

    @ViewInject(R.id.iv_pdf_to_long_picture)
    ImageView iv_pdf_to_long_picture;

    @ViewInject(R.id.iv_pdf_merge)
    ImageView iv_pdf_merge;

    @ViewInject(R.id.iv_pdf_watermark)
    ImageView iv_pdf_watermark;

    @ViewInject(R.id.iv_image_to_pdf)
    ImageView iv_image_to_pdf;

    /**
     * Built-in fallback banner. showAd shows it when no ad banner could be placed, and hides it
     * (INVISIBLE) when one could.
     */
    @ViewInject(R.id.bannerHV)
    BannerHolderView bannerHV;

    @ViewInject(R.id.rl_banner)
    RelativeLayout rl_banner;

    /**
     * Holds the ad banner view. onResume strips it for members, and showAd shows or hides it
     * depending on whether the banner loaded.
     */
    @ViewInject(R.id.adContainerView)
    FrameLayout adContainerView;

    @ViewInject(R.id.my_template)
    TemplateView my_template;

    @ViewInject(R.id.nativeBannerRe)
    RelativeLayout nativeBannerRe;

    @Override
    public View setView(LayoutInflater layoutInflater) {
        // xUtils inflates the @ContentView layout with no parent and fills every @ViewInject
        // field. The root goes into the inherited view field, so the injected fields can be used
        // only after this returns.
        view = x.view().inject(this, layoutInflater, null);
        return view;
    }

    /**
     * mszSharePdfPath and mszPdfPath are filled from PathUtils on each onSharePdf call.
     */
    private String mszSharePdfPath = "";
    private String mszPdfPath = "";
    /**
     * Tool key saved by navPdfFileList after permission is granted. onActivityResult maps
     * "pdfToDoc", "pdfToXls" and "pdfToPPT" to a conversion, and sends any other value, including
     * the initial "", to pdfConvertToImage.
     */
    String mszFrom = "";

    @Override
    public void initControl(View sender) {
        // The row count changes with every search, so the list is not marked as fixed size.
        pdfRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mCtx);
        pdfRecyclerView.setLayoutManager(linearLayoutManager);
        pdfListAdapter = new PdfListAdapter(mArrayDatas, mCtx, FragmentHome.this);
        pdfRecyclerView.setAdapter(pdfListAdapter);

        // Chooses between the two tile sets. For example, true shows Word/Excel/PPT/recognize and
        // hides import/recognize/password/long picture; false does the opposite.
        boolean bRichCountry = RichCountryUtils.getInstance().isRichCountry();
        if (bRichCountry) {//是

            ll_pdf_to_word.setVisibility(View.VISIBLE);
            ll_pdf_to_excel.setVisibility(View.VISIBLE);
            ll_pdf_to_ppt.setVisibility(View.VISIBLE);
            ll_recognize_text.setVisibility(View.VISIBLE);
            ll_home_import_files.setVisibility(View.GONE);
            ll_home_recognize_text.setVisibility(View.GONE);
            ll_home_pdf_password.setVisibility(View.GONE);
            ll_pdf_to_long_pic.setVisibility(View.GONE);
        } else {
            ll_pdf_to_word.setVisibility(View.GONE);
            ll_pdf_to_excel.setVisibility(View.GONE);
            ll_pdf_to_ppt.setVisibility(View.GONE);
            ll_recognize_text.setVisibility(View.GONE);

            ll_home_import_files.setVisibility(View.VISIBLE);
            ll_home_recognize_text.setVisibility(View.VISIBLE);
            ll_home_pdf_password.setVisibility(View.VISIBLE);
            ll_pdf_to_long_pic.setVisibility(View.VISIBLE);
        }

        // The crown opens the membership screen with source "doc", and each tap logs an event.
        img_vip.setOnClickListener(v -> {
            FirebaseUtils.logEvent("HOME_CROWN_TAP");
            VipActivity.navThis(mCtx, "doc");
        });

        //拍照识别文字
        iv_pdf_to_long_picture.setOnClickListener(v1 -> {
            // Despite the icon's name, this handler asks the host for camera permission and then
            // opens the camera in "imageToText" mode. The cast assumes the host is
            // NewTabMainActivity; any other host would throw ClassCastException.
            FirebaseUtils.logEvent(mCtx, "HOME_OCR_TAP");
            ((NewTabMainActivity) (mCtx)).onRequestPermissionCamera(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    NewCameraActivity.navThis(mCtx, "imageToText");
                }
            });
        });
        ((View) iv_pdf_to_long_picture.getParent()).setOnClickListener(v1 -> {
            // Forwards the tap to the icon so the event is logged and the permission asked in one
            // place, not twice.
            iv_pdf_to_long_picture.performClick();
        });

        //pdf转换图片
        iv_pdf_to_image.setOnClickListener(v1 -> {
            FirebaseUtils.logEvent(mCtx, "HOME_PDF2IMAGE_TAP");
            // Goes through navPdfFileList, so a granted permission also records "pdfToImage" in
            // mszFrom.
            navPdfFileList("pdfToImage");
        });
        ((View) iv_pdf_to_image.getParent()).setOnClickListener(v1 -> {
            iv_pdf_to_image.performClick();
        });


        //pdf文件合并
        iv_pdf_merge.setOnClickListener(v1 -> {
            // Merging needs storage permission; PdfMergeActivity opens only from the grant
            // callback.
            FirebaseUtils.logEvent(mCtx, "HOME_PDFMERGE_TAP");
            ((NewTabMainActivity) (mCtx)).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    PdfMergeActivity.navThis(mCtx);
                }
            });
        });
        ((View) iv_pdf_merge.getParent()).setOnClickListener(v1 -> {
            iv_pdf_merge.performClick();
        });

        //pdf加水印
        ((View) iv_pdf_watermark.getParent()).setOnClickListener(v1 -> {
            // Only the parent tile gets a listener here, and it logs the event and routes to the
            // document picker with key "pdfAntiWatermark".
            FirebaseUtils.logEvent("HOME_PDFWATERMARK_TAP");
            navPdfDocManagerSelect("pdfAntiWatermark");
        });


        //直接图转PDf
        iv_image_to_pdf.setOnClickListener(v1 -> {
            // Image-to-PDF asks for storage permission, then opens ImportActivity in "doc" mode
            // with no preset inputs.
            FirebaseUtils.logEvent(mCtx, "HOME_IMAGE2PDF_TAP");
            ((NewTabMainActivity) (mCtx)).onRequestPermissionStore(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    ImportActivity.navThis(mCtx, "doc", null, null);
                }
            });
        });
        ((View) iv_image_to_pdf.getParent()).setOnClickListener(v1 -> {
            iv_image_to_pdf.performClick();
        });

        // Paid tool: the tap is logged first, then members go to the file list as "pdfToDoc" and
        // others go to the membership screen tagged with this tool's source. Excel and PPT below
        // follow the same pattern.
        ll_pdf_to_word.setOnClickListener(v1 -> {
            FirebaseUtils.logEvent("HOME_PDF2WORD_TAP");
            if (GlobalSetting.isVip) {
                navPdfFileList("pdfToDoc");
            } else {
                VipActivity.navThis(mCtx, "home_pdf_to_doc");
            }
        });

        // Import logs no event and has no member check; it only needs storage permission through
        // navPdfFileList.
        ll_home_import_files.setOnClickListener(v1 -> {
            navPdfFileList("importFiles");
        });

        // Permissions are chained: camera is asked for only after storage is granted, and the
        // camera screen opens only after both.
        ll_home_recognize_text.setOnClickListener(v1 -> {
            ((NewTabMainActivity) (mCtx)).onRequestPermissionStore(() -> {
                ((NewTabMainActivity) (mCtx)).onRequestPermissionCamera(() -> {
                    NewCameraActivity.navThis(mCtx, "imageToText");
                });
            });
        });
        // The password and long-image tiles use the document picker, not the file list, so they
        // leave mszFrom unchanged.
        ll_home_pdf_password.setOnClickListener(v1 -> {
            navPdfDocManagerSelect("pdfPassword");
        });

        ll_pdf_to_long_pic.setOnClickListener(v1 -> {
            navPdfDocManagerSelect("pdfToLongImage");
        });
        ll_pdf_to_excel.setOnClickListener(v1 -> {
            FirebaseUtils.logEvent("HOME_PDF2EXCEL_TAP");
            if (GlobalSetting.isVip) {
                navPdfFileList("pdfToXls");
            } else {
                VipActivity.navThis(mCtx, "home_pdf_to_excel");
            }
        });

        ll_pdf_to_ppt.setOnClickListener(v1 -> {
            FirebaseUtils.logEvent("HOME_PDF2PPT_TAP");
            if (GlobalSetting.isVip) {
                navPdfFileList("pdfToPPT");
            } else {
                VipActivity.navThis(mCtx, "home_pdf_to_ppt");
            }
        });

        //ID卡拍摄
        ll_home_id_card.setOnClickListener(v1 -> {
            // ID card scan needs only camera permission and opens the camera in "scanIdCard" mode
            // with the double-sided "idCard_Double" option.
            FirebaseUtils.logEvent("HOME_IDCARD_TAP");
            ((NewTabMainActivity) (mCtx)).onRequestPermissionCamera(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    NewCameraActivity.navThis(mCtx, "scanIdCard", "idCard_Double");
                }
            });
        });
        // Only the keyboard's search action runs a query; it hides the keyboard and returns true
        // to consume the event. Every other action returns false and keeps its default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utility.hiddenInput(mCtx, searchEditText);
                    onSearch();
                    return true;
                }
                return false;
            }
        });

        bannerHV.setStyle(1);

        // Tapping the fallback banner opens the membership screen with an empty source and logs a
        // tap event.
        bannerHV.setOnClickListener(clickView -> {
            VipActivity.navThis(mCtx, "");
            FirebaseUtils.logEvent("HOME_BANNERDEFAULT_TAP");
        });
        GoogleAdsUtils.getInstance().resetLoadingTipSize(bannerHV);
    }

    /**
     * Storage permission comes first; the picker opens only from the grant callback, with szFrom
     * as its mode.
     */
    private void navPdfDocManagerSelect(String szFrom) {
        ((NewTabMainActivity) mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                PdfDocManagerSelectActivity.navThis(mCtx, szFrom);
            }
        });
    }

    /**
     * mszFrom is assigned only inside the grant callback, so a denied request leaves the previous
     * tool key in place for onActivityResult.
     */
    private void navPdfFileList(String from) {
        ((NewTabMainActivity) mCtx).onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                mszFrom = from;
                PdfFileListActivity.navThis(mCtx, from);
            }
        });

    }


    /**
     * Takes the box text exactly as typed as the new keyword and requeries on a worker thread.
     */
    public void onSearch() {
        szKeyword = searchEditText.getText().toString();
        thread_query();
    }


    /**
     * Initial list load, using the keyword as it stands (empty until a search runs).
     */
    @Override
    public void initData(View sender) {
        thread_query();
    }

    /**
     * Runs each time the home tab is selected. Display events are logged only from the second call
     * on (nVisibleCount above 0) and only when the host's camera-click flag is false. The search
     * box is null-checked before it is cleared, then the list is reloaded unfiltered by any
     * earlier keyword.
     */
    @Override
    public void onSelected() {
        if (nVisibleCount > 0) {
            if (!NewTabMainActivity.mIsCameraClick) {
                FirebaseUtils.logEvent("HOME_DISPLAY");
                FirebaseUtils.logEvent("ABT_ACTIVAT_BANNERADS_HOME_DISPLAY");
            }
        }
        nVisibleCount++;
        szKeyword = "";
        if (searchEditText != null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
        thread_query();
        super.onSelected();
    }

    /**
     * Brings the empty-state view and the host's camera tip in line with the current row count.
     * With 0 rows, the empty view shows and showHomeCameraTips(true) is called. With 3 rows, the
     * empty view hides, the stored camera-tip flag is cleared, and showHomeCameraTips(false) is
     * called.
     */
    public void refreshView() {
        if (mArrayDatas.size() == 0) {
            ll_home_no_files.setVisibility(View.VISIBLE);
        } else {
            ll_home_no_files.setVisibility(View.GONE);
            SpUtils.setHomeCameraTips(false);
        }
        // The tip is told to the host only when it is a NewTabMainActivity; b is true when rows
        // exist, and its negation is passed on.
        if (mCtx instanceof NewTabMainActivity) {
            boolean b = false;
            if (mArrayDatas.size() > 0) {
                b = true;
            }
            ((NewTabMainActivity) mCtx).showHomeCameraTips(b ? false : true);
        }
    }

    /**
     * The database search runs on ThreadUtils' CPU pool and reads szKeyword when the task
     * executes. The list, the adapter and the empty view are updated in onSuccess, which touches
     * views and so is relied on to run on the main thread. If queries overlap, the one that
     * finishes last sets the rows.
     */
    private void thread_query() {
        ThreadUtils.executeByCpu(new Utils.Task<List<PdfFile>>(null) {
            @Override
            public List<PdfFile> doInBackground() {
                return DBService.getInstance().searchHomePdfFile(szKeyword, false);
            }

            @Override
            public void onSuccess(List<PdfFile> result) {
                super.onSuccess(result);
                mArrayDatas.clear();
                mArrayDatas.addAll(result);
                pdfListAdapter.notifyDataSetChanged();
                refreshView();
            }
        });
    }


    /**
     * Kept so a membership purchase can refresh the menu while it is still open.
     */
    private PopupShareMenu shareDialog;


    /**
     * pdfFile and imageFileList are set by onSharePdf and read later by every share menu action,
     * by handleImageAndCreatePdf and by the copy, zip and email helpers. They hold the last PDF
     * shared from the list.
     */
    private PdfFile pdfFile;
    private ArrayList<ImageFile> imageFileList;
    private String mszSharePdfFileName;
    private String mszPdfFileName;

    /**
     * Saves the PDF and its page images for the menu actions, sets the shared and normal PDF
     * folders, uses the PDF's file name for both share names, and opens the share menu over the
     * host window's decor view.
     */
    @Override
    public void onSharePdf(List<ImageFile> imageFileList_, PdfFile pdfFile_) {
        XLog.i("-->onSharePdf");
        imageFileList = (ArrayList) imageFileList_;
        pdfFile = pdfFile_;
        mszSharePdfPath = PathUtils.getPdfSharedPath();
        mszPdfPath = PathUtils.getPdfPath();
        mszSharePdfFileName = pdfFile.fileName;
        mszPdfFileName = pdfFile.fileName;
        shareDialog = ViewUtils.showShareMenu(getActivity(), ((Activity) (mCtx)).getWindow().getDecorView(), pdfFile, imageFileList, onShareMenuCallback());
    }

    /**
     * Each menu entry produces a different artifact from the stored PDF and images.
     */
    private PopupShareMenu.IOnShareMenuCallback onShareMenuCallback() {
        return new PopupShareMenu.IOnShareMenuCallback() {
            @Override
            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU menu) {
                GlobalSetting.appLaunch = 0;
                switch (menu) {
                    case SHARE_MENU_PDF:

                        // A fresh progress dialog goes into the inherited mProgressDlg. Then the
                        // images are watermarked and the PDF is rebuilt on the disk IO thread. The
                        // callback may arrive off the main thread, so closing the dialog and the
                        // host's share sheet are posted to the main thread.
                        mProgressDlg = new ProgressDlg(mCtx);
                        mProgressDlg.showDialog();
                        handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                            @Override
                            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                                DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDlg.closeProgressDlg();
                                        ((NewTabMainActivity) (mCtx)).showShared(szPdfPath);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int size) {

                            }
                        });
                        break;
                    // Collects image paths, skipping add-mark placeholders. The zip-or-copy choice
                    // uses the full list size, placeholders included. For example, 10 entries with
                    // one placeholder give 9 paths but still take the zip branch; 9 entries give
                    // the copy branch.
                    case SHARE_MENU_MUL_IMAGE:
                        ArrayList<String> arrayPaths = new ArrayList<>();
                        for (ImageFile model : imageFileList) {
                            if (model.isAddMark()) {
                                continue;
                            }
                            arrayPaths.add(model.imagePath);
                        }
                        if (imageFileList.size() > 9) {
                            zipFile(arrayPaths);
                        } else {
                            copyAndShareFile(arrayPaths);
                        }
                        break;
                    case SHARE_MENU_IMAGE:
                        // Opens the long-image viewer in "pdfToLongImage" mode with the stored PDF
                        // and images.
                        PdfLongImageViewerActivity.navThis(mCtx, "pdfToLongImage", pdfFile, imageFileList);
                        break;
                    // Members rebuild the PDF and hand it to the host's docx conversion; "toShare"
                    // fills navOnPdf's first parameter. Others are sent to the membership screen.
                    case SHARE_MENU_WORD:
                        if (GlobalSetting.isVip)
                            navOnPdf("toShare", true);
                        else
                            VipActivity.navThis(mCtx, "pagelist_to_word");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Copies each image into the crop-image folder, named after the PDF, from ProgressDlg's
     * background step. The first copy gets the bare name and later ones get an index suffix: for a
     * PDF named "Scan" with a.jpg and b.png, the copies are "Scan.jpg" and "Scan(1).png". The new
     * paths then go to the host's multi-file share on the main thread.
     */
    private void copyAndShareFile(ArrayList<String> arrayPaths) {
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                ArrayList<String> imagesList = new ArrayList<>();

                for (int i = 0; i < arrayPaths.size(); i++) {
                    String szPath = arrayPaths.get(i);
                    String szNewPdfName = pdfFile.fileName;
                    if (i > 0) {
                        szNewPdfName += "(" + i + ")";
                    }
                    String szNewPath = PathUtils.getCropImagePath() + File.separator + szNewPdfName + "." + FileUtils.getFileExtension(szPath);
                    FileUtils.copy(szPath, szNewPath);

                    imagesList.add(szNewPath);

                }
                return imagesList;
            }

            @Override
            public void onMainExecute(Object object) {
                ArrayList<String> imagesList = (ArrayList<String>) object;
                ((NewTabMainActivity) mCtx).showMulShared(imagesList, pdfFile.fileName);
            }
        });

    }

    /**
     * Saves first, then builds: each image whose path is not "add" is watermarked with a running
     * index starting at 0, then PdfUtils.createPdf writes into the shared and normal PDF folders.
     * The PDF's file name is used for both output names, and its password is applied. Everything
     * runs on the disk IO thread, and the callback is passed straight to createPdf.
     */
    private void handleImageAndCreatePdf(boolean isShared, boolean bCloseProgress, OnCreatePdfCallback onCreatePdfCallback) {
        //先保存
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                for (ImageFile model : imageFileList) {
                    if ("add".equals(model.imagePath)) {
                        continue;
                    }
                    WatermarkUtils.createWatermarkImage(model, isShared, index++);
                }
                PdfUtils.createPdf(imageFileList, PathUtils.getPdfSharedPath(), PathUtils.getPdfPath(), pdfFile.fileName, pdfFile.fileName, pdfFile.password, isShared, bCloseProgress, pdfFile, onCreatePdfCallback);
            }
        });
    }

    /**
     * Reuses mProgressDlg, which must already exist. After the PDF is built, the main thread waits
     * 500 ms before closing the dialog (only when bCloseProgress is true). It then starts the
     * host's docx conversion when bWord is true, or opens an email otherwise.
     */
    private void navOnPdf(String szEmail, boolean bWord) {
        mProgressDlg.showDialog();
        handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bCloseProgress && mProgressDlg != null) {
                                    mProgressDlg.closeProgressDlg();
                                }
                                if (bWord) {
                                    ((NewTabMainActivity) mCtx).showConvertProgress(szPdfPath, "docx", szEmail, pdfFile.fileName);
                                } else
                                    showEmail(szEmail, szPdfPath, null);


                            }
                        }, 500);

                    }
                });
            }

            @Override
            public void onProgress(int size) {

            }
        });
    }

    /**
     * Builds a multi-attachment send intent with one recipient and the PDF name as subject. Its
     * type is "message/rfc822", so it targets email apps. Attachments are FileProvider URIs under
     * the "<package>.provider" authority, with read and write grants. A null imagesList attaches
     * just the PDF; otherwise the stored imageFileList's view images are attached. getUriForFile
     * throws IllegalArgumentException for a path outside the provider's configured roots.
     */
    private void showEmail(String szEmail, String szPdfPath, ArrayList<ImageFile> imagesList) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{szEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pdfFile.fileName);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();
        if (imagesList == null) {
            uris.add(FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(szPdfPath)));
        } else {
            for (ImageFile imageFile : imageFileList) {
                uris.add(FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(imageFile.getViewImagePath())));
            }
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.setType("message/rfc822");
        mCtx.startActivity(emailIntent);
    }


    /**
     * 多张图打包zip分享
     *
     * @param imageFileList
     */
    private void zipFile(ArrayList<String> imageFileList) {
        // Zipping runs in ProgressDlg's background step, and the share happens in onMainExecute.
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                // The zip is named after the PDF. If zipping throws, no path is returned and
                // nothing is shared.
                String szZipPath = PathUtils.getZipPath() + File.separator + pdfFile.fileName + ".zip";
                try {
                    ZipUtils.zipFiles(imageFileList, szZipPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return szZipPath;
            }

            @Override
            public void onMainExecute(Object object) {
                // Stops before sharing when the background step produced no zip path.
                if (Utility.isNullOrEmpty(Utility.getSafeString(object))) return;
                ((NewTabMainActivity) (mCtx)).showShared(Utility.getSafeString(object));
            }
        });
    }

    /**
     * Shared conversion model, fetched again on each conversion thread. It can report results for
     * any job it runs.
     */
    ConvertViewModel mConvertModel;

    DialogConvertProgress mDialogConvertProgress;

    /**
     * Shows a progress dialog tagged with the source path, then starts the conversion from a new
     * thread. The same path is passed as both source arguments. Results are matched by file path,
     * not by job.
     */
    private void showConvertProgress(String szPdfPath, String szToFormat) {
        mDialogConvertProgress = new DialogConvertProgress(mCtx);
        mDialogConvertProgress.showDialogView();
        mDialogConvertProgress.setTag(szPdfPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mConvertModel = ConvertViewModel.sharedInstance();
                mConvertModel.startConvertJob(szPdfPath, szPdfPath, szToFormat, new ConvertViewModel.IOnConvertFinishedCallback() {
                    @Override
                    public void onConvertFinished(String szFile, String szPdfSavePath) {

                        // Because the model is shared, a finish or failure for a different file is
                        // ignored here; only this path's results close the dialog.
                        if (!Utility.getSafeString(szFile).equals(szPdfPath)) {

                            return;
                        }
                        onSuccess(szPdfSavePath, szToFormat);

                    }

                    @Override
                    public void onFailed(String szFile) {
                        if (!Utility.getSafeString(szFile).equals(szPdfPath)) {

                            return;
                        }
                        ((Activity) (mCtx)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                                mDialogConvertProgress.dismiss();
                            }
                        });
                    }
                });
            }
        }).start();

    }


    /**
     * Acts only while the activity is not finishing and the progress dialog is still showing, so a
     * result after the user dismissed the dialog is dropped. An empty save path is treated as a
     * failed conversion.
     */
    private void onSuccess(String savePath, String toTypeStr) {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!((Activity) mCtx).isFinishing() && mDialogConvertProgress.isShowing()){
                    mDialogConvertProgress.dismiss();
                    if (!Utility.isNullOrEmpty(savePath)) {
                        ViewUtils.showConvertSuccess(mCtx, savePath, toTypeStr);
                    } else {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                    }
                }
            }
        });
    }

    /**
     * The global member flag is set before the null check, so even a null message turns membership
     * on. An open share menu is refreshed so its member-only entries update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VipSuccessMsg msg) {
        GlobalSetting.isVip = true;
        if (msg == null) return;
        if (shareDialog != null && shareDialog.isShowing())
            shareDialog.refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CropHomeTopView msg) {
    }

    /**
     * When a banner loads while this fragment is shown, showAd runs only if no banner is placed
     * yet. HomeBannerShowSuccess is then posted whenever the fragment is shown, whatever showAd
     * returned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BannerLoadSuccessMsg msg) {
        if (msg == null) return;
        if (isOnShow && !showBannerSuccess) {
            showAd();
        }
        if (isOnShow) {
            EventBus.getDefault().post(new HomeBannerShowSuccess());
        }
    }

    /**
     * On each resume, the member visuals are refreshed, the search is cleared and the list is
     * reloaded. Members lose the banner area, and a placed AdView is removed and released only
     * when it is the container's first child. Non-members get another showAd attempt.
     */
    @Override
    public void onResume() {
        super.onResume();
        setView();
        szKeyword = "";
        searchEditText.setText("");
        searchEditText.clearFocus();
        thread_query();
        if (GlobalSetting.isVip) {
            rl_banner.setVisibility(View.GONE);
            if (adContainerView.getChildCount() > 0 && adContainerView.getChildAt(0) instanceof AdView) {
                adContainerView.removeAllViews();
                GoogleAdsUtils.getInstance().releaseBanner();
            }
        } else {
            showAd();
        }
    }

    /**
     * Result of the last showBanner call; a true value stops the banner-load handler from placing
     * another banner.
     */
    private boolean showBannerSuccess = false;

    /**
     * Works only while the host's current page index is 0 and the container is injected. On
     * success the fallback banner becomes INVISIBLE, so its space is kept. On failure the
     * container is GONE, the fallback is shown and a default-banner display event is logged.
     */
    public void showAd() {
        if (NewTabMainActivity.currentPageIndex != 0) {
            return;
        }
        if (adContainerView == null) return;
        adContainerView.setVisibility(View.VISIBLE);

        showBannerSuccess = GoogleAdsUtils.getInstance().showBanner(adContainerView);
        if (showBannerSuccess) {
            bannerHV.setVisibility(View.INVISIBLE);
        } else {
            adContainerView.setVisibility(View.GONE);
            FirebaseUtils.logEvent("HOME_BANNERDEFAULT_DISPLAY");
            bannerHV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Members get no crown and a 16 dp right margin on the search box; non-members get the crown
     * and 9 dp. The four small member badges follow the same flag.
     */
    private void setView() {
        int rightMargin = 0;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
        if (GlobalSetting.isVip) {//是会员
            img_vip.setVisibility(View.GONE);
            rightMargin = Utility.dip2px(mCtx, 16);
        } else {//非会员
            img_vip.setVisibility(View.VISIBLE);
            rightMargin = Utility.dip2px(mCtx, 9);
        }
        params.rightMargin = rightMargin;
        if (GlobalSetting.isVip) {//是会员
            img_small_word_vip.setVisibility(View.INVISIBLE);
            img_small_excel_vip.setVisibility(View.INVISIBLE);
            img_small_ppt_vip.setVisibility(View.INVISIBLE);
            img_small_recognize_text_vip.setVisibility(View.INVISIBLE);
        } else {
            img_small_word_vip.setVisibility(View.VISIBLE);
            img_small_excel_vip.setVisibility(View.VISIBLE);
            img_small_ppt_vip.setVisibility(View.VISIBLE);
            img_small_recognize_text_vip.setVisibility(View.VISIBLE);
        }
    }

    @ViewInject(R.id.createPdfView)
    private RelativeLayout createPdfView;

    @ViewInject(R.id.cropRe)
    RelativeLayout cropRe;


    /**
     * 上传一张图
     */
    private void reportCapture() {
        if (SpUtils.hasReportHomeCrop()) {
            XLog.e("之前已上传");
            return;
        }

        ThreadUtils.getMainHandler().postDelayed(() -> {
            if (!isOnShow || !showBannerSuccess) return;

            SpUtils.saveReportHomeCrop();
            cropRe.post(() -> {
                try {
                    cropRe.setDrawingCacheEnabled(true);
                    cropRe.buildDrawingCache(true);
                    Bitmap bitmap = cropRe.getDrawingCache(true);
                    if (bitmap != null) {
                        String imagePath = BitmapUtils.saveImageResultPath(bitmap, PathUtils.getFileTmpPath());
                        XLog.e("banner截图路径：" + imagePath);
                        if (!StringUtil.isEmpty(imagePath)) {
                            DataViewModel.sharedInstance().feedback("", "", 13, imagePath);
                        }
                    }
                    cropRe.destroyDrawingCache();
                } catch (Exception e) {
                    //ignore
                }
            });
        }, 100);
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Only Activity.RESULT_OK (-1) and the browse request are handled. The picked content URI is
     * copied into the temp folder on the disk IO thread and then dispatched on mszFrom, as set by
     * the last navPdfFileList grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != -1) return;
        if (requestCode == ConstValue.RQ_BROWSE_FILE) {
            if (data == null) return;
            final Uri uri = data.getData();
            mProgressDlg.showDialog();
            DispatcherTask.runOnDiskIO(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = mCtx.getContentResolver().openInputStream(uri);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        String path = uri.getPath();
                        // The name comes from the DocumentFile if one can be built, otherwise from
                        // the URI path. new File(name).getName() keeps only the last segment, so
                        // "docs/a/report.pdf" becomes "report.pdf". An empty, "." or ".." result
                        // is replaced by a 17-digit timestamp.
                        DocumentFile file = DocumentFile.fromSingleUri(mCtx, uri);
                        String fileName = path;
                        if (file != null) {
                            fileName = file.getName();
                        }
                        if (fileName != null) {
                            fileName = new File(fileName).getName();
                            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                                fileName = simpleDateFormat.format(new Date());
                            }
                        }
                        String szNewPath = PathUtils.getFileTmpPath() + File.separator + fileName;
                        // The copy has to finish before the UI step, because the conversions and
                        // image export read szNewPath.
                        Utility.copyFile(inputStream, new File(szNewPath));
                        ((Activity) mCtx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDlg.closeProgressDlg();
                                // Word, Excel and PPT keys start a conversion to "docx", "xls" or
                                // "ppt". Any other key, including "pdfToImage", "importFiles" or
                                // "", goes to image export.
                                if ("pdfToDoc".equals(mszFrom)) {
                                    FirebaseUtils.logEvent("TOOLS_PDF2WORD_TAP");
                                    showConvertProgress(szNewPath, "docx");
                                } else if ("pdfToXls".equals(mszFrom)) {
                                    FirebaseUtils.logEvent("TOOLS_PDF2EXCEL_TAP");
                                    showConvertProgress(szNewPath, "xls");
                                } else if ("pdfToPPT".equals(mszFrom)) {
                                    FirebaseUtils.logEvent("TOOLS_PDF2PPT_TAP");
                                    showConvertProgress(szNewPath, "ppt");
                                } else {
                                    pdfConvertToImage(szNewPath);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure while opening, naming or copying closes the progress dialog
                        // and shows the conversion-failed toast.
                        e.printStackTrace();
                        ((Activity) mCtx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDlg.closeProgressDlg();
                                Utility.toastMakeError(mCtx, getResources().getString(R.string.convert_failed));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * An empty path is ignored. Otherwise ToolsUtils exports the PDF's pages as images in the mode
     * named by mszFrom.
     */
    private void pdfConvertToImage(String szPdfPath) {
        if (Utility.isNullOrEmpty(szPdfPath)) return;
        ToolsUtils.shareInstance(mCtx).handPdfToImage(szPdfPath, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List<ImageFile> list) {
            }
        });
    }

    private void showSharePanel(String savePath) {
        Uri uri = FileProvider.getUriForFile(mCtx, requireActivity().getPackageName() + ".provider", new File(savePath));
        new Share2.Builder(requireActivity())
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(uri)
                .setOnActivityResult(260)
                .build()
                .shareBySystem();

    }

    /**
     * The shared banner is released before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        GoogleAdsUtils.getInstance().releaseBanner();
        super.onDestroy();
    }

    /**
     * The banner is paused whenever the fragment pauses; onResume's showAd or release decides what
     * happens next.
     */
    @Override
    public void onPause() {
        GoogleAdsUtils.getInstance().pauseBanner();
        super.onPause();
    }

}
