/*
 * Lets the user reorder a list of ImageFile objects by dragging them in a grid and change a mark
 * on each by tapping, then returns the reordered list to the caller. navThis puts the list and a
 * PdfFile into extras and starts the screen for a result. onCreate wires the listeners through
 * initView, and the first onResume calls initData to read the extras and attach the adapter. Every
 * listener changes the shared imageFileList in place and refreshes the same GalleryConfirmAdapter,
 * so they depend on initData having run first.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class CreateOrderActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.titleView)
    private TextView titleView;
    @ViewInject(R.id.galleryView)
    private DragGridView galleryView;
    private GalleryConfirmAdapter galleryAdapter;
    /**
     * Deserialized from the intent in initData, edited and reordered in place, and sent back as
     * the result.
     */
    private List<ImageFile> imageFileList;
    private PdfFile pdfFile;

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException. The
     * list is cast to Serializable, so its runtime class must implement it.
     */
    public static void navThis(Context currActivity, PdfFile param1,
                               List<ImageFile> param2) {
        Intent intent = new Intent(currActivity, CreateOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", param1);
        bundle.putSerializable("arrayImages", (Serializable) param2);
        // When the screen closes through back, the list comes back under the same "arrayImages"
        // key with RESULT_OK, for request code 0x111.
        intent.putExtras(bundle);
        ((Activity) currActivity).startActivityForResult(intent, 0x111);
    }

    @Override
    protected void initView() {
        super.initView();
        FirebaseUtils.logEvent("SORT_DISPLAY");
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("SORT_BACK_TAP");
                Intent intent = new Intent();
                // The arrow and the system back (through onBackPressed) both end here, so the
                // caller gets the current order and isChecked values.
                intent.putExtra("arrayImages", (Serializable) imageFileList);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap cycles isChecked: 2 becomes 1 and any other value becomes 2. An item reset
                // to 0 therefore goes 0, then 2, then 1, then 2 again.
                ImageFile imageFile = imageFileList.get(position);
                if (imageFile.isChecked == 2) {
                    imageFile.isChecked = 1;
                } else {
                    imageFile.isChecked = 2;
                }
                galleryAdapter.notifyDataSetChanged();
            }
        });


        galleryView.setDrag(true);
        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onChange(int from, int to) {
                // Move the dragged item from its old position to the new one
                ImageFile tempObj = imageFileList.get(from);
                // Adjacent swaps carry the dragged item to its new slot and shift the items in
                // between by one. Example: moving from 1 to 3 in [A,B,C,D] gives [A,C,B,D], then
                // [A,C,D,B], and the set below writes B at index 3. When from equals to, no swap
                // runs and the item is written back in place.
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(imageFileList, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(imageFileList, i, i - 1);
                    }

                }
                imageFileList.set(to, tempObj);
                galleryAdapter.notifyDataSetChanged();
            }
        });
        galleryView.setOnLongPrepareDrag(new DragGridView.IOnLongPrepareDrag() {
            @Override
            public void onpRrepareDrag() {
                FirebaseUtils.logEvent("SORT_IMAGE_PRESS");
                playVibrator();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back goes through the arrow's listener, so both paths log the tap and set the
        // result.
        backView.performClick();
    }

    @Override
    protected void initData() {
        // These are unchecked casts. The loop below dereferences the list, so the "arrayImages"
        // extra set by navThis is required.
        imageFileList = (List<ImageFile>) getIntent()
                .getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");

        // This runs on the first resume only, so all isChecked values start at 0 and the adapter
        // is built once.
        for (ImageFile imageFile : imageFileList) {
            imageFile.isChecked = 0;
        }
        galleryAdapter = new GalleryConfirmAdapter(this, imageFileList, true);
        galleryView.setAdapter(galleryAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView uses the view fields, so it runs only after the layout is set.
        setContentView(R.layout.mk_activity_create_order);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // galleryAdapter stays null only until initData first runs. Later resumes therefore keep
        // the user's order and marks instead of reading the extras again.
        if (galleryAdapter == null) {
            initData();
        }
    }
}
