/*
 * Lists the entries of one folder, or of the folder holding a given document, and runs batch
 * actions on the ones the user selects. thread_query loads the entries from DBService on a
 * background task and keeps earlier selections by id. It then refills mArrayDatas, the list
 * DocAdapter was built with, and each click handler flips an entry's checked flag (2 selected, 1
 * not) and calls refreshBottom to sync the action bar. Sharing chains recursionCreatePdf and
 * handleImageAndCreatePdf one document at a time, collecting paths in mArrayPdfPaths, then zips
 * them and opens the system share sheet. thread_query does nothing until the inherited
 * mProgressDlg exists.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ZipUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.DialogNewFolder;
import com.example.pdfmaker.view.PopupFolderMoreMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;
import com.lihang.ShadowLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sub_folder)
public class SubFolderActivity extends BaseFragmentActivity {

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;

    @ViewInject(R.id.ll_home_no_files)
    LinearLayout ll_home_no_files;

    @ViewInject(R.id.img_sort)
    ImageView img_sort;

    @ViewInject(R.id.img_check)
    ImageView img_check;

    @ViewInject(R.id.img_more)
    ImageView img_more;

    @ViewInject(R.id.tv_title)
    TextView tv_title;

    @ViewInject(R.id.tv_title_doc)
    TextView tv_title_doc;

    @ViewInject(R.id.img_new_folder)
    ImageView img_new_folder;

    @ViewInject(R.id.sl_camera)
    ShadowLayout sl_camera;

    @ViewInject(R.id.img_select)
    ImageView img_select;

    @ViewInject(R.id.ll_select_all)
    LinearLayout ll_select_all;

    @ViewInject(R.id.searchEditText)
    EditText searchEditText;

    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;

    @ViewInject(R.id.ll_move_copy)
    LinearLayout ll_move_copy;

    @ViewInject(R.id.ll_rename)
    LinearLayout ll_rename;

    @ViewInject(R.id.ll_delete)
    LinearLayout ll_delete;

    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;

    @ViewInject(R.id.ll_merge)
    LinearLayout ll_merge;

    @ViewInject(R.id.tv_move_copy)
    TextView tv_move_copy;

    @ViewInject(R.id.ll_more)
    LinearLayout ll_more;

    @ViewInject(R.id.fl_tap_scan_tips)
    FrameLayout fl_tap_scan_tips;

    /**
     * Entries shown by mAdapterDoc, which was built with this list; changes made here are followed
     * by a notify call so the RecyclerView redraws.
     */
    List<PdfFile> mArrayDatas = new ArrayList<>();
    DocAdapter mAdapterDoc;
    
    /**
     * Both icons are loaded once and compared by identity in the select-all handler, so img_select
     * must only ever be given these two instances.
     */
    Drawable mDrawableOn;
    Drawable mDrawableOff;

    /**
     * Entry this screen was opened with: a folder whose children are listed, or a document whose
     * parent folder is listed; thread_query also preselects it.
     */
    PdfFile mPdfFile;
    TagModel mTagModel;
    /**
     * Search keyword passed to searchPdfFile; an empty string is what every query here sends.
     */
    String szKeyword = "";
    /**
     * Stays empty unless a TagModel arrived with the intent; it is passed to searchPdfFile as the
     * tag filter.
     */
    String szTagId = "";

    /**
     * Linear search by id, used by thread_query to carry an entry's checked state across a reload;
     * returns null when the id is not in the current list.
     */
    private PdfFile getSamePdf(PdfFile pdfFile) {
        for (PdfFile pdf : mArrayDatas) {
            if (pdf.id.equals(pdfFile.id)) {
                return pdf;
            }
        }
        return null;
    }

    /**
     * The PdfFile and optional TagModel travel as Serializable extras, and onBaseCreate reads them
     * back under the same keys, so the key strings here and there must match.
     */
    public static void navThis(Context pCtx, PdfFile pdfFile, TagModel tagModel) {
        Intent intent = new Intent(pCtx, SubFolderActivity.class);
        intent.putExtra("pdfFile", pdfFile);
        if (tagModel != null) {
            intent.putExtra("tagModel", tagModel);
        }
        pCtx.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // tagModel is absent when navThis received null, which leaves mTagModel null and szTagId
        // empty.
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
        mTagModel = (TagModel) mIntent.getSerializableExtra("tagModel");
        if (mTagModel != null) {
            szTagId = mTagModel.tagId + "";
        }
    }

    @Override
    public void initControl() {
        // Builds the combined label from two resources joined by a slash.
        tv_move_copy.setText(String.format("%s/%s",
                mCtx.getResources().getString(R.string.move), mCtx.getResources().getString(R.string.copy)));

        mDrawableOn = getDrawableByRsid(R.mipmap.ic_circle_checked);
        mDrawableOff = getDrawableByRsid(R.mipmap.ic_circle_uncheck);

        if (mPdfFile != null) {
            tv_title_doc.setText(Utility.getSafeString(mPdfFile.fileName));
        }

        img_select.setImageDrawable(mDrawableOff);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mCtx);
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "subFolder", new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile pdfFile) {
                // A folder tap opens a nested SubFolderActivity with the same tag filter, but only
                // outside selection mode; any other entry toggles between 2 (selected) and 1 (not
                // selected).
                if ("folder".equals(pdfFile.type)) {
                    if (!mAdapterDoc.isCheckedModel()) {
                        navThis(mCtx, pdfFile, mTagModel);
                    }
                } else {
                    if (pdfFile.checked == 2) {
                        pdfFile.checked = 1;
                    } else {
                        pdfFile.checked = 2;
                    }
                    mAdapterDoc.notifyDataSetChanged();
                    refreshBottom();
                }
            }

            @Override
            public void onDelete(PdfFile pdfFile) {
                // Called by the adapter after it removes an entry, so the empty-state view follows
                // the list size.
                if (mArrayDatas.size() == 0) {
                    ll_home_no_files.setVisibility(View.VISIBLE);
                } else {
                    ll_home_no_files.setVisibility(View.INVISIBLE);
                }
            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);

        // The scan tip stays hidden for good once the camera button has been pressed, since
        // sl_camera sets this flag.
        if (SpUtils.getSubFolderCameraClicked()) {
            fl_tap_scan_tips.setVisibility(View.GONE);
        }

        img_new_folder.setOnClickListener(v -> {
            FirebaseUtils.logEvent("DOCS_ICON_CREATEFOLDER_TAP");
            ViewUtils.showNewFolder(mCtx, new DialogNewFolder.IOnNewFolderCallback() {
                @Override
                public void onNewFolder(String szName) {
                    // The new folder's pid is the listed folder's id, so mPdfFile must be non-null here. The
                    // folder is saved first and then inserted at the top without a reload.
                    // createTime and lastModified share one timestamp.
                    ll_home_no_files.setVisibility(View.GONE);
                    PdfFile pdfFile = new PdfFile();
                    pdfFile.id = Utility.getGUID();
                    pdfFile.fileName = szName;
                    pdfFile.createTime = new Date().getTime();
                    pdfFile.lastModified = pdfFile.createTime;
                    pdfFile.length = 0L;
                    pdfFile.fileCount = 0;
                    // For a document, the new folder goes beside it in the parent folder rather
                    // than under the document.
                    pdfFile.pid = "folder".equals(mPdfFile.type) ? mPdfFile.id : mPdfFile.pid;
                    pdfFile.type = "folder";
                    DBService.getInstance().saveOrUpdate(pdfFile);
                    mArrayDatas.add(0, pdfFile);
                    mAdapterDoc.notifyDataSetChanged();
                    FirebaseUtils.logEvent("DOCS_CREATEFOLDER_SUCC");
                }
            });
        });

        img_sort.setOnClickListener(v -> {
            FirebaseUtils.logEvent("DOCS_ICON_SORT_TAP");
            ViewUtils.showFileSort(mCtx, new DialogFileSort.IOnSortCallback() {
                @Override
                public void onSort(String sort) {
                    // The chosen order is not used directly; thread_query reads it back through
                    // SpUtils.getSortType, and the empty id keeps the current selection.
                    thread_query("");
                }
            });
        });

        img_check.setOnClickListener(v -> {
            FirebaseUtils.logEvent("DOCS_ICON_MULTISELECT_TAP");
            // Marks every entry as selected, folders included; refreshBottom still counts only
            // non-folder entries for the bar and title.
            for (PdfFile pdf : mArrayDatas) {
                pdf.checked = 2;
            }
            mAdapterDoc.notifyDataSetChanged();
            refreshBottom();
        });

        img_more.setOnClickListener(v -> {
            ViewUtils.showFolderMoreMenu(mCtx, img_more, mPdfFile, true, new PopupFolderMoreMenu.IOnPopFolderMoreMenuCallback() {
                @Override
                public void onRename(PdfFile pdfFile) {

                }

                @Override
                public void onDelete(PdfFile pdfFile) {
                }

                @Override
                public void onOther(Object data) {
                    // Only the "refresh" result is acted on; rename and delete from this menu make
                    // no change to the list here.
                    if ("refresh".equals(data)) {
                        mAdapterDoc.notifyDataSetChanged();
                    }
                }
            });
        });

        ll_select_all.setOnClickListener(v -> {
            boolean bCheck = false;
            // The current icon instance decides the direction: off means select all and switch the
            // icon on, on means clear all and switch it off.
            if (mDrawableOff == img_select.getDrawable()) {
                bCheck = true;
                img_select.setImageDrawable(mDrawableOn);
            } else {
                img_select.setImageDrawable(mDrawableOff);
            }
            for (PdfFile pdfFile : mArrayDatas) {
                if (bCheck) {
                    pdfFile.checked = 2;
                } else {
                    pdfFile.checked = 1;
                }
            }
            mAdapterDoc.notifyDataSetChanged();
            refreshBottom();
        });

        sl_camera.setOnClickListener(v -> {
            SpUtils.setSubFolderCameraClicked();
            fl_tap_scan_tips.setVisibility(View.GONE);
            // Opens the camera with an empty first argument and the current entry, so new scans
            // are tied to this folder or document.
            NewCameraActivity.navThis(mCtx, "", mPdfFile);
        });
        ll_share.setOnClickListener(v -> {
            shareMulPdf();
        });
        ll_move_copy.setOnClickListener(v -> {
            // Gathers every entry with checked == 2, folders included, before handing them to the
            // move/copy menu.
            ArrayList<PdfFile> listSel = new ArrayList<>();
            for (PdfFile pdfFile : mArrayDatas) {
                if (pdfFile.checked == 2) {
                    listSel.add(pdfFile);
                }
            }
            ViewUtils.showMoveOrCopyMenu(mCtx, getWindow().getDecorView(), listSel, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String o) {

                }
            });
        });
        ll_rename.setOnClickListener(v -> {
            // Takes the first selected entry; refreshBottom shows ll_rename only when exactly one
            // non-folder entry is selected.
            PdfFile pdf = null;
            FileService fileService = new FileService();
            for (PdfFile pdfFile : mArrayDatas) {
                if (pdfFile.checked == 2) {
                    pdf = pdfFile;
                    break;
                }
            }
            // The row index is captured before the dialog opens so onOk can redraw just that row.
            int nIndex = mArrayDatas.indexOf(pdf);
            fileService.showRenameWindow(mCtx, pdf, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    mAdapterDoc.notifyItemChanged(nIndex);

                }

                @Override
                public void onCancel() {

                }
            });
        });
        ll_merge.setOnClickListener(v -> {
            // All selected entries go to the merge screen in list order; ll_merge is shown only
            // when two or more non-folder entries are selected.
            ArrayList<PdfFile> list = new ArrayList<>();
            for (PdfFile pdf : mArrayDatas) {
                if (pdf.checked == 2) {
                    list.add(pdf);
                }
            }
            PdfMergeActivity.navThis(mCtx, list);
        });
        ll_delete.setOnClickListener(v -> {
            ViewUtils.showDeleteOnePage(mCtx, "", new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    // Iterates a copy because removing from mArrayDatas while looping over it
                    // would throw ConcurrentModificationException; each removed entry is also
                    // deleted from the database by id.
                    List<PdfFile> l = new ArrayList<>(mArrayDatas);
                    for (PdfFile pdf : l) {
                        if (pdf.checked == 2) {
                            mArrayDatas.remove(pdf);
                            DBService.getInstance().deletePdfFile(pdf.id);
                        }
                    }
                    mAdapterDoc.notifyDataSetChanged();
                    refreshBottom();
                }

                @Override
                public void onCancel() {

                }
            });
        });

        ll_more.setOnClickListener(v -> {
            ArrayList<PdfFile> list = new ArrayList<>();
            for (PdfFile pdf : mArrayDatas) {
                if (pdf.checked == 2) {
                    list.add(pdf);
                }
            }
            ViewUtils.showDocSelectMenu(mCtx, getWindow().getDecorView(), list, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object o) {
                    // Pin acts on the first selected entry only, because of the break below.
                    if ("action/pin".equals(Utility.getSafeString(o))) {
                        for (int i = 0; i < mArrayDatas.size(); i++) {
                            PdfFile pdf = mArrayDatas.get(i);
                            if (pdf.checked == 2) {
                                // With a sort value of 0 or more the list is reloaded and that id
                                // is reselected; a negative value moves the entry to the top
                                // locally without a query.
                                if (pdf.sort >= 0) {
                                    thread_query(pdf.id);
                                } else {
                                    mArrayDatas.remove(pdf);
                                    mArrayDatas.add(0, pdf);
                                    mAdapterDoc.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    } else if ("lock_refresh".equals(Utility.getSafeString(o))) {
                        mAdapterDoc.notifyDataSetChanged();
                    }
                }
            });
        });
    }

    /**
     * Counts selected non-folder entries and derives the bar from that number. Example: three
     * documents with two selected gives size 2, so the bar shows, rename hides, merge shows, and
     * the title reads "2" followed by the selected string. Because folders are counted in
     * mArrayDatas.size() but not in size, the select-all icon turns on only when the list holds no
     * folders and every entry is selected.
     */
    final void refreshBottom() {
        int size = 0;
        for (PdfFile pdfFile : mArrayDatas) {
            if (pdfFile.checked == 2 && !"folder".equals(pdfFile.type)) {
                size++;
            }
        }
        if (size == 0) {
            ll_bottom_container.setVisibility(View.GONE);
        } else {
            ll_bottom_container.setVisibility(View.VISIBLE);
            if (size == 1) {
                ll_rename.setVisibility(View.VISIBLE);
                ll_merge.setVisibility(View.GONE);
            } else {
                ll_rename.setVisibility(View.GONE);
                ll_merge.setVisibility(View.VISIBLE);
            }
        }

        if (size != 0 && size == mArrayDatas.size()) {
            img_select.setImageDrawable(mDrawableOn);
        } else {
            img_select.setImageDrawable(mDrawableOff);
        }

        if (size == 0) {
            tv_title.setText("");
        } else {
            tv_title.setText(String.format("%d %s", size, getResources().getString(R.string.selected)));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this screen, for example after the camera or merge screens,
        // so their changes appear.
        thread_query("");
    }

    @Override
    public void initData() {
        thread_query("");
    }

    /**
     * The argument names an entry to force-select after the reload; an empty string means select
     * the entry this screen was opened with instead.
     */
    final void thread_query(String szCheckedPdfId) {
        if (mProgressDlg == null) {
            return;
        }
        if (mAdapterDoc != null) {
            // Tag data in the adapter is refreshed before the query so the redrawn rows use
            // current tags.
            mAdapterDoc.reloadTag();
        }
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // With no entry passed in, the query runs with an empty parent id.
                String pid = mPdfFile != null ? mPdfFile.id : "";
                // a document lists the entries of its parent folder
                if (mPdfFile != null) {
                    if ("folder".equals(mPdfFile.type)) {
                        pid = mPdfFile.id;
                    } else {
                        pid = mPdfFile.pid;
                    }
                }
                // The true argument and the sort type from SpUtils shape the result; the keyword
                // and tag id come from the fields set in onBaseCreate.
                return DBService.getInstance().searchPdfFile(szKeyword, true, SpUtils.getSortType(), pid, szTagId);
            }

            @Override
            public void onMainExecute(Object obj) {
                if (obj instanceof List) {
                    List<PdfFile> list = (List<PdfFile>) obj;
                    PdfFile oldPdf;
                    // Entries already on screen keep their checked value, matched by id, and new
                    // ones start unselected. Then at most one id is forced to 2: szCheckedPdfId
                    // when given, otherwise mPdfFile's id. For example, opening on a document
                    // preselects it in its folder's list.
                    for (PdfFile pdf : list) {
                        oldPdf = getSamePdf(pdf);
                        if (oldPdf != null) {
                            pdf.checked = oldPdf.checked;
                        } else {
                            pdf.checked = 1;
                        }
                        if (!Utility.isNullOrEmpty(szCheckedPdfId)) {
                            if (pdf.id.equals(szCheckedPdfId)) {
                                pdf.checked = 2;
                            }
                        } else {
                            if (mPdfFile != null) {
                                if (pdf.id.equals(mPdfFile.id)) {
                                    pdf.checked = 2;
                                }
                            }
                        }
                    }
                    // The old list is replaced only after the states are copied, since getSamePdf
                    // reads mArrayDatas while the loop runs.
                    mArrayDatas.clear();
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();
                    refreshBottom();
                    refreshTopMenuStatus();
                }
            }
        }, false);
    }

    /**
     * When the list is empty, sort, multi-select and more are dimmed to 0.4 alpha and disabled;
     * otherwise they are restored to full opacity and enabled.
     */
    private void refreshTopMenuStatus() {
        if (mArrayDatas.size() == 0) {
            ll_home_no_files.setVisibility(View.VISIBLE);
            img_sort.setAlpha(0.4f);
            img_check.setAlpha(0.4f);
            img_more.setAlpha(0.4f);
            img_sort.setEnabled(false);
            img_check.setEnabled(false);
            img_more.setEnabled(false);
        } else {
            ll_home_no_files.setVisibility(View.INVISIBLE);
            img_sort.setAlpha(1f);
            img_check.setAlpha(1f);
            img_more.setAlpha(1f);
            img_sort.setEnabled(true);
            img_check.setEnabled(true);
            img_more.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful move/copy result is handled. A returned PdfFile replaces this screen
        // with one showing that entry, asking for a password first when its innerPwd is "true",
        // while a result without one just closes this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == ConstValue.RQ_MOVE_COPY) {
                if (data != null) {
                    PdfFile pdfFile = (PdfFile) data.getSerializableExtra("pdfFile");
                    if (pdfFile != null) {
                        if ("true".equals(pdfFile.innerPwd)) {
                            ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                                @Override
                                public void onOk(String pwd) {
                                    finish();
                                    navThis(mCtx, pdfFile, null);
                                }
                            });
                        } else {
                            finish();
                            navThis(mCtx, pdfFile, null);
                        }
                    } else {
                        finish();
                    }
                }
            }
        }
        // The super call runs for every request code and result, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the disk IO executor. Watermarks each real image with a running index that skips
     * "add" placeholders, so placeholders take no page number. It then builds the PDF in the
     * shared PDF folder under the entry's file name and password, and reports through the
     * callback.
     */
    private void handleImageAndCreatePdf(PdfFile pdfFile, ArrayList<ImageFile> list, OnCreatePdfCallback onCreatePdfCallback) {
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                int nIndex = 0;
                for (ImageFile imageFile : list) {
                    if ("add".equals(imageFile.imagePath)) {
                        continue;
                    }
                    WatermarkUtils.createWatermarkImage(imageFile, true, nIndex);
                    nIndex += 1;
                }
                String szOutPutFolder = PathUtils.getPdfSharedPath();
                PdfUtils.createPdf(list, szOutPutFolder, szOutPutFolder, pdfFile.fileName, pdfFile.fileName,
                        pdfFile.password, true, false, pdfFile, onCreatePdfCallback);
            }
        });
    }

    /**
     * PDF paths collected across one share run; shareMulPdf clears it before starting so earlier
     * runs do not leak into the zip.
     */
    ArrayList<String> mArrayPdfPaths = new ArrayList<>();

    /**
     * Builds the PDFs one after another: the next index starts only from the previous one's
     * callback, so paths are appended in selection order. When the last index reports, all
     * collected paths are zipped and the share panel opens on the main thread.
     */
    private void recursionCreatePdf(ArrayList<PdfFile> arraySelected, int nIndex) {
        if (nIndex < arraySelected.size()) {
            PdfFile pdfFile = arraySelected.get(nIndex);
            handleImageAndCreatePdf(pdfFile, (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(pdfFile.id), new OnCreatePdfCallback() {
                @Override
                public void onCreateSuccess(boolean bSuccess, String szPdfPath) {
                    // The flag is the caller's close-progress choice; a failed PDF leaves no file.
                    if (szPdfPath != null && new File(szPdfPath).isFile()) {
                        mArrayPdfPaths.add(szPdfPath);
                    }
                    if (nIndex == arraySelected.size() - 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        // The zip name is the current time in yyyyMMddHHmmss form, 14 digits,
                        // under the zip folder from PathUtils.
                        String szZipPath = PathUtils.getZipPath() + File.separator + sdf.format(new Date()) + ".zip";
                        try {
                            ZipUtils.zipFiles(mArrayPdfPaths, szZipPath);
                            DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDlg != null) {
                                        mProgressDlg.closeProgressDlg();
                                    }
                                    showSharePanel(szZipPath);
                                }
                            });
                        } catch (IOException e) {
                            // A zip failure closes the progress dialog and shows the failure toast
                            // on the main thread instead of sharing.
                            e.printStackTrace();
                            DispatcherTask.getInstance().executeOnMainThread(() -> {
                                if (mProgressDlg != null) {
                                    mProgressDlg.closeProgressDlg();
                                }
                                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                            });
                        }
                    } else {
                        recursionCreatePdf(arraySelected, nIndex + 1);
                    }
                }

                @Override
                public void onProgress(int nPercent) {

                }
            });
        }
    }

    /**
     * Creates a fresh progress dialog that recursionCreatePdf later closes, and collects every
     * entry with checked == 2 before starting at index 0.
     */
    private void shareMulPdf() {
        mProgressDlg = new ProgressDlg(mCtx);
        mProgressDlg.showDialog();

        ArrayList<PdfFile> arraySelected = new ArrayList<>();
        for (PdfFile pdfFile : mArrayDatas) {
            if (pdfFile.checked == 2) {
                arraySelected.add(pdfFile);
            }
        }
        mArrayPdfPaths.clear();
        recursionCreatePdf(arraySelected, 0);
    }

    private void showSharePanel(String szZipPath) {
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared for the app or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szZipPath));
        // Shares the zip with a wildcard MIME type through the system chooser, using 260 as the
        // result request code.
        new Share2.Builder(SubFolderActivity.this).setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(uri)
                .setOnActivityResult(260)
                .build()
                .shareBySystem();
    }

    /**
     * Joins the images of all selected documents into one new document. It copies each image file
     * and saves new image records, then saves the new PdfFile and passes it to savePdfFile on the
     * main thread.
     */
    private void thread_createNewPdf() {
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<ImageFile> listFiles = new ArrayList<>();
                List<ImageFile> listTmp;
                long nFileLength = 0;
                //首先要计算该PDF的文件大小
                for (PdfFile pdf : mArrayDatas) {
                    if (pdf.checked != 2) {
                        continue;
                    }
                    listTmp = DBService.getInstance().getImageFileLists(pdf.id);
                    for (ImageFile imageFile : listTmp) {
                        // File lengths are summed per image path before the copy, giving the size
                        // first stored on the new record.
                        nFileLength += com.blankj.utilcode.util.FileUtils.getFileLength(imageFile.imagePath);
                    }
                    listFiles.addAll(listTmp);
                }

                //save pdf to db
                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.filePath = "";
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = nFileLength;
                pdfFile.pageNum = listFiles.size();

                //拷贝每张图片并保存到新的PDF下
                String szDst;
                for (ImageFile item : listFiles) {
                    // Filter, temp and crop data are cleared so each copy points only to its own
                    // image file and the new PDF id.
                    item.id = 0;
                    item.pdfId = pdfFile.id;
                    item.filterType = -1;
                    item.imageFilterPath = "";
                    item.imageTmpPath = "";
                    item.cropRealPoints = null;

                    // The copy sits beside the source file, named by the current date string plus
                    // the original extension.
                    szDst = com.blankj.utilcode.util.FileUtils.getDirName(item.imagePath) + File.separator + Utility.getStrDateByCurrentDate() + "." + com.blankj.utilcode.util.FileUtils.getFileExtension(item.imagePath);
                    com.blankj.utilcode.util.FileUtils.copy(item.imagePath, szDst);
                    item.imagePath = szDst;
                    DBService.getInstance().saveOrUpdate(item);
                }
                if (listFiles.size() > 0) {
                    pdfFile.thumbPath = listFiles.get(0).getViewImagePath();
                }
                boolean bSave = DBService.getInstance().saveOrUpdate(pdfFile);
                // Returns the save flag, the new entry and its images as one array, unpacked by
                // position in onMainExecute.
                return new Object[]{bSave, pdfFile, listFiles};
            }

            @Override
            public void onMainExecute(Object obj) {
                Object[] data = (Object[]) obj;
                boolean isSave = Utility.getSafeBoolean(data[0]);
                PdfFile pdfFile = (PdfFile) data[1];
                ArrayList<ImageFile> list = (ArrayList<ImageFile>) data[2];
                // On success the record is finalised by savePdfFile, inserted at the top of the
                // list, and the adapter is notified.
                if (Utility.getSafeBoolean(isSave)) {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));
                    savePdfFile(pdfFile, list);
                    mArrayDatas.add(0, pdfFile);
                    mAdapterDoc.notifyDataSetChanged();
                } else {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        });
    }

    /**
     * Recomputes and saves the page metadata of a new document. pageNum counts all list items, but
     * sort indexes and the length total skip add-mark images. Example: images A, mark, B get sort
     * 0 and 1. The list must be non-empty because the thumbnail comes from its first element.
     */
    private void savePdfFile(PdfFile pdfFile, ArrayList<ImageFile> list) {
        pdfFile.filePath = "";
        pdfFile.lastModified = new Date().getTime();
        pdfFile.length = 0L;
        pdfFile.checked = 1;
        pdfFile.pageNum = list.size();

        //设置好页码，跳过mark标识的image文件
        String szCropRealPoints;
        int nIndex = 0;
        for (ImageFile imageFile : list) {
            imageFile.pdfId = pdfFile.id;
            if (imageFile.isAddMark()) {
                continue;
            }
            imageFile.imagePath = imageFile.getViewImagePath();
            if (!Utility.isNullOrEmpty(imageFile.szOriginImagePath)) {
                imageFile.imageTmpPath = imageFile.szOriginImagePath;
            }
            if (imageFile.cropRealPoints != null) {
                // Crop points are stored as comma-joined text in imageFilterPath: points 1, 2, 3
                // build "1,2,3," and the substring drops the trailing comma, giving "1,2,3".
                szCropRealPoints = "";
                for (int i = 0; i < imageFile.cropRealPoints.length; i++) {
                    szCropRealPoints += imageFile.cropRealPoints[i] + ",";
                }
                imageFile.imageFilterPath = szCropRealPoints.substring(0, szCropRealPoints.length() - 1);
            }
            imageFile.cropRealPoints = null;
            imageFile.sort = nIndex;

            // The length starts from 0 above and sums the files now at each image path, replacing
            // the total stored earlier.
            pdfFile.length += FileUtils.getFileLength(imageFile.imagePath);

            DBService.getInstance().saveOrUpdate(imageFile);
            nIndex += 1;
        }

        pdfFile.thumbPath = list.get(0).getViewImagePath();
        DBService.getInstance().saveOrUpdate(pdfFile);
    }
}
