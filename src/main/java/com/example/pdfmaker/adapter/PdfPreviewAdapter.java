/*
 * Shows each ImageFile of a PDF as a preview page by binding it through PdfPreviewVH, then adds a
 * page number whose placement comes from the PdfFile's stored config. A watermark flag set through
 * setTempRemoveWatermark is checked on every bind, so changing it redraws all pages. Every holder
 * created gets the same delete-watermark callback.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseAdapter;
import com.example.pdfmaker.callback.OnDeleteWatermarkCallback;
import com.example.pdfmaker.viewholder.PdfPreviewVH;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import java.util.List;

public class PdfPreviewAdapter extends BaseAdapter<ImageFile> {
    Context mCtx;
    private boolean tempRemoveWatermark = false;
    PdfFile mPdfFile;;
    private OnDeleteWatermarkCallback onDeleteWatermarkCallback;
    public PdfPreviewAdapter(Context ct, PdfFile pdfFile, List<ImageFile> list, OnDeleteWatermarkCallback onDeleteWatermarkCallback) {
        super(ct, list);
        this.mCtx = ct;
        this.mPdfFile = pdfFile;
        this.onDeleteWatermarkCallback = onDeleteWatermarkCallback;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder shares one callback, so a watermark delete from any page reaches the same
        // handler.
        PdfPreviewVH create = new PdfPreviewVH(mLayoutInflater, R.layout.item_pdf_preview, parent, onDeleteWatermarkCallback);
        return create;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageFile imageFile = mData.get(position);
        ((PdfPreviewVH) holder).bind(imageFile, position);
        // Runs after bind, so hiding overrides whatever bind set for the watermark on this holder.
        if (tempRemoveWatermark) {
            ((PdfPreviewVH) holder).hideWatermark();
        }

        TextView view3 = (TextView) holder.itemView.findViewById(R.id.tv_page_num);
        // The config is read again for every bound row rather than cached. A number of 0 or below
        // leaves the page-number view untouched, and 1, 2 and 3 choose left, centre and right.
        PdfConfigModel pdfConfigModel = mPdfFile.readPdfConfig();
        if (pdfConfigModel.number > 0) {
            // Page numbers are 1-based: position 0 shows "1".
            view3.setText("" + (position + 1));

            if (pdfConfigModel.number == 1) {
                view3.setGravity(Gravity.LEFT);
            } else if (pdfConfigModel.number == 2) {
                view3.setGravity(Gravity.CENTER);
            } else if (pdfConfigModel.number == 3) {
                view3.setGravity(Gravity.RIGHT);
            }
            // For a number above 3 the text is set, but the gravity keeps whatever value the view
            // already had.
            view3.requestLayout();
        }
    }

    /**
     * A full refresh is used because the flag affects every visible page.
     */
    public void setTempRemoveWatermark(boolean temp) {
        this.tempRemoveWatermark = temp;
        this.notifyDataSetChanged();
    }
}
