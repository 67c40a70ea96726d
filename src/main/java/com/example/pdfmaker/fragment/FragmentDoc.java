/*
 * Shows the top level of the document library as a list backed by mArrayDatas, which thread_query
 * reloads from DBService on resume, on tab selection, on search and after a tag is picked. Each
 * entry's checked field is 2 when selected and 1 otherwise. Tapping the multi-select icon or a
 * checked item switches between the normal view and a selection mode: switchSelectedView and
 * switchDocView swap the toolbars, banner and host bottom bar, and refreshBottom enables the
 * action bar from the selected count. Sharing builds one PDF per selected entry in turn, zips the
 * results and opens the system share sheet. For non-VIP users showAd places a banner ad, falling
 * back to a placeholder view.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ZipUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ConvertResultActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.SubFolderActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tag.TagActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.model.BannerLoadSuccessMsg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BannerHolderView;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.DialogNewFolder;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_doc)
@BindEventBus
public class FragmentDoc extends BaseFragment {

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;

    /**
     * The list handed to DocAdapter. Code here changes it in place and then calls a notify method
     * on the adapter, so the rows and the data stay in step.
     */
    ArrayList<PdfFile> mArrayDatas = new ArrayList<>();
    DocAdapter mAdapterDoc;

    @ViewInject(R.id.bannerHV1)
    BannerHolderView bannerHV;

    @ViewInject(R.id.rl_banner1)
    RelativeLayout rl_banner;

    @ViewInject(R.id.adContainerView1)
    FrameLayout adContainerView;

    @ViewInject(R.id.searchEditText)
    EditText searchEditText;

    @ViewInject(R.id.ll_title_container)
    LinearLayout ll_title_container;

    @ViewInject(R.id.ll_tag)
    LinearLayout ll_tag;

    @ViewInject(R.id.toolbarView)
    RelativeLayout toolbarView;

    @ViewInject(R.id.ll_home_no_files)
    View ll_home_no_files;

    @ViewInject(R.id.tv_all_doc)
    TextView tv_all_doc;

    @ViewInject(R.id.img_vip)
    ImageView img_vip;

    @ViewInject(R.id.searchAllView)
    LinearLayout searchAllView;

    @ViewInject(R.id.img_select)
    ImageView img_select;

    @ViewInject(R.id.img_back)
    ImageView img_back;

    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;

    @ViewInject(R.id.ll_select_all)
    LinearLayout ll_select_all;

    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;

    @ViewInject(R.id.ll_move_copy)
    LinearLayout ll_move_copy;

    @ViewInject(R.id.ll_rename)
    LinearLayout ll_rename;

    @ViewInject(R.id.ll_merge)
    LinearLayout ll_merge;

    @ViewInject(R.id.ll_delete)
    LinearLayout ll_delete;

    @ViewInject(R.id.ll_more)
    LinearLayout ll_more;

    @ViewInject(R.id.tv_title)
    TextView tv_title;

    @ViewInject(R.id.tv_move_copy)
    TextView tv_move_copy;

    @ViewInject(R.id.img_check)
    ImageView img_check;

    @ViewInject(R.id.img_sort)
    ImageView img_sort;

    @ViewInject(R.id.img_new_folder)
    ImageView img_new_folder;

    @ViewInject(R.id.img_check_0)
    ImageView img_check_0;

    @ViewInject(R.id.img_sort_0)
    ImageView img_sort_0;

    @ViewInject(R.id.img_new_folder_0)
    ImageView img_new_folder_0;

    @ViewInject(R.id.view_line)
    View view_line;

    /**
     * Kept as fields because ll_select_all decides its state by comparing these exact instances
     * with img_select's current drawable, so only these objects may be set on img_select.
     */
    Drawable mDrawableOn;
    Drawable mDrawableOff;

    /**
     * Keyword for thread_query; an empty string means no search filter. onResume and onSelected
     * reset it along with the search box.
     */
    String mszKeyWord = "";
    /**
     * Tag filter for every query; null means all documents. Set only from the RQ_TAG_SELECT
     * result.
     */
    TagModel mCurrentTagModel;

    @Override
    public View setView(LayoutInflater inflater) {
        // x.view().inject inflates the @ContentView layout and fills the @ViewInject fields, so
        // those fields stay null until this runs.
        return x.view().inject(this, inflater, null);
    }

    @Override
    public void initControl(View view) {

        // The button label joins the two strings with a slash, e.g. "Move/Copy".
        tv_move_copy.setText(String.format("%s/%s", mCtx.getResources().getString(R.string.move), mCtx.getResources().getString(R.string.copy)));

        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_circle_checked);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);

        img_vip.setOnClickListener((v) -> {
            VipActivity.navThis(mCtx, "doc");
        });

        img_new_folder.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("DOCS_ICON_CREATEFOLDER_TAP");

            // The folder is saved to the database and added to the list directly, without a
            // reload. It starts with length 0 and fileCount 0.
            ViewUtils.showNewFolder(mCtx, new DialogNewFolder.IOnNewFolderCallback() {
                @Override
                public void onNewFolder(String szFolderName) {
                    ll_home_no_files.setVisibility(View.GONE);

                    // create new folder
                    PdfFile pdfFile = new PdfFile();
                    pdfFile.id = Utility.getGUID();
                    pdfFile.fileName = szFolderName;
                    pdfFile.createTime = new Date().getTime();
                    pdfFile.lastModified = pdfFile.createTime;
                    pdfFile.length = 0L;
                    pdfFile.fileCount = 0;
                    pdfFile.type = "folder";

                    DBService.getInstance().saveOrUpdate(pdfFile);

                    // Inserted at position 0 whatever the sort type is, until the next
                    // thread_query reorders the list.
                    mArrayDatas.add(0, pdfFile);
                    mAdapterDoc.notifyDataSetChanged();

                    FirebaseUtils.logEvent("DOCS_CREATEFOLDER_SUCC");
                }
            });
        });

        img_sort.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("DOCS_ICON_SORT_TAP");

            ViewUtils.showFileSort(mCtx, new DialogFileSort.IOnSortCallback() {
                @Override
                public void onSort(String szType) {
                    // The tag filter is kept, but the query below passes an empty keyword, so a
                    // search in effect is not applied to the sorted list.
                    String szTagId = "";
                    if (mCurrentTagModel != null) {
                        szTagId = "" + mCurrentTagModel.tagId;
                    }
                    List<PdfFile> list = DBService.getInstance().searchPdfFile("", true, szType, "", szTagId);
                    mArrayDatas.clear();
                    mArrayDatas.addAll(list);
                    // Resorting drops every selection.
                    for (PdfFile file : mArrayDatas) {
                        file.checked = 1;
                    }

                    mAdapterDoc.notifyDataSetChanged();
                }
            });
        });

        // Enters selection mode with nothing checked yet; refreshBottom is not run here.
        img_check.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("DOCS_ICON_MULTISELECT_TAP");

            switchSelectedView();
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) FirebaseUtils.logEvent("DOCS_SEARCHBOX_TAP");
            }
        });

        searchEditText.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("DOCS_SEARCHBOX_TAP");
        });

        // Only the IME search action triggers a query, and returning true consumes it. Other
        // actions return false so the default handling still applies.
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

        ll_tag.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("DOCS_TAGLABEL_TAP");

            TagActivity.navThis(mCtx);
        });

        bannerHV.setStyle(1);

        bannerHV.setOnClickListener((v) -> {
            VipActivity.navThis(mCtx, "");
        });

        GoogleAdsUtils.getInstance().resetLoadingTipSize(bannerHV);
    }

    @Override
    public void initData(View view) {

        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        // Adds 8dp of spacing between rows, converted to pixels for the device density.
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx, 8f)));

        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "doc", new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onDelete(PdfFile pdfFile) {
                // Chooses between the empty-state view and the list from the size of mArrayDatas
                // at the time of the call.
                if (mArrayDatas.size() == 0) {
                    ll_home_no_files.setVisibility(View.VISIBLE);
                } else {
                    ll_home_no_files.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClicked(PdfFile pdfFile) {
                if ("folder".equals(pdfFile.type)) {
                    // One folder id is special-cased to open the conversion results screen instead
                    // of a subfolder.
                    if ("convert_document".equals(pdfFile.id)) {
                        ConvertResultActivity.navThis(mCtx);
                        return;
                    }
                    // innerPwd equal to "true" means the folder is locked: the subfolder opens
                    // only from the password dialog's onOk. Either way the current tag is passed
                    // on.
                    if ("true".equals(Utility.getSafeString(pdfFile.innerPwd))) {
                        ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                            @Override
                            public void onOk(String value) {
                                SubFolderActivity.navThis(mCtx, pdfFile, mCurrentTagModel);
                            }
                        });
                    } else {
                        SubFolderActivity.navThis(mCtx, pdfFile, mCurrentTagModel);
                    }
                } else {
                    // A tap on a non-folder entry re-derives the mode: selection mode if any entry
                    // is checked, normal view otherwise.
                    refreshDocSelectedView();
                }
            }
        });

        mAdapterDoc.mFragmentDoc = this;

        pdfRecyclerView.setAdapter(mAdapterDoc);

        // Wires the selection-mode controls once, with the select-all indicator starting
        // unchecked.
        initDocSelectedView();
    }

    /**
     * Order matters: the mode is settled first, and then the action bar and title are updated to
     * the new selection.
     */
    public void onCheckedClicked(PdfFile file) {
        refreshDocSelectedView();
        refreshBottom();
    }

    public void onSearch() {

        // Takes the keyword from the box as typed, so an empty box removes the search filter.
        mszKeyWord = searchEditText.getText().toString();

        thread_query("");
    }

    /**
     * Sets the search box's right margin to fit the VIP icon: 16dp when the icon is hidden for VIP
     * users, 9dp when it is shown.
     */
    private void setView() {
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();

        if (GlobalSetting.isVip) {
            img_vip.setVisibility(View.GONE);
            linearParams.rightMargin = Utility.dip2px(mCtx, 16f);
        } else {
            img_vip.setVisibility(View.VISIBLE);
            linearParams.rightMargin = Utility.dip2px(mCtx, 9f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setView();

        // Every resume clears the search so the full library is shown again.
        mszKeyWord = "";
        searchEditText.setText("");
        searchEditText.clearFocus();

        thread_query("");

        if (GlobalSetting.isVip) {
            rl_banner.setVisibility(View.GONE);

            // For VIP users the banner is torn down only when an AdView is actually attached as
            // the first child, so a repeat resume does nothing.
            if (adContainerView.getChildCount() > 0 && adContainerView.getChildAt(0) instanceof AdView) {
                adContainerView.removeAllViews();
                GoogleAdsUtils.getInstance().releaseBanner();
            }
        } else {
            showAd();
        }

        XLog.e("Doc onResume");
    }

    @Override
    public void onSelected() {
        super.onSelected();

        FirebaseUtils.logEvent(mCtx, "DOCS_DISPLAY");

        mszKeyWord = "";

        // Guards against the views not being injected yet, while thread_query itself still returns
        // early if mProgressDlg does not exist.
        if (searchEditText != null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }

        thread_query("");
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Reloads the top level of the library from the database using the current keyword and tag;
     * szPdfId names the entry just changed, whose selection carries over like the others'. It
     * does nothing until mProgressDlg exists, so a call made before the base class creates it is
     * dropped rather than queued.
     */
    final void thread_query(String szPdfId) {

        if (mProgressDlg == null) return;

        if (mAdapterDoc != null) mAdapterDoc.reloadTag();

        // The tag id becomes a string for the query, e.g. tagId 5 gives "5", and "" means no tag.
        // It is copied into a final local so the anonymous callback can capture it.
        String szTagId = "";
        if (mCurrentTagModel != null) {
            szTagId += mCurrentTagModel.tagId;
        }

        String finalSzTagId = szTagId;
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... args) {
                // The query uses the current keyword, the persisted sort type and the tag filter.
                List<PdfFile> list = DBService.getInstance().searchPdfFile(mszKeyWord, true, SpUtils.getSortType()
                        , "", finalSzTagId);

                return list;
            }

            @Override
            public void onMainExecute(Object obj) {
                // By the time the result arrives the fragment may have been detached. getResources
                // below would throw IllegalStateException on a detached fragment.
                if (!isAdded()) return;

                if (obj instanceof List) {
                    List<PdfFile> list = (List<PdfFile>) obj;

                    // Selection is carried over by id. An entry with id A that was checked (2)
                    // before the reload stays 2, and ids not in the old list start unchecked (1).
                    for (PdfFile file : list) {
                        PdfFile samePdf = getSamePdf(file);
                        if (samePdf != null) {
                            file.checked = samePdf.checked;
                        } else {
                            file.checked = 1;
                        }
                    }

                    mArrayDatas.clear();
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();

                    if (mArrayDatas.size() == 0) {
                        ll_home_no_files.setVisibility(View.VISIBLE);
                    } else {
                        ll_home_no_files.setVisibility(View.GONE);
                    }
                }

                // The count comes from a separate count query with the same keyword and tag, and
                // runs even if the result was not a list. The title reads e.g. "Work(3)" for a tag
                // named Work with three documents.
                int nCount = DBService.getInstance().queryPdfCount(mszKeyWord, finalSzTagId);

                String szTitle = getResources().getString(R.string.all_doc);

                if (mCurrentTagModel != null) {
                    szTitle = mCurrentTagModel.tagName;
                }

                tv_all_doc.setText(String.format("%s(%d)", szTitle, nCount));
            }
        }, false);
    }

    /**
     * Linear scan by id that returns the first match or null. It needs a non-null id on every
     * listed entry.
     */
    private PdfFile getSamePdf(PdfFile file) {
        for (PdfFile pdfFile : mArrayDatas) {
            if (pdfFile.id.equals(file.id)) {
                return pdfFile;
            }
        }
        return null;
    }

    private void initDocSelectedView() {

        img_select.setImageDrawable(mDrawableOff);

        // The duplicate icons shown in the alternate title bar forward to the main ones through
        // performClick, so both share one handler and its logging.
        img_new_folder_0.setOnClickListener((v) -> {
            img_new_folder.performClick();
        });

        img_sort_0.setOnClickListener((v) -> {
            img_sort.performClick();
        });

        // Leaving selection mode unchecks every entry first, so no stale selection shows up on the
        // next entry into the mode.
        img_back.setOnClickListener((v) -> {
            for (PdfFile file : mArrayDatas) {
                file.checked = 1;
            }

            switchDocView();
            mAdapterDoc.notifyDataSetChanged();
        });

        ll_select_all.setOnClickListener((v) -> {
            boolean selectAll = false;
            // The current state is read from drawable identity, e.g. mDrawableOff means select-all
            // is about to turn on. Every entry is set to 2, folders included; refreshBottom then
            // recounts only non-folders.
            if (mDrawableOff == img_select.getDrawable()) {
                selectAll = true;
                img_select.setImageDrawable(mDrawableOn);
            } else {
                img_select.setImageDrawable(mDrawableOff);
            }

            for (PdfFile file : mArrayDatas) {
                if (selectAll) {
                    file.checked = 2;
                } else {
                    file.checked = 1;
                }
            }
            mAdapterDoc.notifyDataSetChanged();
            refreshBottom();
        });

        ll_share.setOnClickListener((v) -> {
            shareMulPdf();
        });

        ll_move_copy.setOnClickListener((v) -> {
            ArrayList<PdfFile> arrayList = new ArrayList<>();

            // Every checked entry is passed in list order, folders included.
            for (PdfFile file : mArrayDatas) {
                if (file.checked == 2) {
                    arrayList.add(file);
                }
            }

            ViewUtils.showMoveOrCopyMenu(mCtx, ((Activity) mCtx).getWindow().getDecorView(), arrayList, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String value) {

                }
            });
        });

        ll_rename.setOnClickListener((v) -> {
            FileService fileService = new FileService();
            PdfFile pdfFile = null;
            // Uses the first checked entry in list order. refreshBottom shows this button only
            // when exactly one non-folder is checked.
            for (PdfFile file : mArrayDatas) {
                if (file.checked == 2) {
                    pdfFile = file;
                    break;
                }
            }

            // The row index is captured before the dialog opens, so that on OK only that one row
            // is redrawn.
            int i = mArrayDatas.indexOf(pdfFile);

            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    mAdapterDoc.notifyItemChanged(i);
                }

                @Override
                public void onCancel() {

                }
            });
        });

        ll_merge.setOnClickListener((v) -> {
            ArrayList<PdfFile> arrayList = new ArrayList<>();

            // Every checked entry is handed to the merge screen in list order.
            for (PdfFile file : mArrayDatas) {
                if (file.checked == 2) {
                    arrayList.add(file);
                }
            }

            PdfMergeActivity.navThis(mCtx, arrayList);
        });

        ll_delete.setOnClickListener((v) -> {
            ViewUtils.showDeleteOnePage(mCtx, "", new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    // Iterates over a copy because removing from mArrayDatas while iterating it
                    // directly would throw ConcurrentModificationException. Each removed entry is
                    // also deleted from the database by id.
                    ArrayList<PdfFile> arrayList = new ArrayList<>(mArrayDatas);

                    for (PdfFile file : arrayList) {
                        if (file.checked == 2) {
                            mArrayDatas.remove(file);

                            DBService.getInstance().deletePdfFile(file.id);
                        }
                    }
                    mAdapterDoc.notifyDataSetChanged();
                    // With nothing left checked, refreshBottom fades and disables the action bar
                    // and shows "0 selected".
                    refreshBottom();
                }
            });
        });

        ll_more.setOnClickListener((v) -> {
            ArrayList<PdfFile> arrayList = new ArrayList<>();

            for (PdfFile file : mArrayDatas) {
                if (file.checked == 2) {
                    arrayList.add(file);
                }
            }

            ViewUtils.showDocSelectMenu(mCtx, ((Activity) mCtx).getWindow().getDecorView(), arrayList, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object value) {
                    // Pin acts on the first checked entry only. If its sort value is negative it
                    // is moved to the top locally; otherwise the whole list is reloaded. Both
                    // branches break right after a change, so removing from the list inside this
                    // indexed loop is harmless.
                    if ("action/pin".equals(Utility.getSafeString(value))) {
                        for (int i = 0; i < mArrayDatas.size(); i++) {
                            PdfFile file = mArrayDatas.get(i);
                            if (file.checked != 2) continue;

                            if (file.sort < 0) {
                                mArrayDatas.remove(file);
                                mArrayDatas.add(0, file);
                                mAdapterDoc.notifyDataSetChanged();

                                break;
                            }
                            thread_query(file.id);
                            break;
                        }
                    } else if ("lock_refresh".equals(Utility.getSafeString(value))) {
                        clearSelectViewAndRefresh();
                        switchDocView();
                    }
                }
            });
        });
    }

    /**
     * Unchecks everything but stays in the current mode; callers pair it with switchDocView to
     * leave selection mode.
     */
    final void clearSelectViewAndRefresh() {
        for (PdfFile file : mArrayDatas) {
            file.checked = 1;
        }

        mAdapterDoc.notifyDataSetChanged();
    }

    /**
     * Unlike refreshBottom, this counts checked folders too, so a checked folder alone keeps
     * selection mode on.
     */
    private void refreshDocSelectedView() {
        int count = selectedCount();
        if (count > 0) {
            switchSelectedView();
        } else {
            switchDocView();
        }
        mAdapterDoc.notifyDataSetChanged();
    }

    private int selectedCount() {
        int count = 0;
        for (PdfFile file : mArrayDatas) {
            if (file.checked == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only checked non-folders are counted. For example, two checked PDFs plus one checked folder
     * gives nCount 2: merge is shown, rename is hidden, and the title reads "2 selected".
     */
    final void refreshBottom() {
        int nCount = 0;
        // true while every non-folder file is checked
        boolean allSelected = true;
        for (PdfFile file : mArrayDatas) {
            if (file.checked == 2 && !"folder".equals(file.type)) {
                nCount++;
            } else if (!"folder".equals(file.type)) {
                allSelected = false;
            }
        }
        // At zero the bar fades to 40% and every child is disabled below, but the rename and merge
        // visibility is left as it was.
        if (nCount == 0) {
            ll_bottom_container.setAlpha(0.4f);
        } else {
            ll_bottom_container.setAlpha(1.0f);
            if (nCount == 1) {
                ll_rename.setVisibility(View.VISIBLE);
                ll_merge.setVisibility(View.GONE);
            } else {
                ll_rename.setVisibility(View.GONE);
                ll_merge.setVisibility(View.VISIBLE);
            }
        }

        for (int i = 0; i < ll_bottom_container.getChildCount(); i++) {
            ll_bottom_container.getChildAt(i).setEnabled(nCount > 0);
        }

        // The indicator is on only if at least one non-folder is checked and no non-folder is
        // unchecked. A list holding only folders gives allSelected true but nCount 0, so the
        // indicator stays off.
        if (nCount == 0 || !allSelected) {
            img_select.setImageDrawable(mDrawableOff);
        } else {
            img_select.setImageDrawable(mDrawableOn);
        }

        tv_title.setText(String.format("%d %s", nCount, getResources().getString(R.string.selected)));
    }

    /**
     * Casts the context to NewTabMainActivity, so this fragment must be hosted by that activity or
     * a ClassCastException follows. The banner is paused, not released, so switchDocView can
     * resume it.
     */
    private void switchSelectedView() {
        mAdapterDoc.setIsCheckMode(true);
        ll_bottom_container.setVisibility(View.VISIBLE);
        toolbarView.setVisibility(View.VISIBLE);
        searchAllView.setVisibility(View.INVISIBLE);
        rl_banner.setVisibility(View.GONE);
        GoogleAdsUtils.getInstance().pauseBanner();
        ll_title_container.setVisibility(View.GONE);
        view_line.setVisibility(View.VISIBLE);
        ((NewTabMainActivity) mCtx).showOrHiddenBottom(false);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pdfRecyclerView.getLayoutParams();
        // The 62dp bottom margin keeps the last rows clear of the action bar. The layout params
        // object is changed in place.
        layoutParams.bottomMargin = Utility.dip2px(mCtx, 62f);
    }

    /**
     * The reverse of switchSelectedView. It resumes the banner for non-VIP users and restores the
     * host's bottom bar and a zero list margin.
     */
    final void switchDocView() {
        mAdapterDoc.setIsCheckMode(false);
        ll_bottom_container.setVisibility(View.GONE);
        toolbarView.setVisibility(View.GONE);
        searchAllView.setVisibility(View.VISIBLE);
        if (!GlobalSetting.isVip) {
            rl_banner.setVisibility(View.VISIBLE);
            GoogleAdsUtils.getInstance().resumeBanner();
        }

        ll_title_container.setVisibility(View.VISIBLE);
        view_line.setVisibility(View.GONE);
        ((NewTabMainActivity) mCtx).showOrHiddenBottom(true);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pdfRecyclerView.getLayoutParams();
        layoutParams.bottomMargin = 0;
    }

    /**
     * Leaves selection mode as a side effect. It returns true when it did so, and false when
     * already in the normal view or before the views exist.
     */
    public boolean isSelectedView() {
        if (ll_bottom_container != null && ll_bottom_container.getVisibility() == View.VISIBLE) {
            clearSelectViewAndRefresh();
            switchDocView();
            return true;
        }

        return false;
    }


    /**
     * Paths of the PDFs made during one share. It is cleared at the start of each shareMulPdf and
     * zipped after the last entry.
     */
    ArrayList<String> mArrayPdfPaths = new ArrayList<>();

    private void shareMulPdf() {
        // Replaces the base class's dialog instance, so later thread_query calls use this new one.
        mProgressDlg = new ProgressDlg(mCtx);
        mProgressDlg.showDialog();

        ArrayList<PdfFile> arraySelected = new ArrayList<>();

        for (PdfFile file : mArrayDatas) {
            if (file.checked == 2) {
                arraySelected.add(file);
            }
        }

        mArrayPdfPaths.clear();

        recursionCreatePdf(arraySelected, 0);
    }

    /**
     * The PDFs are built one after another: the next index starts only from the previous entry's
     * success callback. For three selected entries, indices 0 and 1 recurse, and index 2 zips
     * everything.
     */
    private void recursionCreatePdf(ArrayList<PdfFile> arraySelected, int nIndex) {
        if (nIndex < arraySelected.size()) {
            PdfFile pdfFile = arraySelected.get(nIndex);

            handleImageAndCreatePdf(pdfFile, (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(pdfFile.id), new OnCreatePdfCallback() {
                @Override
                public void onProgress(int index) {

                }

                @Override
                public void onCreateSuccess(boolean appendFile, String szFullPath) {

                    // A failed PDF leaves no file.
                    if (szFullPath != null && new File(szFullPath).isFile()) {
                        mArrayPdfPaths.add(szFullPath);
                    }

                    // The zip name comes from the current time in the 14-digit yyyyMMddHHmmss
                    // pattern plus ".zip", under the zip directory.
                    if (nIndex == arraySelected.size() - 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        String szZipPath = PathUtils.getZipPath() + File.separator + sdf.format(new Date()) + ".zip";

                        try {
                            ZipUtils.zipFiles(mArrayPdfPaths, szZipPath);

                            // The dialog and share sheet touch the UI, so that work is posted to
                            // the main thread from this callback.
                            DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDlg != null) mProgressDlg.closeProgressDlg();

                                    showSharePanel(szZipPath);
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed zip closes the dialog and shows a failure toast instead of
                            // the share sheet.
                            DispatcherTask.getInstance().executeOnMainThread(() -> {
                                if (mProgressDlg != null) mProgressDlg.closeProgressDlg();
                                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                            });
                        }
                    } else {
                        recursionCreatePdf(arraySelected, nIndex + 1);
                    }

                }
            });
        }
    }

    /**
     * Runs on the disk IO executor. Each real image gets a watermark, while "add" entries are
     * skipped and do not advance the index; for example [img, add, img] gets indices 0 and 1. The
     * PDF is then written to the shared PDF directory under the document's name and password.
     */
    private void handleImageAndCreatePdf(PdfFile pdfFile, ArrayList<ImageFile> imageFileList, OnCreatePdfCallback pdfCallback) {
        DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                for (ImageFile file : imageFileList) {
                    if ("add".equals(file.imagePath)) {
                        continue;
                    }
                    WatermarkUtils.createWatermarkImage(file, true, i);
                    i++;
                }
                String szSourceDir = PathUtils.getPdfSharedPath();
                String szDstFullPath = szSourceDir;
                PdfUtils.createPdf(imageFileList, szSourceDir, szDstFullPath, pdfFile.fileName, pdfFile.fileName, pdfFile.password, true, false, pdfFile, pdfCallback);
            }
        });
    }

    private void showSharePanel(String szSourceFullPath) {
        final String TITLE = getResources().getString(R.string.app_name);
        // The authority, package name plus ".provider", must match a FileProvider declared for the
        // app, or getUriForFile throws IllegalArgumentException.
        Uri outputFileUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider",
                new File(szSourceFullPath));

        Share2 share = new Share2.Builder((Activity) mCtx)
                .setContentType("*/*")
                .setTitle(TITLE)
                .setShareFileUri(outputFileUri)
                .setOnActivityResult(260)
                .build();

        share.shareBySystem();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A picked tag from the "tag" extra replaces the filter, and the list reloads under
            // it.
            if (requestCode == ConstValue.RQ_TAG_SELECT) {
                mCurrentTagModel = (TagModel) data.getSerializableExtra("tag");

                thread_query("");
            } else if (requestCode == ConstValue.RQ_MOVE_COPY) {
                // After a move or copy, selection mode is left and the destination folder opens
                // with no tag filter. A locked destination asks for its password first.
                if (data != null) {
                    PdfFile pdfFile = (PdfFile) data.getSerializableExtra("pdfFile");
                    if (pdfFile != null) {
                        if ("true".equals(Utility.getSafeString(pdfFile.innerPwd))) {
                            ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                                @Override
                                public void onOk(String value) {
                                    clearSelectViewAndRefresh();
                                    switchDocView();
                                    SubFolderActivity.navThis(mCtx, pdfFile, null);
                                }
                            });
                        } else {
                            clearSelectViewAndRefresh();
                            switchDocView();
                            SubFolderActivity.navThis(mCtx, pdfFile, null);
                        }
                    }
                }
            }
        }

        // Called for every request code, so the base class still gets results this fragment does
        // not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the last showBanner call placed an ad. The event handler retries only while this is
     * false and the fragment is showing.
     */
    private boolean showBannerSuccess = false;
    /**
     * Runs on the main thread because it may change views through showAd.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BannerLoadSuccessMsg event) {
        if (event != null) {
            if (isOnShow && !showBannerSuccess) {
                showAd();
            }
        }
    }

    public void showAd() {
        // The ad is placed only while the host's current page index is 1.
        if (NewTabMainActivity.currentPageIndex != 1) {
            return;
        }

        if (adContainerView == null) return;

        adContainerView.setVisibility(View.VISIBLE);

        showBannerSuccess = GoogleAdsUtils.getInstance().showBanner(adContainerView);

        // On failure the ad container is hidden and the placeholder banner is shown instead. On
        // success the placeholder is made INVISIBLE rather than GONE, so it keeps its layout
        // space.
        if (!showBannerSuccess) {
            adContainerView.setVisibility(View.GONE);

            FirebaseUtils.logEvent("HOME_BANNERDEFAULT_DISPLAY");

            bannerHV.setVisibility(View.VISIBLE);
        } else {
            bannerHV.setVisibility(View.INVISIBLE);
        }
    }

    public TagModel getCurrentTagModel() {
        return mCurrentTagModel;
    }

}
