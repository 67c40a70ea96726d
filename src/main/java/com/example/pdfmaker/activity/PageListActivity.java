/*
 * Shows one document's pages in a grid and lets the user add, select, delete, reorder, rename,
 * share, email, save to the gallery and export them, storing the document and its pages in the
 * local database. The page list lives in the static imageFileList, and after initData it ends with
 * a placeholder entry whose imagePath is "add". Most loops skip that entry through isAddMark() or
 * by stopping at size() - 1, and code that removes or replaces the list appends a new one with
 * addEmptyPage. isChecked holds 0, 1 or 2: showCheckStatus raises 0 to 1 when selection starts,
 * taps toggle between 1 and 2, backOnSelect sets everything back to 0, and actions on a selection
 * look for 2. onCreate runs initView, which ends in initData, and then initNewTest. Export plays a
 * timed progress sequence through mHandler messages, while PDF sharing and mailing build the file
 * on a disk thread in handleImageAndCreatePdf and return to the main thread for UI work.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ZipUtils;
import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.activity.tools.PdfPreviewActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.model.VipSuccessMsg;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.MediaStoreUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToastUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BannerHolderView;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.view.PopupPageListMore;
import com.example.pdfmaker.view.PopupPageListMoreNew;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lihang.ShadowLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

/**
 * Implements OnPDFCreatedInterface so that save() can hand this activity to CreatePdf, which
 * reports back through onPDFCreationStarted and onPDFCreated.
 */
@BindEventBus
public class PageListActivity extends BaseActivity implements OnPDFCreatedInterface {
    /**
     * The document being shown. After initView it is not null: a folder passed in, or no document
     * at all, is replaced by a new PdfFile with a fresh GUID.
     */
    PdfFile pdfFile;
    /**
     * Holds the folder object when the screen was opened on a folder; the new document's pid then
     * carries that folder's id.
     */
    private PdfFile mPdfFolder;
    /**
     * FROM and SUBFROM are static routing tags that initView reads only when it creates a new
     * document. from_ takes FROM, or SUBFROM when FROM is "addEdit" or "replace", and subfrom
     * takes SUBFROM. Whatever values they hold when initView runs are the ones used.
     */
    public static String FROM = "";
    public static String SUBFROM = "";
    /**
     * Set to true only when initView had to create the PdfFile itself rather than receive one.
     */
    boolean mIsNewPdf = false;

    /**
     * Static page list, reassigned from the arrayImages extra in initView. The adapter is bound to
     * this same object, so edits made here only need notifyDataSetChanged to show.
     */
    public static ArrayList<ImageFile> imageFileList;
    GalleryConfirmAdapter galleryAdapter;
    String mszFileName = "";
    /**
     * Copied from the showCheckStatus extra; when true, initView opens the screen directly in
     * selection mode.
     */
    boolean mIsShowCheckStatus = false;
    /**
     * The from extra. A non-empty value makes onResume scroll the grid back, and "scanIdCard"
     * makes savePdfFile also write each page's obj list to a serial file.
     */
    String mszFrom;
    /**
     * Shared by the PDF build paths and shareToSingleImage. Each build path replaces it with a new
     * dialog before showing it, while shareToSingleImage creates one only when the field is still
     * null.
     */
    ProgressDlg mProgressDlg;

    @ViewInject(R.id.importView)
    private RelativeLayout importView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.selectView)
    private ImageView selectView;
    @ViewInject(R.id.orderView)
    private ImageView orderView;
    @ViewInject(R.id.convertView)
    private ShadowLayout convertView;
    @ViewInject(R.id.convertTextView)
    private TextView convertTextView;
    @ViewInject(R.id.galleryView)
    private DragGridView galleryView;

    /**
     * Options for the CreatePdf path in save(). It is created near the end of initView, before
     * initData calls resetValues, which dereferences it.
     */
    private ImageToPDFOptions mPdfOptions;
    /**
     * Output folder for CreatePdf: the app-specific pdf directory with a trailing separator. It is
     * set in save().
     */
    private String mHomePath;
    /**
     * Page paths handed to CreatePdf by the last save(); onPDFCreated uses its first element as
     * the thumbnail and its size as the page count.
     */
    private ArrayList<String> mImagesUri = new ArrayList<>();
    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.folderView)
    TextView folderView;

    /**
     * A new dialog is created on each export tap and driven by mHandler; every use in the handler
     * is null-checked.
     */
    private ExportProgressDialog exportProgressDialog;

    @ViewInject(R.id.img_share)
    ImageView img_share;

    @ViewInject(R.id.img_sort)
    ImageView img_sort;

    @ViewInject(R.id.img_more)
    ImageView img_more;

    @ViewInject(R.id.img_pdf_preview)
    ImageView img_pdf_preview;

    @ViewInject(R.id.img_rename)
    ImageView img_rename;

    @ViewInject(R.id.fl_save)
    FrameLayout fl_save;

    @ViewInject(R.id.ll_bottom_normal_container)
    FrameLayout ll_bottom_normal_container;

    @ViewInject(R.id.ll_guider_convert_popup_container)
    LinearLayout ll_guider_convert_popup_container;

    @ViewInject(R.id.ll_menu_long_press_container)
    LinearLayout ll_menu_long_press_container;

    @ViewInject(R.id.ll_menu_container)
    LinearLayout ll_menu_container;

    @ViewInject(R.id.img_delete)
    ImageView img_delete;

    @ViewInject(R.id.img_select_all)
    ImageView img_select_all;

    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;

    @ViewInject(R.id.ll_save_gallery)
    LinearLayout ll_save_gallery;

    @ViewInject(R.id.ll_share_selected)
    LinearLayout ll_share_selected;

    @ViewInject(R.id.ll_add_image)
    LinearLayout ll_add_image;

    @ViewInject(R.id.iv_add_image)
    ImageView iv_add_image;

    @ViewInject(R.id.ll_edt_pdf)
    LinearLayout ll_edt_pdf;

    @ViewInject(R.id.ll_delete)
    LinearLayout ll_delete;

    @ViewInject(R.id.iv_export)
    ImageView iv_export;

    @ViewInject(R.id.rl_banner)
    RelativeLayout rl_banner;

    @ViewInject(R.id.ll_bottom_selected_container)
    LinearLayout ll_bottom_selected_container;

    @ViewInject(R.id.my_template)
    TemplateView my_template; //native广告
    @ViewInject(R.id.nativeBannerRe)
    RelativeLayout nativeBannerRe; //native广告容器

    /**
     * Not injected. It is looked up in onCreate after initView returns, and initView's listeners
     * reach it only on later user input.
     */
    LottieAnimationView lot_animation;

    @ViewInject(R.id.adContainerView)
    FrameLayout adContainerView;
    @ViewInject(R.id.bannerHV)
    BannerHolderView bannerHV;

    /**
     * These instances are compared by reference with ImageView.getDrawable(), so the toggles must
     * always set these same objects. A freshly loaded drawable is a separate object and would
     * never match.
     */
    Drawable mDrawableOn;
    Drawable mDrawableOff;
    Drawable mDrawableOnAll;
    Drawable mDrawableOffAll;

    /**
     * Kept so that onMessageEvent can refresh the share menu when VIP status arrives while the
     * menu is open.
     */
    private PopupShareMenu shareDialog;

    /**
     * Plays a timed progress sequence on the main looper and does no export work itself. what 1
     * marks a step and what 2 the last step; arg1 is the current page (counting from 1) and arg2
     * the page count. Example for 3 pages: exportPdf posts (1,1,3) after 400 ms, then (1,2,3) and
     * (2,3,3) follow 1000 ms apart, and the final step waits another 400 ms, about 2.8 s in all.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            int index = msg.arg1;
            int size = msg.arg2;

            // The dialog shows index out of size on every message, including the final one.
            if (exportProgressDialog != null) {
                exportProgressDialog.setProgress(index, size);
            }

            // Final step: after 400 ms the dialog closes and ExportCompleteActivity receives a
            // copy of the list. exportPdf removed the placeholder, so it is appended again only
            // after that copy is taken.
            if (type == 2) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (exportProgressDialog != null) exportProgressDialog.dismiss();

                        //跳转至预览页
                        FirebaseUtils.logEvent("PAGELIST_CONVERT2PDF_TAP");
                        ExportCompleteActivity.start(mCtx, new ArrayList<ImageFile>(imageFileList), pdfFile);
                        addEmptyPage();
                        galleryAdapter.notifyDataSetChanged();
                    }
                }, 400);
            } else {
                // Integer division spreads about 3 s across the pages: 10 pages give 300 ms per
                // step and 7 pages give 428 ms. size is at least 1 here because exportPdf posts
                // nothing for an empty list.
                long delayTime = 3000 / size;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = mHandler.obtainMessage();
                        // When the next index reaches size, the message becomes the final one; for
                        // example, index 2 of 3 sends index 3 with what 2.
                        if ((index + 1) == size) {
                            msg.what = 2;
                        } else {
                            msg.what = 1;
                        }
                        msg.arg1 = index + 1;
                        msg.arg2 = size;
                        mHandler.sendMessage(msg);
                    }
                }, delayTime);
            }
        }
    };

    /**
     * Finishes setup once the views and mPdfOptions exist. It appends the placeholder so the list
     * ends with the add entry, resets the PDF options, and binds the adapter to the static list
     * object itself.
     */
    @Override
    protected void initData() {
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = "add";
        imageFileList.add(imageFile);

        //选择照片回来后，设置默认值
        resetValues();

        galleryAdapter = new GalleryConfirmAdapter(this, imageFileList);
        galleryView.setAdapter(galleryAdapter);

        //清除
        getIntent().removeExtra("imageFileList");
        // Runs only after initView has already read the extras it needs.
        getIntent().removeExtra("pdfFile");
    }

    /**
     * Reads the intent, decides which PdfFile is being edited, wires every button and grid
     * listener, and calls initData last. The steps before super.initView() only read the intent
     * and plain fields; view fields are first used after that call.
     */
    @Override
    protected void initView() {
        pdfFile = (PdfFile) this.getIntent().getSerializableExtra("pdfFile");
        // The extra becomes the new static page list. A missing extra leaves an empty list, so
        // later loops and initData's append still have a list to work on.
        imageFileList = (ArrayList<ImageFile>) this.getIntent().getSerializableExtra("arrayImages");
        mszFrom = getIntent().getStringExtra("from");
        mIsShowCheckStatus = getIntent().getBooleanExtra("showCheckStatus", false);
        mszFileName = getIntent().getStringExtra("fileName");
        if (imageFileList == null) {
            imageFileList = new ArrayList<>();
        }

        mDrawableOn = this.getDrawable(R.mipmap.ic_checked);
        mDrawableOff = this.getDrawable(R.mipmap.ic_checkbox_normal);
        mDrawableOnAll = this.getDrawable(R.mipmap.ic_select_all);
        mDrawableOffAll = this.getDrawable(R.mipmap.ic_unselect_all_enable);

        Bundle params = new Bundle();
        // Counted before initData appends the placeholder, so num is the number of pages that were
        // passed in.
        int count = imageFileList.size();
        params.putString("num", count + "");
        FirebaseUtils.logEvent("PAGELIST_DISPLAY", params);

        String folderId = "";
        // A "folder" item opens a new document inside that folder: the folder's id becomes the new
        // document's pid, and the folder object itself is read into mPdfFolder.
        if (pdfFile != null && "folder".equals(pdfFile.type)) {
            folderId = pdfFile.id;
            pdfFile = null;
            mPdfFolder = (PdfFile) this.getIntent().getSerializableExtra("pdfFile");
        }
        if (pdfFile == null) {
            mIsNewPdf = true;
            pdfFile = new PdfFile();
            pdfFile.pid = folderId;
            pdfFile.from_ = PageListActivity.FROM;

            // Example: FROM "replace" with SUBFROM "scanIdCard" gives "scanIdCard" for both from_
            // and subfrom; any other FROM is stored in from_ as it is.
            if ("addEdit".equals(FROM) || "replace".equals(FROM)) {
                pdfFile.from_ = PageListActivity.SUBFROM;
            }
            pdfFile.subfrom = PageListActivity.SUBFROM;

            pdfFile.id = Utility.getGUID();
            pdfFile.report = 0;
            // The fileName extra names the new document; when it is empty, the default name from
            // PdfFile is used.
            if (Utility.isNullOrEmpty(mszFileName)) {
                pdfFile.fileName = PdfFile.getDefaultFileName();
            } else {
                pdfFile.fileName = mszFileName;
            }
        }

        super.initView();

        folderView.setText(pdfFile.fileName);
        LauncherUtil.finishAcvivity();
        // The starting icon is the select-all action, and img_select_all's listener reads this
        // drawable as "not everything selected".
        img_select_all.setImageDrawable(mDrawableOnAll);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack(false);
            }
        });

        // The toolbar delete icon runs ll_delete's handler, including its check that at least one
        // page is checked.
        img_delete.setOnClickListener(v -> {
            ll_delete.performClick();
        });

        // When the icon is mDrawableOnAll, every page is set to 2 and the delete icon turns black.
        // Otherwise every page drops to 1, which keeps it selectable but unchecked, and the delete
        // icon turns gray. Add-mark entries keep their state either way.
        img_select_all.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELISTEDIT_ALL_TAP");
            Drawable img = img_select_all.getDrawable();
            if (img == mDrawableOnAll) {
                img_select_all.setImageDrawable(mDrawableOffAll);
                for (int i = 0; i < imageFileList.size(); i++) {
                    ImageFile imageFile = imageFileList.get(i);
                    if (imageFile.isAddMark()) continue;
                    imageFile.isChecked = 2;
                }
                img_delete.setImageResource(R.mipmap.ic_delete_black);
            } else {
                img_select_all.setImageDrawable(mDrawableOnAll);
                for (int i = 0; i < imageFileList.size(); i++) {
                    ImageFile imageFile = imageFileList.get(i);
                    if (imageFile.isAddMark()) continue;
                    imageFile.isChecked = 1;
                }
                img_delete.setImageResource(R.mipmap.ic_delete_gray);
            }
            galleryAdapter.notifyDataSetChanged();
        });

        // Keyed on selectView's drawable. Unlike img_select_all, this loop covers every entry,
        // placeholder included, and its "off" branch sets 0 rather than 1.
        ll_checked_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("PAGELISTEDIT_ALL_TAP");
                Drawable img = selectView.getDrawable();
                if (img == mDrawableOn) {
                    selectView.setImageDrawable(mDrawableOff);
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile imageFile = imageFileList.get(i);
                        imageFile.isChecked = 0;
                    }
                } else {
                    selectView.setImageDrawable(mDrawableOn);
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile imageFile = imageFileList.get(i);
                        imageFile.isChecked = 2;
                    }
                }
                galleryAdapter.notifyDataSetChanged();
            }
        });

        // When the rename dialog confirms, the title is reloaded from pdfFile.fileName; cancelling
        // leaves the title as it is.
        folderView.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_FILENAME_TAP");
            new FileService().showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    folderView.setText(pdfFile.fileName);
                }

                @Override
                public void onCancel() {
                }
            });
        });

        img_rename.setOnClickListener(v -> {
            new FileService().showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    folderView.setText(pdfFile.fileName);
                }

                @Override
                public void onCancel() {
                }
            });
        });

        // The sort screen receives only real pages. After the RQ_SORT branch of onActivityResult
        // replaces the list, it appends a fresh placeholder.
        img_sort.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_SORT_TAP");
            //过滤掉添加按钮
            ArrayList<ImageFile> arr = new ArrayList<>();
            for (ImageFile image : imageFileList) {
                if (image.isAddMark()) continue;
                arr.add(image);
            }
            CreateOrderActivity.navThis(mCtx, pdfFile, arr);
        });

        img_pdf_preview.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_PDF_TAP");
            PdfPreviewActivity.start(mCtx, "pageList", pdfFile, imageFileList);
        });

        // The returned menu is kept in shareDialog, and its choices arrive in onShareMenuCallback.
        img_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_SHARE_TAP");
            shareDialog = ViewUtils.showShareMenu(PageListActivity.this, getWindow().getDecorView(), pdfFile, imageFileList, onShareMenuCallback());
        });

        img_more.setOnClickListener(v -> {
            ViewUtils.showPageListMore(mCtx, getWindow().getDecorView(), pdfFile, new PopupPageListMore.IOnPopupPageListMoreCallback() {
                @Override
                public void onClicked(PopupPageListMore.MENU_TYPE type) {
                    if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_RENAME) {
                        folderView.setText(pdfFile.fileName);
                    } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SELECT) {
                        showCheckStatus();
                        galleryAdapter.notifyDataSetChanged();
                    } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SORT) {
                        ArrayList<ImageFile> arr = new ArrayList<>();
                        for (ImageFile image : imageFileList) {
                            if (image.isAddMark()) continue;
                            arr.add(image);
                        }
                        CreateOrderActivity.navThis(mCtx, pdfFile, arr);
                    }
                }
            });
        });

        // Marks every entry, placeholder included, as checked so that saveToGallery takes all
        // pages; saveToGallery skips add-mark entries itself. With saveAndClose set to true, its
        // completion goes to the home screen.
        fl_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose = true;
                if (imageFileList != null && imageFileList.size() > 0) {
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile imageFile = imageFileList.get(i);
                        imageFile.isChecked = 2;
                    }
                }
                onRequestPermissionStore(new IOnRequestPermissionCallback() {
                    @Override
                    public void onPermissionSuccess() {
                        saveToGallery();
                    }
                });
            }
        });

        // Does nothing unless at least one entry is checked; otherwise it asks for confirmation
        // before deleting.
        ll_delete.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELISTEDIT_DELETE_TAP");
            boolean hasSelected = false;
            for (int i = 0; i < imageFileList.size(); i++) {
                ImageFile imageFile = imageFileList.get(i);
                if (imageFile.isChecked == 2) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) return;

            ViewUtils.showDeleteOnePage(mCtx, mCtx.getResources().getString(R.string.delete_the_page), new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    // The iterator makes removal during the loop possible, and each removed page
                    // is also deleted from the database by id. The loop stops once a single entry
                    // remains. Example [A(2), B(2), add]: removing A leaves 2 entries, removing B
                    // leaves 1, and the loop ends.
                    Iterator<ImageFile> iterator = imageFileList.iterator();
                    while (iterator.hasNext()) {
                        ImageFile imageFile = iterator.next();
                        if (imageFile.isAddMark()) continue;
                        if (imageFile.isChecked == 2) {
                            iterator.remove();
                            DBService.getInstance().deleteImageFile(imageFile.id);
                            if (imageFileList.size() == 1) {
                                break;
                            }
                        }
                    }

                    // Leaving selection mode resets every isChecked and refreshes the grid, which
                    // also shows the removed pages.
                    backOnSelect();
                }
            });
        });

        ll_save_gallery.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELISTEDIT_SAVE2GALLERY_TAP");
            // Unlike fl_save, this keeps the screen open after saving and leaves the current
            // selection as it is.
            saveAndClose = false;
            onRequestPermissionStore(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    saveToGallery();
                }
            });
        });

        ll_share_selected.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELISTEDIT_SHARE_TAP");
            //如果全局都没选，则默认全选
            ArrayList<ImageFile> arr = new ArrayList<>();
            for (ImageFile imageFile : imageFileList) {
                if (imageFile.isChecked == 2) {
                    arr.add(imageFile);
                }
            }
            if (arr.size() == 0) {
                for (ImageFile imageFile : imageFileList) {
                    if (imageFile.isAddMark())
                        continue;
                    arr.add(imageFile);
                }
            }

            EditShareActivity.navThis(mCtx, arr, pdfFile);
        });

        // Dragging stays off here and is turned off again in backOnSelect.
        galleryView.setDrag(false);
        galleryView.setOnItemClickListener(new DragGridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the end of the list.
                if (position >= imageFileList.size()) {
                    return;
                }
                // Stored globally; when the from extra is set, onResume scrolls to currentCount -
                // 1 on return.
                GlobalSetting.currentCount = position;

                ImageFile imageFile = imageFileList.get(position);

                // A visible cameraView marks the add cell. Tapping it requests camera permission
                // and then opens the capture screen through openGallery.
                RelativeLayout cameraView = view.findViewById(R.id.cameraView);
                if (cameraView.getVisibility() == View.VISIBLE) {
                    FirebaseUtils.logEvent("PAGELIST_BLOCK_ADD_TAP");
                    checkPermission();
                    return;
                }

                // In selection mode a tap toggles between 1 and 2, recounts the checked entries,
                // and updates the select-all and delete icons to match.
                if (imageFile.isChecked > 0) {
                    FirebaseUtils.logEvent("PAGELISTEDIT_IMAGE_TAP");
                    int count = 0;
                    if (imageFile.isChecked == 2) {
                        imageFile.isChecked = 1;
                    } else {
                        imageFile.isChecked = 2;
                    }
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile image = imageFileList.get(i);
                        if (image.isChecked == 2) {
                            count++;
                        }
                    }

                    // count equal to size() - 1 means every entry except one placeholder is
                    // checked, for example 3 of 4 entries. The icon then switches to its
                    // deselect-all form.
                    if (count == (imageFileList.size() - 1)) {
                        img_select_all.setImageDrawable(mDrawableOffAll);
                    } else {
                        img_select_all.setImageDrawable(mDrawableOnAll);
                    }

                    if (count > 0) {
                        img_delete.setImageResource(R.mipmap.ic_delete_black);
                    } else {
                        img_delete.setImageResource(R.mipmap.ic_delete_gray);
                    }
                    galleryAdapter.notifyDataSetChanged();
                } else {
                    // Outside selection mode, a tap opens the multi-page editor at this position,
                    // working on a fresh ImageFile per entry (placeholder included) filled by
                    // Utility.copyEntity.
                    FirebaseUtils.logEvent("PAGELIST_IMAGE_TAP");
                    //初始化多个图片编辑数据
                    ArrayList<ImageFile> arrMulImage = new ArrayList<>();
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile image = new ImageFile();
                        Utility.copyEntity(imageFileList.get(i), image);
                        image.setViewImagePath(image.imagePath);
                        // A non-doodle page that has a result image is shown with that result.
                        // Otherwise it is shown from imagePath, and filterType is set to -1.
                        if (!image.isDoodle && !Utility.isNullOrEmpty(image.imageResultPath)) {
                            image.setViewImagePath(image.imageResultPath);
                        } else {
                            image.filterType = -1;
                        }
                        // A page with a temp image is edited from that image, and its crop corners
                        // are read back from imageFilterPath, the comma list savePdfFile writes.
                        // Eight or more values fill cropRealPoints with the first eight, e.g.
                        // "0,0,100,0,100,200,0,200"; fewer values leave the copied array
                        // untouched.
                        if (!Utility.isNullOrEmpty(image.imageTmpPath)) {
                            image.imagePath = image.imageTmpPath;

                            if (!Utility.isNullOrEmpty(image.imageFilterPath)) {
                                String[] arrPoint = image.imageFilterPath.split(",");
                                if (arrPoint.length >= 8) {
                                    image.cropRealPoints = new float[8];
                                    for (int j = 0; j < 8; j++) {
                                        image.cropRealPoints[j] = Utility.getSafeFloat(arrPoint[j]);
                                    }
                                }
                            }
                        }
                        arrMulImage.add(image);
                    }

                    if (pdfFile != null && "scanIdCard".equals(Utility.getSafeString(pdfFile.from_))) {
                        //读取序列化参照线数据
                        for (ImageFile imageFile_ : arrMulImage) {
                            // Reads the file that savePdfFile writes at the same path, <serial
                            // dir>/<pdf id>_<image id>, and passes the object to the editor
                            // through obj.
                            ArrayList mRectPoints = (ArrayList) Utility.readSerializable(PathUtils.getSerialFilePath() + File.separator + pdfFile.id + "_" + imageFile_.id);
                            imageFile_.obj = mRectPoints;
                        }

                        // ID-card documents open the editor with their own from_ and subfrom; all
                        // other documents open it in "pageList" mode.
                        MulPageListEditActivity.navThis(mCtx, pdfFile.from_, pdfFile.subfrom, pdfFile, arrMulImage, false, false, position);
                    } else {
                        MulPageListEditActivity.navThis(mCtx, "pageList", pdfFile, arrMulImage, true, position);
                    }
                }
            }
        });

        galleryView.setOnItemLongClickListener(new DragGridView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press always hides the export guide and pauses its animation, even when
                // selection is already active.
                ll_guider_convert_popup_container.setVisibility(View.GONE);
                lot_animation.pauseAnimation();
                // Returning false while already selecting leaves the long press unconsumed and
                // keeps the current selection as it is.
                if (ll_menu_long_press_container.getVisibility() == View.VISIBLE) return false;

                FirebaseUtils.logEvent("PAGELISTEDIT_DISPLAY");
                showCheckStatus();

                // The pressed page starts out checked, so the delete icon becomes active at once.
                if (position < imageFileList.size()) {
                    ImageFile imageFile = imageFileList.get(position);
                    imageFile.isChecked = 2;
                    img_delete.setImageResource(R.mipmap.ic_delete_black);
                    galleryAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });

        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {

            @Override
            public void onChange(int from, int to) {
                // Positions past the list end are ignored.
                if (from >= imageFileList.size() || to >= imageFileList.size()) return;
                ImageFile fromObj = imageFileList.get(from);

                if (from < to) {
                    while (from < to) {
                        // from++ passes the old index and then the incremented one, so each call
                        // swaps neighbours i and i+1 and moves the dragged item forward one place
                        // at a time. Example [A,B,C,D] moving 0 to 2: [B,A,C,D], then [B,C,A,D].
                        Collections.swap(imageFileList, from++, from);
                    }
                } else if (from > to) {
                    while (from > to) {
                        Collections.swap(imageFileList, from--, from);
                    }
                }

                imageFileList.set(to, fromObj);
                galleryAdapter.notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // More than one entry means at least one page besides the placeholder; otherwise
                // tip12 is shown.
                if (imageFileList != null && imageFileList.size() > 1) {
                    EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
                } else {
                    Toast.makeText(PageListActivity.this, R.string.tip12, Toast.LENGTH_SHORT).show();
                }
            }
        });

        iv_add_image.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_ADD_TAP");
            checkPermission();
        });

        ll_edt_pdf.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_EDITPDF_TAP");
            EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
        });

        iv_export.setOnClickListener(v -> {
            // An export tap counts as having seen the guide, so the guide's first-time flag is
            // cleared here as well.
            SpUtils.setIsNotFirstPageListNextGuider();

            lot_animation.setVisibility(View.INVISIBLE);
            ll_guider_convert_popup_container.setVisibility(View.GONE);

            // A new dialog is created on each tap, and mHandler updates whichever dialog this
            // field currently holds.
            exportProgressDialog = new ExportProgressDialog(mCtx);
            exportProgressDialog.show();

            exportPdf();
        });

        mPdfOptions = new ImageToPDFOptions();

        // Runs after all listeners are set, so a screen opened in selection mode already has
        // working handlers.
        if (mIsShowCheckStatus) {
            showCheckStatus();
        }

        //点击旧的banner的广告条
        bannerHV.setStyle(1);
        // The fallback banner, shown by showAdOnResume when no ad banner appears, opens the VIP
        // screen.
        bannerHV.setOnClickListener(v -> {
            VipActivity.navThis(mCtx, "");
            FirebaseUtils.logEvent("PAGELIST_BANNERDEFAULT_TAP");
        });
        GoogleAdsUtils.getInstance().resetLoadingTipSize(bannerHV);
        initData();
    }

    /**
     * Restores the CreatePdf defaults: quality "30", A4, no password or watermark, zero margins
     * and a 0 x 0 custom size, and empties mImagesUri. save() later sets a custom size only when
     * every page shares one landscape size.
     */
    private void resetValues() {
        mPdfOptions.setBorderWidth(0);
        mPdfOptions.setQualityString("30");
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setPasswordProtected(false);
        mPdfOptions.setWatermarkAdded(false);
        mImagesUri.clear();
        mPdfOptions.setMargins(0, 0, 0, 0);
        mPdfOptions.setSize(0, 0);
    }

    /**
     * Shared by the toolbar back arrow (isDeviceBack false) and device back; the flag only chooses
     * which event is logged.
     */
    private void onBack(boolean isDeviceBack) {
        // In selection mode, back only leaves selection. The export guide reappears when its
        // first-time flag is still set.
        if (ll_menu_long_press_container.getVisibility() == View.VISIBLE) {
            backOnSelect();
            if (SpUtils.getIsFirstPageListNextGuider()) {
                ll_guider_convert_popup_container.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (isDeviceBack) {
            Bundle bundle = new Bundle();
            bundle.putString("pageName", "pageList");
            FirebaseUtils.logEvent("DEVICE_BACK_PAGELIST_TAP", bundle);
        } else {
            FirebaseUtils.logEvent("PAGELIST_EXIT_TAP");
        }

        // The document is saved before the home screen opens and this activity finishes.
        savePdfFile();

        NewTabMainActivity.navThis(mCtx);
        finish();
    }

    /**
     * Names the PDF with a yyyyMMddHHmmss timestamp and passes it to save with no password.
     */
    private void createPdf() {
        //保存
        String szTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        File picDir = getExternalFilesDir("pdf");
        String filePath = picDir.getPath() + File.separator + szTime + ".pdf";
        File file = new File(filePath);
        int i = 0;
        if (pdfFile == null) {
            // Suffixes build on each other because szTime is reassigned: T, then T_0, then T_0_1,
            // for at most five tries. Only the final name reaches save.
            while (file.exists() && i < 5) {
                szTime = szTime + "_" + i;
                filePath = picDir.getPath() + File.separator + szTime + ".pdf";
                file = new File(filePath);
                i++;
            }
        }
        save(szTime, null);
    }

    /**
     * Handles the value returned by the email dialogs. The part before '&' picks the action, and
     * the part after it is passed on as the email value.
     */
    final void dialogEmailCallback(String szValue) {
        // Requires exactly "type&value". A value containing a second '&' splits into more than two
        // parts, and the call does nothing.
        String[] mszFn = szValue.split("&");
        if (mszFn.length != 2) return;
        String szFrom = mszFn[0];
        String szValue_ = mszFn[1];
        switch (szFrom) {
            case "toWord":
                // Word conversion needs VIP; other users are sent to the VIP screen with the
                // word_mail_to_self tag.
                if (GlobalSetting.isVip) {
                    navOnPdf(szValue_, true);
                } else {
                    VipActivity.navThis(mCtx, "word_mail_to_self");
                }
                break;
            case "pdf":
                navOnPdf(szValue_, false);
                break;
            case "image":
                showEmail(szValue_, "", imageFileList);
                break;
            case "longImage":
                shareToSingleImage(szValue_);
                break;
        }
    }

    /**
     * Builds the PDF with a progress dialog, then either converts it to docx (bWord) or mails it
     * to szEmail.
     */
    private void navOnPdf(String szEmail, boolean bWord) {
        mProgressDlg = new ProgressDlg(mCtx);
        mProgressDlg.showDialog();

        handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                // handleImageAndCreatePdf runs on a disk IO thread, so the result is moved to the
                // main thread and then held for 500 ms before the dialog closes and the next step
                // starts.
                DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bCloseProgress && mProgressDlg != null) {
                                    mProgressDlg.closeProgressDlg();
                                }
                                // For Word, showConvertProgress receives the new PDF path, the
                                // "docx" target, the email value and the document name; otherwise
                                // the PDF is attached to an email.
                                if (bWord) {
                                    showConvertProgress(szPdfPath, "docx", szEmail, pdfFile.fileName);
                                } else {
                                    showEmail(szEmail, szPdfPath, null);
                                }
                            }
                        }, 500);
                    }
                });
            }
        });
    }

    /**
     * Only updates what getIntent() returns; the page list and the document are not read again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Order matters: the layout must be set before initView, initView wires the listeners, and
     * initNewTest afterwards adjusts the layout and replaces the more-menu listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_create);
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_PDF_PASSWORD");

        // Registered as not exported, so other apps cannot deliver to it; onDestroy unregisters
        // it.
        mCtx.registerReceiver(mBroadcastRecv, filter, Context.RECEIVER_NOT_EXPORTED);

        lot_animation = (LottieAnimationView) findViewById(R.id.lot_animation);
        // The guide is shown and its animation started only while the first-time flag is still
        // set.
        if (SpUtils.getIsFirstPageListNextGuider()) {
            ll_guider_convert_popup_container.setVisibility(View.VISIBLE);

            lot_animation.setAnimation("lottie/guider_circle.json");
            lot_animation.playAnimation();
        }

        initNewTest();
        // The flag is cleared right after that check, so later launches skip the guide branch.
        SpUtils.setIsNotFirstPageListNextGuider();

        changeUserProperty();

        //非富国用户进入pagelist页面时触发打点 PAGELIST_DISPLAY_FALSE_RICHCOUNTRY
        if (!RichCountryUtils.getInstance().isRichCountry()) {
            FirebaseUtils.logEvent("PAGELIST_DISPLAY_FALSE_RICHCOUNTRY");

            SpUtils.setLowEnterPagelistNumAdd();
            int num = SpUtils.getLowEnterPagelistNum();
            XLog.e("低净值地区用户进入pagelist页面次数：" + num);
            if (num == 5) {
                //如果次数等于5，同时触发打点 PAGELIST_DISPLAY5_FALSE_RICHCOUNTRY
                XLog.e("低净值地区用户进入pagelist页面次数到达五次，触发探针 PAGELIST_DISPLAY5_FALSE_RICHCOUNTRY");
                FirebaseUtils.logEvent("PAGELIST_DISPLAY5_FALSE_RICHCOUNTRY");
            }
        }
    }

    /**
     * Logs visit-count events and sets the layout variant: rename, sort, the bottom bar and the
     * guide are hidden, preview and share are shown, and img_more gets the newer more-menu.
     */
    private void initNewTest() {
        // num is read before the counter is incremented, so events fire on visits where the stored
        // count was 3 or 5, and a count of 1 sets the global first-pagelist flag.
        int num = SpUtils.getEnterPageListTimes();
        if (num == 3) {
            FirebaseUtils.logEvent("PAGELIST_DISPLAY3");
        } else if (num == 5) {
            FirebaseUtils.logEvent("PAGELIST_DISPLAY5");
        }
        SpUtils.setEnterPageListTimesAdded();
        if (num == 1) {
            GlobalSetting.isFirstPagelistToHome_test = true;
        }

        img_rename.setVisibility(View.GONE);
        img_sort.setVisibility(View.GONE);

        img_pdf_preview.setVisibility(View.VISIBLE);
        img_share.setVisibility(View.VISIBLE);

        ll_bottom_normal_container.setVisibility(View.GONE);

        ll_guider_convert_popup_container.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) galleryView.getLayoutParams()).bottomMargin = 0;

        // Set after initView, so this is the listener img_more keeps.
        img_more.setOnClickListener(view -> {
            FirebaseUtils.logEvent("PAGELIST_MORE_TAP");
            ViewUtils.showPageListMoreNew(mCtx, getWindow().getDecorView(), pdfFile, new PopupPageListMoreNew.IOnMenuClickedCallback() {
                @Override
                public void onCallback(PopupPageListMoreNew.MENU_ITEM type) {
                    switch (type) {
                        case MENU_ITEM_RENAME:
                            folderView.setText(pdfFile.fileName);
                            return;
                        case MENU_ITEM_SELECT:
                            showCheckStatus();
                            galleryAdapter.notifyDataSetChanged();
                            return;
                        case MENU_ITEM_SORT:
                            ArrayList<ImageFile> arr = new ArrayList<>();
                            for (ImageFile image : imageFileList) {
                                if (image.isAddMark()) continue;
                                arr.add(image);
                            }
                            CreateOrderActivity.navThis(mCtx, pdfFile, arr);
                            return;
                        case MENU_ITEM_WATERMARK:
                            AntiWatermarkActivity.navThis(mCtx, "pageList", pdfFile, imageFileList, false);
                            return;
                        case MENU_ITEM_COMPRESS:
                            // The quality dialog returns [type, PdfConfigModel]. The config is
                            // stored on the document row and as the global PDF setting, and the
                            // type "share" also builds and shares the PDF.
                            PdfConfigModel pdfConfig = pdfFile.readPdfConfig();
                            ViewUtils.showPdfQuality(mCtx, pdfConfig, true, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                                @Override
                                public void onOk(Object object) {
                                    if (object instanceof ArrayList) {
                                        ArrayList mArrayResult = (ArrayList) object;
                                        String szType = Utility.getSafeString(mArrayResult.get(0));
                                        PdfConfigModel mPdfConfig = (PdfConfigModel) mArrayResult.get(1);
                                        DBService.getInstance().updatePdfConfig(JsonToEntity.entityToJson(mPdfConfig), pdfFile.id);
                                        PdfConfigModel.savePdfSettingConfig(mPdfConfig);
                                        if ("share".equals(szType)) {
                                            mProgressDlg = new ProgressDlg(mCtx);
                                            mProgressDlg.showDialog();
                                            handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                                                @Override
                                                public void onProgress(int progress) {
                                                }

                                                @Override
                                                public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                                                    DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mProgressDlg.closeProgressDlg();
                                                            showShared(szPdfPath);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            return;
                        case MENU_ITEM_PDF_SET:
                            // The cached config string is cleared before the settings screen
                            // opens.
                            pdfFile.pdfConfig = "";
                            PdfSettingActivity.navThis(mCtx, pdfFile);
                            return;
                        case MENU_ITEM_SAVE_TO_GALLERY:
                            // Reuses ll_save_gallery's handler, including its permission request
                            // and saveAndClose false.
                            ll_save_gallery.callOnClick();
                            return;
                        case MENU_ITEM_EMAIL_TO_SELF:
                            // Without a stored address, the user is asked for one first; with one,
                            // they choose the email type. Both dialogs return through
                            // dialogEmailCallback.
                            String szEmail = SpUtils.getAppUserEMail();
                            if (Utility.isNullOrEmpty(szEmail)) {
                                ViewUtils.showEmailToSelf(mCtx, "", imageFileList, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String email) {
                                        dialogEmailCallback(email);
                                    }
                                });
                            } else {
                                ViewUtils.showChooseEmailType(mCtx, szEmail, "", imageFileList, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String email) {
                                        dialogEmailCallback(email);
                                    }
                                });
                            }
                            return;
                        default:
                            return;
                    }
                }
            });
        });
    }

    /**
     * openGallery runs only after camera permission is granted.
     */
    private void checkPermission() {
        onRequestPermissionCamera(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                openGallery();
            }
        });
    }

    /**
     * Hands pdfFile and the current list, placeholder included, back to the caller that started
     * this screen for a result, then logs a device-back event.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("pdfFile", pdfFile);
        intent.putExtra("arrayImages", imageFileList);
        setResult(RESULT_OK, intent);
        finish();

        Bundle bundle = new Bundle();
        bundle.putString("pageName", "pageList");
        FirebaseUtils.logEvent("DEVICE_BACK_PAGELIST_TAP", bundle);
    }

    /**
     * Tries the ad banner first. If it is not shown, its container is hidden and the fallback
     * banner is shown in its place.
     */
    private void showAdOnResume() {
        //显示广告
        adContainerView.setVisibility(View.VISIBLE);
        if (!GoogleAdsUtils.getInstance().showBanner(adContainerView)) {
            adContainerView.setVisibility(View.GONE);
            FirebaseUtils.logEvent("PAGELIST_BANNERDEFAULT_DISPLAY");
            bannerHV.setVisibility(View.VISIBLE);
        } else {
            bannerHV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the title from the database and saves, scrolls back to the last touched page,
     * clears image caches, takes in shared files, and shows or removes ads depending on VIP
     * status.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The stored name replaces the in-memory one when the row exists. onDone runs after the
        // background query to update the title and call savePdfFile.
        ThreadUtils.executeByCpu(new Utils.Task<Integer>(null) {
            @Override
            public Integer doInBackground() {
                PdfFile pdfFile_ = DBService.getInstance().queryPdfById(pdfFile.id);
                if (pdfFile_ != null) {
                    pdfFile.fileName = pdfFile_.fileName;
                }
                return 1;
            }

            @Override
            protected void onDone() {
                super.onDone();
                folderView.setText(pdfFile.fileName);

                savePdfFile();
            }
        });

        if (!Utility.isNullOrEmpty(mszFrom)) {
            new Handler().postDelayed(() -> {
                // The 300 ms delay can outlive the activity, so the scroll is skipped once it is
                // destroyed.
                if (isDestroy) return;

                galleryView.smoothScrollToPosition(GlobalSetting.currentCount - 1);
                galleryView.setSelection(GlobalSetting.currentCount - 1);
            }, 300);
        }

        //清空图片缓存
        Glide.get(mCtx).clearMemory();
        // Glide requires clearDiskCache off the main thread, so it runs on the pool, while
        // clearMemory stays on the main thread.
        ThreadPoolUtils.THREADPOOL.execute(() -> {
            Glide.get(mCtx).clearDiskCache();
        });

        //获取分享的文件
        thread_sharedOrOpen(this, arrImage -> {
            // Shared pages go to the front of the list, ahead of the existing pages and the
            // trailing placeholder.
            imageFileList.addAll(0, arrImage);
            galleryAdapter.notifyDataSetChanged();
            // onResume saved before these pages came in: the document is kept however the user leaves.
            savePdfFile();
        });

        // For VIP users the banner area is hidden, and a loaded AdView is removed and its banner
        // released.
        if (GlobalSetting.isVip) {
            rl_banner.setVisibility(View.GONE);
            if (adContainerView.getChildCount() > 0) {
                if (adContainerView.getChildAt(0) instanceof AdView) {
                    adContainerView.removeAllViews();
                    GoogleAdsUtils.getInstance().releaseBanner();
                }
            }
        } else {
            //展示广告
            showAdOnResume();
        }
    }

    @Override
    public void onPause() {
        //暂停广告
        GoogleAdsUtils.getInstance().pauseBanner();

        // The banner is paused before the superclass pause runs.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        GoogleAdsUtils.getInstance().closeBanner();
        unregisterReceiver(mBroadcastRecv);
        // Pending export steps are dropped so that the timed sequence cannot open
        // ExportCompleteActivity after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Convenience overloads that open the list without selection mode; the second passes an empty
     * file name.
     */
    public static void navThis(Context ctx, String from, PdfFile pdfFile_, ArrayList<ImageFile> arr, String szFileName) {
        navThis(ctx, from, pdfFile_, arr, false, szFileName);
    }

    public static void navThis(Context ctx, String from, PdfFile pdfFile_, ArrayList<ImageFile> arr) {
        navThis(ctx, from, pdfFile_, arr, false, "");
    }

    public static void navThis(Context ctx, String which, PdfFile pdfFile_, ArrayList<ImageFile> arr, boolean checkStatus, String szFileName) {
        // ctx must be an Activity, since it is cast for the ad call and for
        // startActivityForResult. The intent is only built in onAdsBefore, and the other two
        // callbacks do nothing.
        ViewUtils.showFullAdsAndNav((Activity) ctx, true, new ViewUtils.IOnAdsBeforeCallback() {
            @Override
            public void onAdsBefore() {
                Intent intent = new Intent();
                intent.setClass(ctx, PageListActivity.class);
                Bundle bundle = new Bundle();
                // These keys are the ones initView reads: arrayImages, pdfFile, from, fileName and
                // showCheckStatus.
                bundle.putSerializable("arrayImages", arr);
                bundle.putSerializable("pdfFile", pdfFile_);
                bundle.putString("from", which);
                bundle.putString("fileName", szFileName);
                bundle.putBoolean("showCheckStatus", checkStatus);
                intent.putExtras(bundle);
                // Launch failures are only printed.
                try {
                    ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_PAGE_LIST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdsAfter() {

            }

            @Override
            public void onNoShowAds() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; any other result leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            // Request code 100 is acted on only on Android 11 and later, where all-files access is
            // checked before ImportActivity opens with from "add".
            if (requestCode == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        //跳转到导入
                        Intent intent = new Intent(this, ImportActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("pdfFile", pdfFile);
                        intent.putExtras(bundle);
                        intent.putExtra("from", "add");
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                //返回图片路径
                ArrayList<ImageFile> arr = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                // New pages go just before the last entry so the placeholder stays at the end.
                // Example: [A, B, add] with [C, D] becomes [A, B, C, D, add]. An empty list takes
                // nothing.
                if (arr != null && imageFileList != null && imageFileList.size() > 0) {
                    imageFileList.addAll(imageFileList.size() - 1, arr);
                    galleryAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == ConstValue.RQ_SORT) {
                //返回图片路径
                ArrayList<ImageFile> arr = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                // The sorted list comes back without the placeholder. Every page is reset to
                // unselected, the list is replaced, and a placeholder is appended.
                for (ImageFile imageFile : arr) {
                    imageFile.isChecked = 0;
                }
                imageFileList.clear();
                imageFileList.addAll(arr);
                addEmptyPage();
                galleryAdapter.notifyDataSetChanged();
            } else if (requestCode == ConstValue.RQ_ANTI_THEFT) {
                //返回图片路径
                ArrayList<ImageFile> arr = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                // Each returned page takes its shown image as both imagePath and imageResultPath
                // before replacing the list.
                for (ImageFile obj : arr) {
                    obj.imagePath = obj.getViewImagePath();
                    obj.imageResultPath = obj.imagePath;
                }
                imageFileList.clear();
                imageFileList.addAll(arr);
            } else if (requestCode == ConstValue.RQ_PDF_SETTING) {
                // Only the password is taken from the returned document.
                if (data != null) {
                    PdfFile pdfFile_ = (PdfFile) data.getSerializableExtra("pdfFile");
                    pdfFile.password = pdfFile_.password;
                }
            }
        }
    }

    /**
     * CreatePdf's completion: records the new file as a document in place of the current one,
     * stores its pages, and opens CreateSuccessActivity. Any failure, or a missing file, shows
     * tip10.
     */
    @Override
    public void onPDFCreated(boolean success, String path) {
        hideLoadingDialog();
        if (success) {
            File file = new File(path);
            if (file.exists()) {
                PdfFile pdfFile = new PdfFile();
                // The name is the file name without its extension, e.g. "scan.pdf" becomes "scan".
                pdfFile.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                pdfFile.filePath = file.getAbsolutePath();
                pdfFile.lastModified = file.lastModified();
                pdfFile.length = file.length();
                pdfFile.thumbPath = mImagesUri != null && mImagesUri.size() > 0 ? mImagesUri.get(0) : null;
                pdfFile.pageNum = mImagesUri.size();
                pdfFile.password = mPdfOptions.getPassword();

                // The new record reuses the current document's id, and the old page rows for that
                // id are deleted before the new rows are written.
                if (this.pdfFile != null) {
                    pdfFile.id = this.pdfFile.id;

                    DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", this.pdfFile.id);
                }

                //保存
                if (DBService.getInstance().saveOrUpdate(pdfFile)) {
                    // Stops at size() - 1 so the trailing placeholder is not stored. Each page's
                    // id is reset to 0 after the old rows were deleted above.
                    for (int i = 0; i < imageFileList.size() - 1; i++) {
                        ImageFile imageFile = imageFileList.get(i);
                        File image = new File(imageFile.getViewImagePath());
                        imageFile.pdfId = pdfFile.id;
                        imageFile.id = 0;
                        imageFile.lastModified = image.lastModified();

                        DBService.getInstance().saveOrUpdate(imageFile);
                    }
                }

                Toast.makeText(this, R.string.tip11, Toast.LENGTH_SHORT).show();
                //跳转至创建成功界面
                resetValues();

                Intent intent = new Intent();
                intent.setClass(this, CreateSuccessActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("pdfFile", pdfFile);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                return;
            }
        }

        Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPDFCreationStarted() {
        // Shown while CreatePdf works; onPDFCreated hides it.
        showLoadingDialog(R.string.tip9, false);
    }

    /**
     * On a disk IO thread, watermarks each page and then builds the PDF through PdfUtils. dsc and
     * bCloseProgress are passed straight through, and the callback is not on the main thread, so
     * each caller here moves to the main thread before touching the UI.
     */
    final void handleImageAndCreatePdf(boolean dsc, boolean bCloseProgress, OnCreatePdfCallback onCreatePdfCallback) {
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                for (ImageFile imageFile : imageFileList) {
                    if ("add".equals(imageFile.imagePath)) continue;

                    // i counts only real pages, so the first page gets index 0 even though add
                    // entries are skipped by the path check.
                    WatermarkUtils.createWatermarkImage(imageFile, dsc, i);
                    i++;
                }
                PdfUtils.createPdf(imageFileList, PathUtils.getPdfSharedPath(), PathUtils.getPdfPath(), pdfFile.fileName, pdfFile.fileName, pdfFile.password, dsc, bCloseProgress, pdfFile, onCreatePdfCallback);
            }
        });
    }

    /**
     * Collects page paths, logs the page-orientation mix, fills mPdfOptions and starts CreatePdf
     * in the app's pdf folder.
     */
    private void save(String szPdfName, String password) {
        mImagesUri.clear();
        int[] commonBitmapSize = null;

        //竖图
        int numPortrait = 0;
        //横图
        int numLandscape = 0;
        // Stops before the last entry, the placeholder. Width below height counts as portrait;
        // square or wider pages count as landscape.
        for (int i = 0; i < imageFileList.size() - 1; i++) {
            mImagesUri.add(imageFileList.get(i).getViewImagePath());
            int[] bitmapSize = BitmapUtils.getBitmapSize(imageFileList.get(i).getViewImagePath());
            if (bitmapSize[0] < bitmapSize[1]) {
                numPortrait++;
            } else {
                numLandscape++;
            }
            System.out.println("第" + (i + 1) + "张图 宽=" + bitmapSize[0] + " 高=" + bitmapSize[1]);

            // A custom page size is kept only when the first page is strictly landscape and every
            // later page has the same size. [1600x1200, 1600x1200] keeps 1600x1200, while
            // [1600x1200, 1200x1600] clears it and the pages stay A4.
            if (i == 0 && bitmapSize[0] > bitmapSize[1]) {
                commonBitmapSize = bitmapSize;
            } else if (i > 0 && commonBitmapSize != null && (commonBitmapSize[0] != bitmapSize[0] || commonBitmapSize[1] != bitmapSize[1])) {
                commonBitmapSize = null;
            }
        }
        // One event per save: one or several pages all of one orientation pick the VERTICAL or
        // HORIZON event. Mixed orientations, or no pages at all, fall to BOTH_MULTIPLE with the
        // total, which is 0 for an empty list.
        if (numPortrait == 1 && numLandscape == 0) {
            mFirebaseAnalytics.logEvent("VERTICAL_ONE", null);
        } else if (numPortrait == 0 && numLandscape == 1) {
            mFirebaseAnalytics.logEvent("HORIZON_ONE", null);
        } else if (numPortrait >= 2 && numLandscape == 0) {
            Bundle param = new Bundle();
            param.putInt("page", numPortrait);
            mFirebaseAnalytics.logEvent("VERTICAL_MULTIPLE", param);
        } else if (numPortrait == 0 && numLandscape >= 2) {
            Bundle param = new Bundle();
            param.putInt("page", numLandscape);
            mFirebaseAnalytics.logEvent("HORIZON_MULTIPLE", param);
        } else {
            Bundle param = new Bundle();
            param.putInt("page", numPortrait + numLandscape);
            mFirebaseAnalytics.logEvent("BOTH_MULTIPLE", param);
        }

        File picDir = getExternalFilesDir("pdf");
        // The folder is created on first use before CreatePdf writes into it.
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        mHomePath = picDir.getPath() + File.separator;
        mPdfOptions.setImagesUri(mImagesUri);
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setImageScaleType("maintain_aspect_ratio");
        mPdfOptions.setPageNumStyle(null);
        // A fixed master password is always set. The user password and the protected flag are set
        // only for a non-empty password; otherwise the options keep their earlier password
        // settings.
        mPdfOptions.setMasterPwd("PDF Maker");
        mPdfOptions.setPageColor(-1);
        mPdfOptions.setOutFileName(szPdfName);
        if (!StringUtil.isEmpty(password)) {
            mPdfOptions.setPassword(password);
            mPdfOptions.setPasswordProtected(true);
        }
        if (commonBitmapSize != null) {
            mPdfOptions.setSize(commonBitmapSize[0], commonBitmapSize[1]);
        }

        // CreatePdf reports back through this activity's interface methods. Errors thrown while
        // creating or starting it, including OutOfMemoryError, show the failure toast.
        try {
            CreatePdf createPdf = new CreatePdf(mPdfOptions, mHomePath, pdfFile, this);
            createPdf.execute();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the placeholder entry. It is called after the list is emptied, replaced or exported
     * so that the list ends with an add entry again.
     */
    private void addEmptyPage() {
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = "add";
        imageFileList.add(imageFile);
    }

    /**
     * Takes the placeholder out and starts mHandler's timed sequence for the remaining pages. An
     * empty list closes the dialog and puts the placeholder back.
     */
    private void exportPdf() {
        //去掉添加按钮
        for (int i = 0; i < imageFileList.size(); i++) {
            // Only the first add-mark entry is removed; the final handler step appends one again.
            if (imageFileList.get(i).isAddMark()) {
                imageFileList.remove(i);
                break;
            }
        }
        int size = imageFileList.size();
        if (size > 0) {
            // Up to 5 pages start after 400 ms, and a single page goes straight to the final step.
            // More pages start after 3000 / size ms; e.g. 10 pages wait 300 ms per step, about 3.4
            // s including the final 400 ms.
            if (size <= 5) {
                Message msg = mHandler.obtainMessage();
                if (size == 1) {
                    msg.what = 2;
                } else {
                    msg.what = 1;
                }
                msg.arg1 = 1;
                msg.arg2 = size;
                mHandler.sendMessageDelayed(msg, 400);
            } else {
                long delayTime = 3000 / size;
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = 1;
                msg.arg2 = size;
                mHandler.sendMessageDelayed(msg, delayTime);
            }
        } else {
            if (exportProgressDialog != null) exportProgressDialog.dismiss();
            addEmptyPage();
        }
    }

    /**
     * The create dialog; showCreatePopwindow keeps it here so that a second call closes it.
     */
    private Dialog window = null;

    /**
     * Bottom dialog for the file name and optional password. On confirm it validates the input and
     * calls save with both values.
     */
    private void showCreatePopwindow() {
        // Works as a toggle: if the dialog is already open, this call only closes it.
        if (window != null && window.isShowing()) {
            window.dismiss();
            return;
        }

        mFirebaseAnalytics.logEvent("SCANNER_CONFIRM_DISPLAY", null);
        View sheetView = getLayoutInflater().inflate(R.layout.mk_pop_pdf_create, null);
        EditText fileNameEditText = sheetView.findViewById(R.id.fileNameEditText);
        ImageView fileNameDelView = sheetView.findViewById(R.id.fileNameDelView);
        ImageView passwordOpenView = sheetView.findViewById(R.id.passwordOpenView);
        EditText passwordEditText = sheetView.findViewById(R.id.passwordEditText);
        ImageView passwordVisibleView = sheetView.findViewById(R.id.passwordVisibleView);
        TextView line2View = sheetView.findViewById(R.id.line2View);
        TextView cancelView = sheetView.findViewById(R.id.cancelView);
        TextView convertView = sheetView.findViewById(R.id.convertView);
        passwordEditText.setVisibility(View.GONE);
        passwordVisibleView.setVisibility(View.GONE);
        line2View.setVisibility(View.GONE);

        // Prefills the document name, and opens the password row with the saved password when one
        // exists. Without a document, a timestamp is suggested.
        if (pdfFile != null) {
            fileNameEditText.setText(pdfFile.fileName);
            if (!StringUtil.isEmpty(pdfFile.password)) {
                //显示密码操作项
                passwordEditText.setVisibility(View.VISIBLE);
                passwordVisibleView.setVisibility(View.VISIBLE);
                line2View.setVisibility(View.VISIBLE);
                passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_open);
                passwordEditText.setText(pdfFile.password);
            }
        } else {
            String szTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            fileNameEditText.setText(szTime);
        }

        fileNameDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameEditText.setText(null);
            }
        });
        // Toggling the password row always clears its text, so a row that is hidden holds no old
        // password.
        passwordOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordEditText.getVisibility() == View.GONE) {
                    passwordEditText.setVisibility(View.VISIBLE);
                    passwordVisibleView.setVisibility(View.VISIBLE);
                    line2View.setVisibility(View.VISIBLE);
                    passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_open);
                } else {
                    passwordEditText.setVisibility(View.GONE);
                    passwordVisibleView.setVisibility(View.GONE);
                    line2View.setVisibility(View.GONE);
                    passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_close);
                }
                passwordEditText.setText(null);
            }
        });
        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the input type between 128 and 0 and swaps the eye icon to match.
                if (passwordEditText.getInputType() == 128) {
                    passwordEditText.setInputType(0);
                    passwordVisibleView.setImageResource(R.mipmap.mk_icon_pdf_create_gone);
                } else {
                    passwordEditText.setInputType(128);
                    passwordVisibleView.setImageResource(R.mipmap.mk_icon_pdf_create_visibility);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_CONFIRM_CONVERT2PDF", null);
                String szFileName = fileNameEditText.getText().toString();
                String szPassword = passwordEditText.getText().toString();
                // An empty name stops the save with tip7.
                if (StringUtil.isEmpty(szFileName)) {
                    Toast.makeText(PageListActivity.this, R.string.tip7, Toast.LENGTH_SHORT).show();
                    return;
                }
                File picDir = getExternalFilesDir("pdf");
                String filePath = picDir.getPath() + File.separator + szFileName + ".pdf";
                File file = new File(filePath);
                // The existing-file check applies only when pdfFile is null.
                if (pdfFile == null && file.exists()) {
                    Toast.makeText(PageListActivity.this, R.string.tip16, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An open password row must contain a password before saving.
                if (passwordEditText.getVisibility() == View.VISIBLE && StringUtil.isEmpty(szPassword)) {
                    Toast.makeText(PageListActivity.this, R.string.tip8, Toast.LENGTH_SHORT).show();
                    return;
                }
                save(szFileName, szPassword);

                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
            }
        });

        // temp is the text handed to beforeTextChanged. When it is longer than 8 characters, the
        // character just before the cursor is deleted, the text is set again, the cursor returns
        // to its old position, and tip13 is shown.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp; //目的是得到字符串的长度
            private int editStart;//光标开始位置
            private int editEnd;//光标结束位置

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                temp = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                editStart = passwordEditText.getSelectionStart();
                editEnd = passwordEditText.getSelectionEnd();
                if (temp.length() > 8) {
                    editable.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    passwordEditText.setText(editable);
                    passwordEditText.setSelection(tempSelection);
                    Toast.makeText(PageListActivity.this, R.string.tip13, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The sheet spans the full screen width with wrap-content height and slides in at the
        // bottom with the popup animation.
        window = new Dialog(this, R.style.dialog);
        window.setContentView(sheetView);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sheetView.getLayoutParams();
        lp.width = DensityUtil.getScreenWidth();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sheetView.setLayoutParams(lp);
        //设置弹出框的弹出位置
        window.getWindow().setGravity(Gravity.BOTTOM);
        //添加动画
        window.getWindow().setWindowAnimations(R.style.animationPopup);
        window.show();
    }

    /**
     * Writes the document and its pages to the database in their current order, converting
     * edit-time fields back to their stored form.
     */
    private void savePdfFile() {
        // Needs at least one page besides the placeholder; with fewer entries nothing is written.
        if (imageFileList == null || imageFileList.size() < 2) return;

        // filePath is emptied and length is rebuilt below from page file sizes. pageNum leaves out
        // the placeholder, so 4 entries give 3 pages.
        pdfFile.filePath = "";
        pdfFile.lastModified = new Date().getTime();
        pdfFile.length = 0L;
        pdfFile.pageNum = imageFileList.size() - 1;
        int sort = 0;
        for (ImageFile imageFile : imageFileList) {
            // pdfId is set on every entry, placeholder included, before add-mark entries are
            // skipped.
            imageFile.pdfId = pdfFile.id;
            if (imageFile.isAddMark()) continue;
            imageFile.imagePath = imageFile.getViewImagePath();

            // A temp image under the doodle folder becomes the page's result image.
            if (Utility.getSafeString(imageFile.imageTmpPath).startsWith(PathUtils.getImageDoodleRootPath())) {
                //涂鸦图片重新赋值
                imageFile.imageResultPath = imageFile.imageTmpPath;
            }
            // The original image path, when present, is moved back into imageTmpPath for storage.
            if (!Utility.isNullOrEmpty(imageFile.szOriginImagePath)) {
                imageFile.imageTmpPath = imageFile.szOriginImagePath;
            }
            // Crop corners are flattened into the comma list that the item-click handler parses
            // back; e.g. {1.0, 2.0} becomes "1.0,2.0" once substring drops the trailing comma.
            // cropRealPoints is then cleared.
            if (imageFile.cropRealPoints != null) {
                String sz = "";
                for (int i = 0; i < imageFile.cropRealPoints.length; i++) {
                    sz += imageFile.cropRealPoints[i] + ",";
                }
                imageFile.imageFilterPath = sz.substring(0, sz.length() - 1);
            }
            imageFile.cropRealPoints = null;

            // sort is the 0-based position among real pages only.
            imageFile.sort = sort;
            pdfFile.length += com.example.pdfmaker.utils.FileUtils.getFileLength(imageFile.imagePath);

            // Each page is saved in its own IO task. The ID-card serial file is written after
            // saveOrUpdate in that same task, named with imageFile.id as it stands at that point,
            // at the path the item-click handler reads.
            ThreadUtils.executeByIo(new Utils.Task<Integer>(null) {
                @Override
                public Integer doInBackground() {
                    //保存图片会自动覆盖
                    DBService.getInstance().saveOrUpdate(imageFile);

                    //如果是身份证，就把编辑序列数据另存一份
                    if ("scanIdCard".equals(mszFrom) && imageFile.obj instanceof ArrayList) {
                        ArrayList mRectPoints = (ArrayList) imageFile.obj;
                        if (mRectPoints.size() > 0) {
                            //删除添加状态
                            ImageFile imageFile_ = (ImageFile) mRectPoints.get(mRectPoints.size() - 1);
                            if (imageFile_.isAddMark()) {
                                mRectPoints.remove(mRectPoints.size() - 1);
                            }
                        }

                        Utility.saveSerializable(PathUtils.getSerialFilePath() + File.separator + pdfFile.id + "_" + imageFile.id, mRectPoints);
                    }
                    return 1;
                }
            });
            sort++;
        }
        // The thumbnail is the first entry's shown image.
        pdfFile.thumbPath = imageFileList.get(0).getViewImagePath();
        // The document row is saved on the CPU pool, apart from the page tasks on the IO pool, so
        // its write is not ordered relative to theirs.
        ThreadUtils.executeByCpu(new Utils.Task<Integer>(null) {
            @Override
            public Integer doInBackground() {
                DBService.getInstance().saveOrUpdate(pdfFile);
                return 1;
            }
        });
    }

    /**
     * Set by the two save buttons just before saveToGallery; true makes the finished save close
     * this screen and open home.
     */
    private boolean saveAndClose = false;

    /**
     * Copies pages to the system gallery on an IO thread, then hides the loading dialog and shows
     * the success toast.
     */
    final void saveToGallery() {
        showLoadingDialog(R.string.loading, true);

        ThreadUtils.executeByIo(new Utils.Task<Integer>(null) {
            @Override
            public Integer doInBackground() {
                String sz = "";
                // Checked pages come first; if none are checked, every page is used. Their
                // imagePath values go to syncGalley as one comma-joined string, e.g. "a.jpg,b.jpg"
                // once the trailing comma is cut.
                for (ImageFile imageFile : imageFileList) {
                    if (imageFile.isChecked == 2 && !imageFile.isAddMark()) {
                        sz += imageFile.imagePath;
                        sz += ",";
                    }
                }

                if (Utility.isNullOrEmpty(sz)) {
                    for (ImageFile imageFile : imageFileList) {
                        if (imageFile.isAddMark()) continue;
                        sz += imageFile.imagePath;
                        sz += ",";
                    }
                }

                if (sz.length() > 0) {
                    sz = sz.substring(0, sz.length() - 1);
                    MediaStoreUtils.syncGalley(mCtx, sz, false);
                } else {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.no_selected_file));
                }
                return 1;
            }

            @Override
            protected void onDone() {
                super.onDone();

                hideLoadingDialog();
                ToastUtils.showToast(R.string.save_success);
                // With saveAndClose set, this activity finishes and the home screen opens.
                if (saveAndClose) {
                    finish();

                    NewTabMainActivity.navThis(mCtx);
                }
            }
        });
    }

    /**
     * Runs on the main thread; it sets VIP on and redraws the share menu if it is showing, so
     * VIP-only options update right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VipSuccessMsg msg) {
        GlobalSetting.isVip = true;
        if (msg != null) {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.refreshView();
            }
        }
    }

    /**
     * Opens a mail chooser addressed to mszEmail, with the document name as subject and the files
     * attached as content URIs. Failures are only printed.
     */
    private void showEmail(String mszEmail, String path, ArrayList<ImageFile> imageFileList_) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            final String[] recipients = new String[]{mszEmail};
            shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pdfFile.fileName);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ArrayList<Uri> imageUris = new ArrayList<>();
            // A null list sends the single file at path; otherwise every page of imageFileList is
            // attached (the add entry is skipped).
            if (imageFileList_ == null) {
                // The FileProvider authority is the package name plus ".provider". A file outside
                // the provider's configured paths makes getUriForFile throw, and the catch below
                // absorbs it.
                final Uri u = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(path));
                imageUris.add(u);
            } else {
                //编辑界面的邮件分享
                for (ImageFile imageFile : imageFileList) {
                    if (imageFile.isAddMark()) continue;
                    final Uri u = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(imageFile.getViewImagePath()));
                    imageUris.add(u);
                }
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("message/rfc822");
            mCtx.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the page bitmaps into one tall image, adds a watermark strip for non-VIP users, saves
     * it as a JPEG and mails that single file.
     */
    private void shareToSingleImage(String szEmail) {
        if (imageFileList.size() == 0) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.tip6));
            return;
        }
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDlg(mCtx);
        }
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                ArrayList<Bitmap> arrBitmap = new ArrayList<>();
                for (ImageFile imageFile : imageFileList) {
                    // Entries whose getBitmap() is null are left out of the join.
                    if (imageFile.getBitmap() == null) continue;
                    arrBitmap.add(imageFile.getBitmap());
                }
                // Utility.dip2px turns 6 dp into pixels for combineBitmaps; a null result is
                // reported as save_err on the main thread.
                Bitmap bitmap = com.example.pdfmaker.utils.BitmapUtils.combineBitmaps(1, arrBitmap, Utility.dip2px(mCtx, 6));
                if (bitmap == null) {
                    return null;
                }
                //非会员加水印
                Bitmap result = !GlobalSetting.isVip ? combineWatermark(bitmap) : bitmap;
                // Saved at JPEG quality 100 in the watermark temp folder, named after the
                // document.
                String szPath = PathUtils.getImageWatermarkTempPath() + File.separator + pdfFile.fileName + ".jpg";
                com.example.pdfmaker.utils.BitmapUtils.saveBitmap(result, szPath, 100);
                return szPath;
            }

            @Override
            public void onMainExecute(Object data) {
                if (data == null) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                    return;
                }
                showEmail(szEmail, Utility.getSafeString(data), null);
            }
        });
    }

    /**
     * Maps each share-menu choice to its action: a built PDF, the long-image viewer, separate
     * image files or a zip, or Word conversion for VIP users.
     */
    private PopupShareMenu.IOnShareMenuCallback onShareMenuCallback() {
        return new PopupShareMenu.IOnShareMenuCallback() {
            @Override
            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU share_menu) {
                switch (share_menu) {
                    case SHARE_MENU_PDF:
                        mProgressDlg = new ProgressDlg(mCtx);
                        mProgressDlg.showDialog();

                        handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onCreateSuccess(boolean bCloseProgress, String szPdfPath) {
                                // The temporary watermark-removal flag is switched off once a
                                // shared PDF has been built.
                                GlobalSetting.canTempRemoWatermark = false;
                                DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDlg.closeProgressDlg();
                                        showShared(szPdfPath);
                                    }
                                });
                            }
                        });
                        break;
                    case SHARE_MENU_IMAGE:
                        PdfLongImageViewerActivity.navThis(mCtx, "pdfToLongImage", pdfFile, imageFileList);
                        break;
                    case SHARE_MENU_MUL_IMAGE:
                        ArrayList<String> arrPath = new ArrayList<>();
                        for (ImageFile imageFile : imageFileList) {
                            if (imageFile.isAddMark()) continue;
                            arrPath.add(imageFile.imagePath);
                        }
                        // The size includes the placeholder: 9 pages plus the placeholder make 10
                        // entries and are zipped, while 8 pages make 9 entries and are copied one
                        // by one.
                        if (imageFileList.size() > 9) {
                            //打包zip后分享
                            zipFile(arrPath);
                        } else {
                            copyAndShareFile(arrPath);
                        }
                        break;
                    case SHARE_MENU_WORD:
                        //目前只支持会员使用
                        if (GlobalSetting.isVip) {
                            navOnPdf("toShare", true);
                        } else {
                            VipActivity.navThis(mCtx, "pagelist_to_word");
                        }
                        break;
                }
            }
        };
    }

    /**
     * Returns a new bitmap 50 dp taller than the input: the original on top, the watermark
     * background below it, and the caption centred on that strip.
     */
    private Bitmap combineWatermark(Bitmap bit) {

        Paint p = new Paint();
        p.setAntiAlias(true);

        // The extra 50 dp leaves room for the background strip drawn at the original height.
        int bitH = bit.getHeight() + Utility.dip2px(mCtx, 50);
        //solution
        Bitmap solution = Bitmap.createBitmap(bit.getWidth(), bitH, Bitmap.Config.ARGB_8888);
        //画布
        Canvas cas = new Canvas(solution);
        //底层
        cas.drawColor(Color.WHITE);

        //从原图开始画
        cas.drawBitmap(bit, 0, 0, p);
        //水印背景
        Bitmap mk_watermark_bg = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_watermark_background);
        cas.drawBitmap(mk_watermark_bg, 0, bit.getHeight(), p);

        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.color_main));
        textPaint.setTextSize(32);
        textPaint.setAntiAlias(true);

        String words = getResources().getString(R.string.scanned_by_altascanner);
        int textWidth = (int) Layout.getDesiredWidth(words, textPaint);
        // The text is centred horizontally, e.g. width 1080 and text width 400 give x = 340. The
        // baseline sits at 60% of the background's height below the original image.
        cas.drawText(words, (bit.getWidth() - textWidth) * 0.5f, (int) (bit.getHeight() + mk_watermark_bg.getHeight() * 0.6f), textPaint);

        //save all
        cas.save();
        //restore
        cas.restore();
        return solution;
    }

    /**
     * 打包zip
     *
     * @param arr 分享的文件列表
     */
    private void zipFile(ArrayList<String> arr) {
        ProgressDlg progress = new ProgressDlg(mCtx);
        progress.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                // The archive is named after the document inside the zip folder.
                String szPathZip = PathUtils.getZipPath() + File.separator + pdfFile.fileName + ".zip";
                try {
                    ZipUtils.zipFiles(arr, szPathZip);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // The zip path is returned only when zipping did not throw.
                return szPathZip;
            }

            @Override
            public void onMainExecute(Object data) {
                // A null result means zipping failed and shows save_err.
                if (data == null) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                    return;
                }
                String szPathZip = Utility.getSafeString(data);
                showShared(szPathZip);
            }
        });
    }

    /**
     * Copies each image into the crop folder under the document's name, keeping its extension,
     * then shares the copies together. Example with name "Doc": a.jpg and b.png become Doc.jpg and
     * Doc(1).png.
     */
    private void copyAndShareFile(ArrayList<String> arr) {
        ProgressDlg progress = new ProgressDlg(mCtx);
        progress.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                ArrayList<String> arrPath = new ArrayList<>();
                for (int i = 0; i < arr.size(); i++) {
                    String szPath = arr.get(i);
                    String szFileName = pdfFile.fileName;
                    if (i > 0) {
                        szFileName += "(" + i + ")";
                    }
                    String szPathZip = PathUtils.getCropImagePath() + File.separator + szFileName + "." + FileUtils.getFileExtension(szPath);
                    FileUtils.copy(szPath, szPathZip);
                    arrPath.add(szPathZip);
                }
                return arrPath;
            }

            @Override
            public void onMainExecute(Object data) {
                ArrayList<String> arrPath = (ArrayList<String>) data;
                showMulShared(arrPath, pdfFile.fileName);
            }
        });
    }

    /**
     * 选择照片
     */
    private void openGallery() {
        XLog.i("imageFileList.size() = " + imageFileList.size());
        if (imageFileList != null) {
            // Points currentCount at the placeholder's index, so the scroll in onResume lands on
            // the last page, e.g. 4 entries give 3 and a scroll to 2.
            GlobalSetting.currentCount = imageFileList.size() - 1;
        }
        String from_ = "doc";
        // When no document exists, the capture screen gets "doc"; otherwise it gets the document's
        // from_.
        if (pdfFile != null)
            from_ = Utility.getSafeString(pdfFile.from_);

        NewCameraActivity.navThis(mCtx, from_, this.pdfFile, null);
    }

    /**
     * Leaves selection mode: every isChecked returns to 0 and the normal toolbar comes back. The
     * bottom bar with its 80 dp margin and the add button come back only outside the page-list
     * test.
     */
    private void backOnSelect() {
        FirebaseUtils.logEvent("PAGELISTEDIT_EXIT_TAP");
        //按钮
        for (int i = 0; i < imageFileList.size(); i++) {
            ImageFile imageFile = imageFileList.get(i);
            imageFile.isChecked = 0;
        }
        galleryAdapter.notifyDataSetChanged();
        ll_checked_all.setVisibility(View.GONE);
        ll_menu_long_press_container.setVisibility(View.GONE);

        if (!SpUtils.isPageListTest()) {
            ll_bottom_normal_container.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) galleryView.getLayoutParams()).bottomMargin = Utility.dip2px(mCtx, 80);

            ll_add_image.setVisibility(View.VISIBLE);
        }
        fl_save.setVisibility(View.GONE);

        galleryView.setDrag(false);

        ll_menu_container.setVisibility(View.VISIBLE);
        backView.setImageResource(R.mipmap.ic_black_home);
    }

    /**
     * Enters selection mode: resets both select icons, shows the long-press menu, and hides the
     * bottom bar, the add and save buttons and the top menu.
     */
    final void showCheckStatus() {
        selectView.setImageDrawable(mDrawableOff);
        img_select_all.setImageDrawable(mDrawableOnAll);

        ll_menu_long_press_container.setVisibility(View.VISIBLE);
        ll_bottom_normal_container.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) galleryView.getLayoutParams()).bottomMargin = 0;

        ll_add_image.setVisibility(View.GONE);
        fl_save.setVisibility(View.GONE);

        ll_menu_container.setVisibility(View.GONE);
        backView.setImageResource(R.mipmap.back_black);

        // Raises 0 to 1 for every entry, placeholder included, and leaves pages already at 2
        // checked.
        for (ImageFile imageFile : imageFileList) {
            if (imageFile.isChecked == 0) {
                imageFile.isChecked = 1;
            }
        }
    }

    /**
     * Releasing a key while the selection menu is open leaves selection mode and consumes the
     * event. In the page-list test, the back key opens the home screen instead of the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (ll_menu_long_press_container.getVisibility() == View.VISIBLE) {
            backOnSelect();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && SpUtils.isPageListTest()) {
            NewTabMainActivity.navThis(mCtx);
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Copies a new password from the broadcast into the current document, but only when the
     * broadcast's document id matches it.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE_PDF_PASSWORD".equals(intent.getAction())) {
                if (pdfFile != null) {
                    PdfFile pdfFile_ = (PdfFile) intent.getSerializableExtra("pdfFile");
                    if (pdfFile_.id.equals(pdfFile.id)) {
                        pdfFile.password = pdfFile_.password;
                    }
                }
            }
        }
    };

    /**
     * Increments the stored open counter and publishes the new count as the Page_PageList_View
     * user property in string form.
     */
    private void changeUserProperty() {
        int count = SpUtils.setPageListOpenTimesAdded();
        FirebaseAnalytics.getInstance(mCtx).setUserProperty("Page_PageList_View", count + "");
        XLog.e("UserProperty Page_PageList_View: " + count);
    }
}
