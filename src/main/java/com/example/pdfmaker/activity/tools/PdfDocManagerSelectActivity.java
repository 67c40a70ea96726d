/*
 * Lets the user choose stored PDFs for one of several tools, named by the "from" extra, and in
 * merge mode returns the chosen files to the caller. onResume loads every PDF from DBService on a
 * background thread, except while an imported file is still being handled. A file picked through
 * the browse result is copied into the temp folder, processed by ToolsUtils.handPdfToImage, and
 * then the list is reloaded. In merge mode, selection lives in PdfFile.checked (2 selected, 1 not)
 * and decides which entries Merge returns; the "pdfPassword" mode hides the file-manager row and
 * the device placeholder.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_doc_manager_select)
public class PdfDocManagerSelectActivity extends BaseFragmentActivity {

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;

    @ViewInject(R.id.ll_file_manager)
    LinearLayout ll_file_manager;
    @ViewInject(R.id.ll_no_data)
    LinearLayout ll_no_data;
    /**
     * One list is shared by the adapter and every reload. thread_query rebuilds it in place with
     * clear and addAll, so the adapter keeps its reference.
     */
    List<PdfFile> mArrayDatas = new ArrayList<>();
    DocAdapter mAdapterDoc;
    String mszFrom;
    /**
     * Cleared only for "pdfPassword". It decides whether each reload prepends the "mydevice"
     * placeholder row.
     */
    boolean mIsHasMyDevice = true;
    @ViewInject(R.id.ll_merge_bottom_container)
    LinearLayout ll_merge_bottom_container;
    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;
    @ViewInject(R.id.tv_merge)
    TextView tv_merge;

    /**
     * The placeholder is an otherwise empty PdfFile at index 0, marked by id "-2" and type
     * "mydevice" for the adapter to tell apart.
     */
    private void addMyDevice() {
        PdfFile pdfFile = new PdfFile();
        pdfFile.id = "-2";
        pdfFile.type = "mydevice";
        mArrayDatas.add(0, pdfFile);
    }

    /**
     * Set while a browsed file is being copied and processed, so that onResume skips its own
     * reload. onActivityResult runs before onResume, so the flag is already true by then. It goes
     * back to false when a reload's result lands or the copy fails.
     */
    boolean bAutoResultQuery = false;

    /**
     * The context is cast to Activity so the result comes back under RQ_SELECT_DOC_FILE; callers
     * must pass an Activity.
     */
    public static void navThis(Context context, String from) {
        Intent intent = new Intent(context, PdfDocManagerSelectActivity.class);
        intent.putExtra("from", from);
        ((Activity)context).startActivityForResult(intent, ConstValue.RQ_SELECT_DOC_FILE);
    }

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
    }

    @Override
    public void initControl() {
        // Each mode sets its own title, and some also log a display event. An unknown "from" value
        // keeps whatever title the layout already has.
        if ("pdfToLongImage".equals(mszFrom)) {
            FirebaseUtils.logEvent("PDFCHOOSE2_DISPLAY");
            setStatusTitle(R.string.tools_pdf_to_long_picture);
        } else if ("pdfPassword".equals(mszFrom)) {
            FirebaseUtils.logEvent("POPUP_SECRETRESET_DISPLAY");
            setStatusTitle(R.string.tools_pdf_password);
        } else if ("pdfMerge".equals(mszFrom)) {
            FirebaseUtils.logEvent("MERGE_SELECTFILE_DISPLAY");
            setStatusTitle(R.string.tools_pdf_merge);
        } else if ("pdfExtract".equals(mszFrom)) {
            FirebaseUtils.logEvent("FILEEXTRACT_DISPLAY");
            setStatusTitle(R.string.tools_pdf_extracting);
        } else if ("pdfAntiWatermark".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_watermark);
        } else if ("pdfToImage".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_export_to_image);
        }

        // Only merge mode shows the Cancel/Merge bar.
        if ("pdfMerge".equals(mszFrom))
            ll_merge_bottom_container.setVisibility(View.VISIBLE);
        else if ("pdfPassword".equals(mszFrom)) {
            ll_file_manager.setVisibility(View.GONE);
            mIsHasMyDevice = false;
        }
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(Utility.dip2px(mCtx, 8.0F));
        pdfRecyclerView.addItemDecoration (itemDecoration);

        // The adapter gets mszFrom as its mode.
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, mszFrom, new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile pdfFile) {
                // The Merge button is enabled only while at least one entry has checked == 2. With
                // none selected it is disabled and shown with the disabled background.
                if ("pdfMerge".equals(mszFrom)) {
                    int iSelect = 0;
                    for (PdfFile pdfFile1:mArrayDatas) {
                        if (pdfFile1.checked == 2)
                            iSelect++;
                    }
                    if (iSelect > 0) {
                        tv_merge.setBackgroundResource(R.drawable.shape_button_background);
                        tv_merge.setEnabled(true);
                    } else {
                        tv_merge.setBackgroundResource(R.drawable.shape_button_background_disable);
                        tv_merge.setEnabled(false);
                    }
                }
            }
            @Override
            public void onDelete(PdfFile pdfFile) {
            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);

        ll_file_manager.setOnClickListener(view -> {
            if ("pdfToLongImage".equals(mszFrom)) {
                FirebaseUtils.logEvent("PDFCHOOSE2_MYDEVICE_TAP");
            } else if ("pdfPassword".equals(mszFrom)) {
            } else if ("pdfMerge".equals(mszFrom)) {
            } else if("pdfExtract".equals(mszFrom)) {
            }
            // PdfFileListActivity is opened only after storage permission is granted.
            onRequestPermissionStore(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    PdfFileListActivity.navThis(mCtx, mszFrom);
                }
            });
        });
        tv_cancel.setOnClickListener(view -> {
            finish();
            FirebaseUtils.logEvent("MERGE_SELECTFILE_CANCEL_TAP");
        });
        tv_merge.setOnClickListener(view -> {
            // Copies of the selected entries are returned, each with checked reset to 0, in list
            // order, so the shown list keeps its own flags. The caller reads them under the
            // "arrayPdfFiles" extra.
            ArrayList<PdfFile> filesResult = new ArrayList<>();
            for (PdfFile pdfFile:mArrayDatas) {
                if (pdfFile.checked == 2) {
                    PdfFile pdfFileNew = new PdfFile();
                    Utility.copyEntity(pdfFile, pdfFileNew);
                    pdfFileNew.checked = 0;
                    filesResult.add(pdfFileNew);
                }
            }
            Intent intent = new Intent();
            intent.putExtra("arrayPdfFiles", filesResult);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void initData() {

    }

    /**
     * An empty path returns without processing or reloading the list.
     */
    private void getPdfFile(String szPath, boolean bActivityResult) {
        if (Utility.isNullOrEmpty(szPath))
            return;
        ToolsUtils.shareInstance(mCtx).handPdfToImage(szPath, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List<ImageFile> imageFiles) {
                // The reload passes bActivityResult through, so a browsed import ends with its
                // entry preselected in merge mode.
                thread_query(bActivityResult);
            }
        });
    }

    private void thread_query(final boolean bActivityResult) {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg(){
            @Override
            public Object doInBackground(String... strings) {
                // An empty keyword is passed to searchPdfFile for the full list.
                String szKeywords = "";
                List<PdfFile> arrayPdfFiles2 = DBService.getInstance().searchPdfFile(szKeywords, true);
                if ("pdfMerge".equals(mszFrom)) {
                    // Rows are rebuilt from the database, so the selection is carried over by id.
                    // A row becomes 2 only if an entry with the same id was 2 in the current list;
                    // all others become 1.
                    for (PdfFile pdfFile:arrayPdfFiles2) {
                        pdfFile.checked = 1;
                        for (PdfFile pdfFile1: mArrayDatas) {
                            if (pdfFile.id.equals(pdfFile1.id) && pdfFile1.checked == 2) {
                                pdfFile.checked = 2;
                                break;
                            }
                        }
                    }
                    // After an import, the first entry of the result is also marked selected. An
                    // empty result skips this.
                    if (bActivityResult && arrayPdfFiles2.size() > 0) {
                        PdfFile pdfFile = arrayPdfFiles2.get(0);
                        pdfFile.checked = 2;
                    }
                }
                return arrayPdfFiles2;
            }

            @Override
            public void onMainExecute(Object obj) {
                if (obj instanceof List) {
                    // The list is rebuilt on the main thread, where the adapter reads it, and the
                    // import flag is cleared so later resumes reload again.
                    mArrayDatas.clear();
                    bAutoResultQuery = false;
                    List<PdfFile> arrayDatas = (List<PdfFile>)obj;
                    mArrayDatas.addAll(arrayDatas);
                    if (mIsHasMyDevice)
                        addMyDevice();
                    mAdapterDoc.notifyDataSetChanged();

                    // With the placeholder added, the list is never empty, so the no-data view can
                    // only appear in "pdfPassword" mode when the database returns nothing.
                    if (mArrayDatas.size() == 0){
                        ll_no_data.setVisibility(View.VISIBLE);
                        pdfRecyclerView.setVisibility(View.GONE);
                    } else {
                        ll_no_data.setVisibility(View.GONE);
                        pdfRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only a successful browse result with data is handled; every other result goes
            // straight to super.
            if (requestCode == ConstValue.RQ_BROWSE_FILE) {
                if (data != null) {
                    bAutoResultQuery = true;
                    Uri uri = data.getData();
                    DocumentFile documentFile = DocumentFile.fromSingleUri(mCtx, uri);
                    mProgressDlg.showDialog();
                    ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream is = getContentResolver().openInputStream(uri);
                                // The copy defaults to a timestamp name like
                                // "20240101120000123.pdf".
                                String szDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".pdf";
                                if (documentFile != null && !Utility.isNullOrEmpty(documentFile.getName())) {
                                    // getName drops any directory part, and "." and ".." are
                                    // rejected, so the copy always lands directly inside the temp
                                    // folder.
                                    String szName = new File(documentFile.getName()).getName();
                                    if (!Utility.isNullOrEmpty(szName) && !".".equals(szName) && !"..".equals(szName))
                                        szDateTime = szName;
                                }
                                String szSavePath = PathUtils.getFileTmpPath() + File.separator + szDateTime;
                                Utility.copyFile(is, new File(szSavePath));
                                // The UI work goes back to the main thread, which then runs the
                                // PDF processing and the reload with bActivityResult true.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDlg.closeProgressDlg();
                                        getPdfFile(szSavePath, true);
                                    }
                                });
                            } catch(Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDlg.closeProgressDlg();
                                        // On failure the flag is cleared so the next onResume
                                        // reloads the list; no processing is started.
                                        bAutoResultQuery = false;
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, such as coming back from PdfFileListActivity,
        // unless an import is still being handled.
        if (!bAutoResultQuery)
            thread_query(false);
    }

    @Override
    public void onBackPressed() {
        // The return event is logged after super, and only for the long-image and extract modes.
        super.onBackPressed();
        if ("pdfToLongImage".equals(mszFrom)) {
            FirebaseUtils.logEvent("PDFCHOOSE2_RETURN_TAP");
        } else if ("pdfPassword".equals(mszFrom)) {
        } else if ("pdfMerge".equals(mszFrom)) {
        } else if("pdfExtract".equals(mszFrom)) {
            FirebaseUtils.logEvent("FILEEXTRACT_RETURN_TAP");
        }
    }
}
