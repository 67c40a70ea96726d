/*
 * Lets the user pick pages from a list handed over in the launching intent, then copies the images
 * of the picked pages into a new document and opens it. navThis packs the list and two strings
 * into the intent, and onBaseCreate reads them back. initData clears every pick and builds the
 * adapter over mArrayImageFiles. The tap handlers in initControl change isChecked on that same
 * list, so each change shows only after notifyDataSetChanged. extractSelected does the copying and
 * saving on ProgressDlg's background step and navigates in onMainExecute.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows the pages of one document (a stored one, or the page images of an imported PDF) and
 * extracts the picked pages into a new document, which then opens in PageListActivity. isChecked
 * is 2 for picked and 1 for not picked here, as in ImageFileAdjustmentActivity.
 */
@ContentView(R.layout.activity_pdf_extract_selected)
public class PdfExtractSelectedActivity extends BaseFragmentActivity {

    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.galleryView)
    GridView galleryView;
    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;
    @ViewInject(R.id.img_checked)
    ImageView img_checked;
    @ViewInject(R.id.tv_extract)
    TextView tv_extract;

    GalleryConfirmAdapter galleryAdapter;
    ArrayList<ImageFile> mArrayImageFiles;
    Drawable mDrawableChecked;
    Drawable mDrawableUnChecked;
    String mszFrom;
    String mszFileName;

    /**
     * The keys "arrayImages", "from" and "fileName" must match the ones onBaseCreate reads.
     */
    public static void navThis(Context context, String from, String szFileName, ArrayList<ImageFile> arrayImageFiles) {
        Intent intent = new Intent();
        intent.setClass(context, PdfExtractSelectedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", arrayImageFiles);
        bundle.putString("from", from);
        bundle.putString("fileName", szFileName);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // A missing extra becomes an empty list, so the loops, the adapter and getSelectedCount
        // never see null; the cast is unchecked.
        mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        if (mArrayImageFiles == null) {
            mArrayImageFiles = new ArrayList<>();
        }
        mszFrom = mIntent.getStringExtra("from");
        mszFileName = mIntent.getStringExtra("fileName");
    }

    /**
     * Rescans the whole list on every call, and each tap and refresh calls it.
     */
    private int getSelectedCount() {
        int iSelect = 0;
        for (ImageFile imageFile : mArrayImageFiles) {
            if (imageFile.isChecked == 2)
                iSelect++;
        }
        return iSelect;
    }

    /**
     * The title shows the picked count, and extract is enabled only while at least one page is
     * picked.
     */
    private void refreshTitle() {
        int iSelect = getSelectedCount();
        // For example, with 3 pages picked the title is "3 " followed by the selected string.
        tv_title.setText(String.format("%d %s", iSelect, getResources().getString(R.string.selected)));
        if (iSelect > 0) {
            tv_extract.setBackgroundResource(R.drawable.shape_button_background);
            tv_extract.setEnabled(true);
        } else {
            tv_extract.setBackgroundResource(R.drawable.shape_button_background_disable);
            tv_extract.setEnabled(false);
        }
    }

    @Override
    public void initControl() {
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mArrayImageFiles, the list the adapter was built on. Any value
                // other than 2, including 0, flips to 2.
                ImageFile imageFile = mArrayImageFiles.get(position);
                if (imageFile.isChecked == 2)
                    imageFile.isChecked = 1;
                else
                    imageFile.isChecked = 2;
                // The select-all icon shows checked only when every page is picked: with 5 pages,
                // picking the fifth shows it checked, and unpicking any one shows it unchecked
                // again.
                img_checked.setImageDrawable(getSelectedCount() == mArrayImageFiles.size() ? mDrawableChecked : mDrawableUnChecked);
                refreshTitle();
                galleryAdapter.notifyDataSetChanged();
            }
        });

        // Select-all decides from the icon currently shown, not from the count, so every tap sets
        // all pages to the same state.
        ll_checked_all.setOnClickListener(view -> {
            int iCheck;
            // Only the two cached Drawable instances are ever set, so the identity compare holds.
            if (img_checked.getDrawable() == mDrawableUnChecked) {
                img_checked.setImageDrawable(mDrawableChecked);
                iCheck = 2;
            } else {
                img_checked.setImageDrawable(mDrawableUnChecked);
                iCheck = 1;
            }
            for (ImageFile imageFile : mArrayImageFiles) {
                imageFile.isChecked = iCheck;
            }
            refreshTitle();
            galleryAdapter.notifyDataSetChanged();
        });

        tv_extract.setOnClickListener(view -> extractSelected());
    }

    @Override
    public void initData() {
        // These two instances are the only ones ever given to img_checked, which is what the
        // identity check in the select-all handler relies on.
        mDrawableChecked = getDrawableByRsid(R.mipmap.ic_checked);
        mDrawableUnChecked = getDrawableByRsid(R.mipmap.ic_un_checked);
        img_checked.setImageDrawable(mDrawableUnChecked);

        // Every page starts unpicked, to match the unchecked select-all icon.
        for (ImageFile imageFile : mArrayImageFiles) {
            imageFile.isChecked = 1;
        }
        galleryAdapter = new GalleryConfirmAdapter(PdfExtractSelectedActivity.this, mArrayImageFiles, true);
        galleryView.setAdapter(galleryAdapter);
        refreshTitle();
    }

    /**
     * Each picked page, in list order, gets a copy of its image file and a new row, so the
     * source document keeps its own pages and files. PdfFile.saveNewPdfFile then stores the rows
     * under a new document.
     */
    private void extractSelected() {
        // The picked pages are gathered on the main thread before the dialog starts, so taps made
        // during the background work do not change which pages are extracted.
        final ArrayList<ImageFile> selected = new ArrayList<>();
        for (ImageFile imageFile : mArrayImageFiles) {
            if (imageFile.isChecked == 2)
                selected.add(imageFile);
        }
        // With nothing picked, an error toast is shown and no background work starts.
        if (selected.size() == 0) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_selected_file));
            return;
        }

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<ImageFile> arrayPages = new ArrayList<>();
                for (ImageFile source : selected) {
                    String szSourcePath = source.getViewImagePath();
                    File fSource = new File(szSourcePath);
                    // The copy goes in the source's own folder. Its name is
                    // Utility.getStrDateByCurrentDate followed by what Utility.getFileExtends
                    // returns for the source path.
                    File fCopy = new File(fSource.getParent(), Utility.getStrDateByCurrentDate()
                            + Utility.getFileExtends(szSourcePath, true));
                    // A page whose copy fails is logged and left out, so the new document can hold
                    // fewer pages than were picked, and none if every copy fails.
                    if (!Utility.copyFile(fSource, fCopy, true)) {
                        XLog.e("PdfExtractSelectedActivity: copy failed " + szSourcePath);
                        continue;
                    }
                    ImageFile page = new ImageFile();
                    page.imagePath = fCopy.getAbsolutePath();
                    page.setViewImagePath(page.imagePath);
                    page.size = source.size;
                    // New rows get isChecked 0, not the 1/2 pick values this screen uses.
                    page.isChecked = 0;
                    arrayPages.add(page);
                }
                // Runs on the background step. The document and its pages go back together in one
                // array, because onMainExecute receives a single object.
                PdfFile pdfFile = PdfFile.saveNewPdfFile(mszFrom, "", arrayPages);
                return new Object[]{pdfFile, arrayPages};
            }

            @Override
            public void onMainExecute(Object o) {
                Object[] arrayReturn = (Object[]) o;
                PdfFile pdfFile = (PdfFile) arrayReturn[0];
                ArrayList<ImageFile> arrayPages = (ArrayList<ImageFile>) arrayReturn[1];
                // A null document means saving failed: an error toast is shown and the screen
                // stays open.
                if (pdfFile != null) {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));
                    PageListActivity.navThis(mCtx, mszFrom, pdfFile, arrayPages);
                } else {
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        });
    }
}
