/*
 * Lets the user pick images in a grid and delete them from the list, then hands the trimmed list
 * back to PageListActivity. initData runs on every resume but does work only while the
 * "imageFileList" extra is present. In that case it drops the list's last element, builds a
 * GalleryAdapter that shares selectedImageList, and removes the extra. Tapping an image adds it to
 * or removes it from selectedImageList. The delete button removes those images from imageFileList,
 * and the title shows how many are selected. Leaving by the back arrow or the back key starts
 * PageListActivity with the list and PdfFile, then finishes this screen.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryAdapter;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class CreateSelectActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.titleView)
    private TextView titleView;
    @ViewInject(R.id.delView)
    private ImageView delView;
    @ViewInject(R.id.galleryView)
    private GridView galleryView;
    private GalleryAdapter galleryAdapter;
    private List<ImageFile> imageFileList;
    /**
     * This is the same instance the adapter holds. It is cleared rather than replaced so the
     * adapter keeps seeing the current selection.
     */
    private List<ImageFile> selectedImageList;
    private PdfFile pdfFile;

    /**
     * The count is passed as a String, so the select_count placeholder must accept a string. For
     * example, three selections substitute "3".
     */
    private void refreshCount() {
        String countStr = String.format(getResources().getString(R.string.select_count), selectedImageList.size() + "");
        titleView.setText(countStr);
    }

    @Override
    protected void initView() {
        super.initView();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CreateSelectActivity.this, PageListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageFileList", (Serializable) imageFileList);
                bundle.putSerializable("pdfFile", pdfFile);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches are collected first and then removed with one removeAll, so
                // imageFileList is not changed while it is being indexed. Both contains and
                // removeAll compare items with ImageFile.equals.
                List<ImageFile> delList = new ArrayList<ImageFile>();
                for (int i = 0; i < imageFileList.size(); i++) {
                    if (selectedImageList.contains(imageFileList.get(i))) {
                        delList.add(imageFileList.get(i));
                    }
                }
                imageFileList.removeAll(delList);
                galleryAdapter.notifyDataSetChanged();
                // Deleted images can no longer be selected, so the selection is emptied and the
                // title drops to zero.
                selectedImageList.clear();
                refreshCount();
            }
        });
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoundedImageView thumbView = (RoundedImageView) view.findViewById(R.id.thumbView);
                RoundedImageView coverView = (RoundedImageView) view.findViewById(R.id.coverView);
                ImageView uncheckedView = (ImageView) view.findViewById(R.id.uncheckedView);
                TextView countView = (TextView) view.findViewById(R.id.countView);
                // State is read from the tapped row's views. The coverView tag holds the
                // ImageFile, and a null tag on uncheckedView is treated as unselected. The
                // visibility and icon are set directly on that row, then notifyDataSetChanged
                // rebinds every row.
                ImageFile imageFile = (ImageFile) coverView.getTag();
                if (uncheckedView.getTag() == null) {
                    selectedImageList.add(imageFile);
                    coverView.setVisibility(View.VISIBLE);
                    uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);
                    galleryAdapter.notifyDataSetChanged();
                } else {
                    selectedImageList.remove(imageFile);
                    coverView.setVisibility(View.GONE);
                    uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
                    galleryAdapter.notifyDataSetChanged();
                }
                refreshCount();
            }
        });
        // The list is created here because onCreate runs initView before onResume calls initData,
        // whose clear() needs the list to exist.
        selectedImageList = new ArrayList<>();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Navigates the same way as the back arrow. Returning true skips the default back handling
        // on key release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setClass(CreateSelectActivity.this, PageListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("imageFileList", (Serializable) imageFileList);
            bundle.putSerializable("pdfFile", pdfFile);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void initData() {
        List<ImageFile> fileList = (List<ImageFile>) getIntent().getSerializableExtra("imageFileList");
        PdfFile newPdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // Without the extra nothing changes, so resuming after another screen keeps the current
        // list and selection.
        if (fileList != null) {
            pdfFile = newPdfFile;
            // A non-empty list loses its last element before display: five images passed in show
            // as four. An empty list is shown as it is.
            if (fileList != null && fileList.size() > 0) {
                fileList.remove(fileList.size() - 1);
            }
            imageFileList = fileList;
            selectedImageList.clear();
            galleryAdapter = new GalleryAdapter(this, imageFileList, selectedImageList);
            galleryView.setAdapter(galleryAdapter);
            refreshCount();
            // Removing the extra stops the next onResume from running this block again, which
            // would drop another trailing item and clear the selection.
            getIntent().removeExtra("imageFileList");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_create_select);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate. The extra check inside
        // initData decides whether there is any work to do.
        initData();
    }

}
