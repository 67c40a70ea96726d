/*
 * Lets the user pick and reorder page images taken from a PDF before extraction, shown in a
 * draggable grid. Selection is kept on each ImageFile as isChecked: 2 counts as selected, 1 as
 * unselected. refreshTitle recounts the 2s after every change. Tapping a cell toggles it, the
 * check-all row flips every item, and dragging moves an item inside mArrayImageFiles. Going back
 * resets the flags to 0 and reopens PageListActivity with the reordered list.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_image_file_adjustment)
public class ImageFileAdjustmentActivity extends BaseFragmentActivity {

    @ViewInject(R.id.tv_extract)
    TextView tv_extract;
    @ViewInject(R.id.galleryView)
    DragGridView galleryView;
    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;
    @ViewInject(R.id.img_checked)
    ImageView img_checked;
    @ViewInject(R.id.tv_title)
    TextView tv_title;
    GalleryConfirmAdapter galleryAdapter;
    /**
     * Shared with GalleryConfirmAdapter, so reorders and flag changes made here show up after
     * notifyDataSetChanged.
     */
    List<ImageFile> mArrayImageFiles;
    /**
     * Both drawables are compared by reference in the check-all handler, so the same instances
     * must be the ones set on img_checked.
     */
    Drawable mDrawableChecked;
    Drawable mDrawableUnChecked;
    String mszFrom;
    PdfFile mPdfFile;
    String mszFileName;

    /**
     * Everything travels in one Bundle. arrayImageFiles must be an ArrayList because it is put as
     * a Serializable and later cast back.
     */
    public static void navThis(Context context, String from, String szFileName, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles) {
        Intent intent = new Intent();
        intent.setClass(context, ImageFileAdjustmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", arrayImageFiles);
        bundle.putString("from", from);
        bundle.putSerializable("pdfFile", pdfFile);
        bundle.putString("fileName", szFileName);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mArrayImageFiles = (List<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        mszFrom = getIntent().getStringExtra("from");
        mszFileName = mIntent.getStringExtra("fileName");
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    /**
     * Counts only items whose isChecked is 2. With 5 images of which 2 are toggled on, the title
     * reads "2" followed by the selected string.
     */
    private void refreshTitle() {
        int iSelect = 0;
        for (ImageFile imageFile : mArrayImageFiles) {
            if (imageFile.isChecked == 2)
                iSelect++;
        }
        tv_title.setText(String.format("%d %s", iSelect, getResources().getString(R.string.selected)));
    }

    @Override
    public void initControl() {
        tv_title.setText(R.string.tools_pdf_extracting);
        galleryView.setDrag(true);
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes mArrayImageFiles directly, which holds because the
                // adapter is built on this same list.
                ImageFile imageFile = mArrayImageFiles.get(position);
                if (imageFile.isChecked == 2)
                    imageFile.isChecked = 1;
                else
                    imageFile.isChecked = 2;
                refreshTitle();
                galleryAdapter.notifyDataSetChanged();
            }
        });
        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onChange(int from, int to) {
                // Moves one item by adjacent swaps so the others keep their order. For example,
                // [A,B,C,D] with from=1, to=3 gives [A,C,B,D] and then [A,C,D,B]. B ends at index
                // 3, and set(to, temp) writes B there again.
                ImageFile temp = mArrayImageFiles.get(from);
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(mArrayImageFiles, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(mArrayImageFiles, i, i - 1);
                    }
                }
                mArrayImageFiles.set(to, temp);
                // The listeners above use galleryAdapter, which is only assigned in initData, so
                // they depend on initData having run first.
                galleryAdapter.notifyDataSetChanged();
            }
        });

        ll_checked_all.setOnClickListener(view -> {
            int iCheck = 0;
            // initData starts the icon on the unchecked drawable, so the first tap selects every
            // item (2) and the next clears them all (1).
            if (img_checked.getDrawable() == mDrawableUnChecked) {
                img_checked.setImageDrawable(mDrawableChecked);
                iCheck = 2;
            } else {
                img_checked.setImageDrawable(mDrawableUnChecked);
                iCheck = 1;
            }
            for (ImageFile imageFile:mArrayImageFiles) {
                imageFile.isChecked = iCheck;
            }
            refreshTitle();
            galleryAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void initData() {
        mDrawableChecked = getDrawableByRsid(R.mipmap.ic_checked);
        mDrawableUnChecked = getDrawableByRsid(R.mipmap.ic_un_checked);
        img_checked.setImageDrawable(mDrawableUnChecked);

        // All items start unselected (1) whatever flags they arrived with, so the first title
        // shows 0 selected.
        for (ImageFile imageFile:mArrayImageFiles) {
            imageFile.isChecked = 1;
        }
        galleryAdapter = new GalleryConfirmAdapter(ImageFileAdjustmentActivity.this, mArrayImageFiles, true);
        galleryView.setAdapter(galleryAdapter);
        refreshTitle();
    }

    @Override
    public void onBackClick(View view) {
        // Flags are cleared to 0 before the list is sent back to PageListActivity, which receives
        // the list in its current dragged order.
        for (ImageFile imageFile:mArrayImageFiles) {
            imageFile.isChecked = 0;
        }
        PageListActivity.navThis(mCtx, "", mPdfFile, (ArrayList<ImageFile>) mArrayImageFiles);
        super.onBackClick(view);
    }
}
