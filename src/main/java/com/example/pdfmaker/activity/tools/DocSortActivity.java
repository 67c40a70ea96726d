/*
 * Hosts a drag-to-reorder list of the PDF files that are to be merged. The list arrives as a
 * serializable intent extra and is shown through DocAdapter in "docSort" mode. A long press on a
 * row starts an ItemTouchHelper drag driven by MyItemTouchCallback. Next hands the same list
 * object that was given to the adapter to the merge-method menu, and Cancel closes the screen.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.recyclehelper.OnRecyclerItemClickListener;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_doc_sort)
public class DocSortActivity extends BaseFragmentActivity {

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;
    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;
    @ViewInject(R.id.tv_next)
    TextView tv_next;
    ArrayList<PdfFile> mArrayDatas = null;
    String mszFrom;

    DocAdapter mAdapterDoc;

    /**
     * The list is cast to Serializable, so callers must pass a serializable List implementation
     * such as ArrayList. Otherwise the cast throws ClassCastException before the activity starts.
     */
    public static void navThis(Context context, String from, List<PdfFile> arrayPdfFiles) {
        Intent intent = new Intent(context, DocSortActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("arrayPdfFiles", (Serializable) arrayPdfFiles);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // The extra is cast back to ArrayList, so the list that navThis received must arrive as an
        // ArrayList.
        mArrayDatas = (ArrayList<PdfFile>) mIntent.getSerializableExtra("arrayPdfFiles");
        mszFrom = mIntent.getStringExtra("from");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("MERGE_SORTFILE_DISPLAY");
        setStatusTitle(R.string.manually_sort);
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(Utility.dip2px(mCtx, 8.0F));
        pdfRecyclerView.addItemDecoration (itemDecoration);

        // Both callbacks are left empty, so this screen adds no handling for taps or deletes; its
        // only job is reordering.
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "docSort", new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile pdfFile) {
            }

            @Override
            public void onDelete(PdfFile pdfFile) {
            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);
        // Set up the ItemTouchHelper
        MyItemTouchCallback itemTouchHelperCallback = new MyItemTouchCallback(mAdapterDoc);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(pdfRecyclerView);
        // Dragging is started by hand on long press, through the helper created above. The
        // position and count read here are not used by the drag.
        pdfRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(pdfRecyclerView) {
            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                int position = vh.getLayoutPosition();
                int allItemsCount = mArrayDatas.size();
                itemTouchHelper.startDrag(vh);
            }
        });

        tv_cancel.setOnClickListener(view -> {
            FirebaseUtils.logEvent("MERGE_SORTFILE_CANCEL_TAP");
            finish();
        });

        tv_next.setOnClickListener(view -> {
            FirebaseUtils.logEvent("MERGE_SORTFILE_NEXT_TAP");
            // The decor view is passed as the anchor for the menu, along with mArrayDatas in
            // whatever order it has after dragging.
            ViewUtils.showMergeMethodMenu(mCtx, getWindow().getDecorView(), mArrayDatas);
        });
    }

    @Override
    public void initData() {

    }
}
