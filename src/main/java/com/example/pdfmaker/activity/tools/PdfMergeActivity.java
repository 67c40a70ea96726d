/*
 * Collects an ordered list of PDF documents and merges their page images into one new document
 * record. Documents arrive from the launching intent in onBaseCreate and from the picker result in
 * onActivityResult. Each arriving entry gets its checked field set to nCheckedValue, and
 * refreshView then updates the empty state, the counter and which buttons are enabled. The merge
 * button picks a path from the check image. thread_createNewPdf copies every page image and keeps
 * the sources. thread_notKeep moves the existing pages to the new record and deletes the source
 * records. Both paths run under a ProgressDlg and then open PageListActivity with the merged
 * document and its pages.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.recyclehelper.OnRecyclerItemClickListener;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Screen state is held in three places: mArrayDatas holds the ordered documents, nCheckedValue
 * holds the mode shared by every entry, and the check image's current drawable decides whether
 * source records are deleted on merge.
 */
@ContentView(R.layout.activity_pdf_merge)
public class PdfMergeActivity extends BaseFragmentActivity {
    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;
    @ViewInject(R.id.ll_no_files)
    LinearLayout ll_no_files;
    @ViewInject(R.id.tv_select_files)
    TextView tv_select_files;
    @ViewInject(R.id.tv_longpress_tip)
    TextView tv_longpress_tip;
    @ViewInject(R.id.tv_unselect)
    TextView tv_unselect;
    @ViewInject(R.id.ll_add_file)
    LinearLayout ll_add_file;
    @ViewInject(R.id.ll_merge)
    LinearLayout ll_merge;
    /**
     * Its drawable is compared by reference against drawableUnChecked, so it must only ever be set
     * to one of the two instances loaded in initControl.
     */
    @ViewInject(R.id.img_check)
    ImageView img_check;
    @ViewInject(R.id.ll_delete_origin_file)
    LinearLayout ll_delete_origin_file;

    /**
     * The adapter is built on mArrayDatas itself, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    DocAdapter mAdapterDoc;

    /**
     * Pages are merged in this list's order, document after document; newly picked documents are
     * inserted at the front.
     */
    ArrayList<PdfFile> mArrayDatas = new ArrayList<>();
    String mszFrom = "pdfMerge";
    /**
     * This value is written to every entry's checked field. With 4, long-press dragging is allowed
     * and the label reads unselect. With 3, the label reads confirm and dragging is blocked. It
     * falls back to 4 when the list empties.
     */
    int nCheckedValue = 4;

    /**
     * The context is cast to Activity before startActivity, so it must be one; the screen opens
     * with an empty list.
     */
    public static void navThis(Context context)
    {
        Intent it = new Intent(context,PdfMergeActivity.class);
        ((Activity) context).startActivity(it);
    }

    /**
     * The list travels as a serializable extra under "arrayPdfFiles", the key onBaseCreate reads
     * back.
     */
    public static void navThis(Context context,ArrayList<PdfFile> arrayPdfFiles)
    {
        Intent it = new Intent(context,PdfMergeActivity.class);
        it.putExtra("arrayPdfFiles",arrayPdfFiles);
        ((Activity) context).startActivity(it);
    }

    /**
     * The view state follows the list size. With 0 entries the placeholder shows and the mode
     * resets to 4. With 1 entry the title gets "(1)" appended, but merge and delete-original stay
     * disabled and dimmed to 0.4 alpha. With 2 or more, merge is enabled and the unselect label
     * appears; for example 3 entries give the select_file text followed by "(3)".
     */
    private void refreshView()
    {
        if(mArrayDatas.size() > 0)
        {
            ll_no_files.setVisibility(View.GONE);
            tv_longpress_tip.setVisibility(View.VISIBLE);
            tv_select_files.setText(String.format("%s(%d)",getResources().getString(R.string.select_file),mArrayDatas.size()));
        }
        else
        {
            tv_longpress_tip.setVisibility(View.INVISIBLE);
            ll_no_files.setVisibility(View.VISIBLE);
            tv_select_files.setText(R.string.select_file);
            tv_unselect.setVisibility(View.GONE);
            tv_unselect.setText(R.string.unselect);
            nCheckedValue = 4;
        }

        if(mArrayDatas.size() > 1)
        {
            tv_unselect.setVisibility(View.VISIBLE);
            ll_merge.setEnabled(true);
            ll_merge.setBackground(getDrawableByRsid(R.drawable.selector_blue));
            ll_delete_origin_file.setEnabled(true);
            ll_delete_origin_file.setAlpha(1.0f);
        }
        else
        {
            // The label stays visible while it reads as the confirm text, so a user in mode 3 who
            // deletes down to one entry can still tap it to leave that mode.
            if(!getResources().getString(R.string.confirm).equals(tv_unselect.getText()))
                tv_unselect.setVisibility(View.GONE);
            ll_merge.setEnabled(false);
            ll_merge.setBackground(getDrawableByRsid(R.drawable.shape_button_background_disable));
            ll_delete_origin_file.setEnabled(false);
            ll_delete_origin_file.setAlpha(0.4f);
        }
    }

    //普通合并，不带原始文件，重立生成一个ID
    private void thread_createNewPdf()
    {
        // This merge keeps the source documents. It gathers the pages of every listed document in
        // list order and sums their image file sizes into the new record's length. It then copies
        // each page's image and saves that page under a new GUID document.
        ProgressDlg dlgProgress = new ProgressDlg(mCtx);
        dlgProgress.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... param) {
                ArrayList<ImageFile> arrayImages = new ArrayList<>();
                long totalLength = 0;
                for(PdfFile pdfFile : mArrayDatas)
                {
                    List<ImageFile> records = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for(ImageFile ifile : records)
                    {
                        // Lengths are measured on the original image paths, before any copy is
                        // made.
                        totalLength += FileUtils.getFileLength(ifile.imagePath);
                    }
                    arrayImages.addAll(records);
                }

                //添加到合并好的pdfFile表
                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.filePath = "";
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = totalLength;
                pdfFile.pageNum = arrayImages.size();
                // Each page gets id 0, the new pdfId, filter type -1 and empty filter, temp and
                // crop fields before saving, so the copy starts from its unfiltered original
                // image.
                for(ImageFile ifile:arrayImages)
                {
                    ifile.id = 0;
                    ifile.pdfId = pdfFile.id;
                    ifile.filterType = -1;
                    ifile.imageFilterPath = "";
                    ifile.imageTmpPath = "";
                    ifile.cropRealPoints = null;

                    //拷贝原始图片文件内容，生成新的路径,写入新的DB条目
                    String newFileName = FileUtils.getDirName(ifile.imagePath) + File.separator + Utility.getStrDateByCurrentDate() + "." + FileUtils.getFileExtension(ifile.imagePath);
                    // The copy goes into the original's directory, named from the current date
                    // string plus the original extension. imagePath is then repointed, so the
                    // source image file is never modified.
                    FileUtils.copy(ifile.imagePath,newFileName);
                    ifile.imagePath = newFileName;
                    DBService.getInstance().saveOrUpdate(ifile);
                }

                // The thumbnail comes from the first merged page; with no pages thumbPath is left
                // unset.
                if(arrayImages.size() > 0)
                    pdfFile.thumbPath = arrayImages.get(0).getViewImagePath();

                // The array layout is shared with onMainExecute: [0] is the document save result,
                // [1] is the new PdfFile, and [2] holds its pages in merged order.
                Object[] arrayReturn = new Object[3];
                arrayReturn[0] = DBService.getInstance().saveOrUpdate(pdfFile);
                arrayReturn[1] = pdfFile;
                arrayReturn[2] = arrayImages;
                return arrayReturn;
            }

            @Override
            public void onMainExecute(Object result) {
                // This runs after the background work. On success it opens PageListActivity tagged
                // "pdfMerge" with the new document and pages; otherwise it shows the failure text.
                Object[] arrayReturn = (Object[])result;
                boolean bSuccess = Utility.getSafeBoolean(arrayReturn[0]);
                PdfFile pdfFile = (PdfFile) arrayReturn[1];
                ArrayList<ImageFile> arrImages = (ArrayList<ImageFile>)arrayReturn[2];

                if(Utility.getSafeBoolean(bSuccess))
                {
                    Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.opera_success));
                    PageListActivity.navThis(mCtx,"pdfMerge",pdfFile,arrImages);
                }
                else Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.opera_fail));
            }
        });
    }

    //合并之后删除原始文件
    private void thread_notKeep()
    {
        // This merge moves pages instead of copying them. Page rows and image files stay as they
        // are; only their pdfId is switched to the new document, and each source document record
        // is deleted.
        ProgressDlg dlgProgress = new ProgressDlg(mCtx);
        dlgProgress.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... param) {
                ArrayList<ImageFile> arrayImages = new ArrayList<>();
                long totalLength = 0;
                for(PdfFile pdfFile : mArrayDatas)
                {
                    List<ImageFile> records = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for(ImageFile ifile : records)
                    {
                        totalLength += FileUtils.getFileLength(ifile.imagePath);
                    }
                    arrayImages.addAll(records);
                }

                //添加到合并好的pdfFile表
                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.filePath = "";
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = totalLength;
                pdfFile.pageNum = arrayImages.size();
                if(arrayImages.size() > 0)
                    pdfFile.thumbPath = arrayImages.get(0).getViewImagePath();

                boolean bSuccess = DBService.getInstance().saveOrUpdate(pdfFile);
                // Source pdf records are deleted and pages are re-pointed to the new pdf only if
                // its row was saved. Pages were read above, while the old pdf ids still existed.
                if(bSuccess)
                {
                    for(PdfFile srcPdf : mArrayDatas)
                        DBService.getInstance().deletePdfFile(srcPdf.id);

                    for(ImageFile ifile:arrayImages)
                    {
                        ifile.pdfId = pdfFile.id;
                        DBService.getInstance().saveOrUpdate(ifile);
                    }
                }

                Object[] arrayReturn = new Object[3];
                arrayReturn[0] = bSuccess;
                arrayReturn[1] = pdfFile;
                arrayReturn[2] = arrayImages;
                return arrayReturn;
            }

            @Override
            public void onMainExecute(Object result) {
                Object[] arrayReturn = (Object[])result;
                boolean bSuccess = Utility.getSafeBoolean(arrayReturn[0]);
                PdfFile pdfFile = (PdfFile) arrayReturn[1];
                ArrayList<ImageFile> arrImages = (ArrayList<ImageFile>)arrayReturn[2];

                if(Utility.getSafeBoolean(bSuccess))
                {
                    Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.opera_success));
                    PageListActivity.navThis(mCtx,"pdfMerge",pdfFile,arrImages);
                }
                else Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.opera_fail));
            }
        });
    }

    /**
     * The two drawables are kept as fields because img_check's state is tested by reference
     * equality against them.
     */
    Drawable drawableChecked;
    Drawable drawableUnChecked;
    @Override
    public void initControl() {
        setStatusTitle(R.string.tools_pdf_merge);

        drawableChecked = getDrawableByRsid(R.mipmap.ic_circle_checked);
        drawableUnChecked = getDrawableByRsid(R.mipmap.ic_circle_uncheck);
        img_check.setImageDrawable(drawableUnChecked);

        // Documents picked on that screen are handled in onActivityResult under
        // RQ_SELECT_DOC_FILE.
        ll_add_file.setOnClickListener(v -> PdfDocManagerSelectActivity.navThis(mCtx,"pdfMerge"));

        // This only flips the image; the choice is read when merge is tapped.
        ll_delete_origin_file.setOnClickListener(v -> {
            if(img_check.getDrawable() == drawableUnChecked)
            {
                img_check.setImageDrawable(drawableChecked);
            }
            else
            {
                img_check.setImageDrawable(drawableUnChecked);
            }
        });

        // Tapping switches between mode 4 and mode 3, writes the new mode to every entry and
        // redraws all rows.
        tv_unselect.setOnClickListener(v -> {
            if(tv_unselect.getText().equals(getResources().getString(R.string.unselect)))
            {
                nCheckedValue = 3;
                tv_unselect.setText(R.string.confirm);
            }
            else
            {
                nCheckedValue = 4;
                tv_unselect.setText(R.string.unselect);
            }

            for(PdfFile pdfFile : mArrayDatas)
                pdfFile.checked = nCheckedValue;
            mAdapterDoc.notifyDataSetChanged();
        });

        // Unchecked keeps the sources by copying their pages; checked moves the pages and deletes
        // the source documents.
        ll_merge.setOnClickListener(v -> {
            if(img_check.getDrawable() == drawableUnChecked)
            {
                thread_createNewPdf();
            }
            else
            {
                thread_notKeep();
            }
        });
    }

    @Override
    public void initData() {
        pdfRecyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutmanager = new LinearLayoutManager(mCtx);
        pdfRecyclerView.setLayoutManager(layoutmanager);

        // The spacing between rows is 8dp, converted to pixels for this device.
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx,8)));

        // 创建Adapter，并指定数据集
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "",new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onDelete(PdfFile pdfFile)
            {
                // The entry is removed by object, and refreshView runs before the redraw, so the
                // counter and button states match the new size.
                mArrayDatas.remove(pdfFile);
                refreshView();

                mAdapterDoc.notifyDataSetChanged();
            }

            @Override
            public void onItemClicked(PdfFile pdfFile) {
                if ("pdfMerge".equals(mszFrom)) {
                    //do nothing
                    for(PdfFile pdf : mArrayDatas){
                        int checked = pdf.checked;
                    }
                }

            }
        });
        // 设置Adapter
        pdfRecyclerView.setAdapter(mAdapterDoc);
        //添加拖动排序功能
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(mAdapterDoc));
        itemTouchHelper.attachToRecyclerView(pdfRecyclerView);
        pdfRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(pdfRecyclerView) {
            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                // Long-press starts a drag only in mode 4, so reordering is blocked while mode 3
                // is active.
                if(nCheckedValue == 4) {
                    itemTouchHelper.startDrag(vh);
                }
            }
        });

        // This first call brings the view in line with whatever onBaseCreate loaded from the
        // intent.
        refreshView();
    }


    @Override
    public void onBaseCreate() {
        // When no list was passed the screen starts empty; otherwise each entry gets the current
        // mode before being appended in the given order.
        ArrayList<PdfFile> arrayPdfFiles = (ArrayList<PdfFile>) mIntent.getSerializableExtra("arrayPdfFiles");
        if(arrayPdfFiles != null)
        {
            for(PdfFile pdfFile : arrayPdfFiles)
                pdfFile.checked = nCheckedValue;

            mArrayDatas.addAll(arrayPdfFiles);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for RQ_SELECT_DOC_FILE is handled. Picks go in at index 0, ahead of
        // existing entries, and refreshView runs even when data is null. super is called for every
        // result.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case ConstValue.RQ_SELECT_DOC_FILE:
                    if (data != null) {
                        ArrayList<PdfFile> arrayPdfFiles = (ArrayList<PdfFile>) data.getSerializableExtra("arrayPdfFiles");
                        for (PdfFile pdfFile : arrayPdfFiles)
                            pdfFile.checked = nCheckedValue;

                        mArrayDatas.addAll(0, arrayPdfFiles);
                        mAdapterDoc.notifyDataSetChanged();
                    }

                    refreshView();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
