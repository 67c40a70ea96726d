/*
 * Lists the selected images in a row. Each one appears as a thumbnail clipped to 5 dp rounded
 * corners, with a delete button and a highlight shown only on the checked position. Taps on the
 * photo and on delete go to OnSelectedClickListener with the item and the position captured at
 * bind time. setChecked and resetChecked move the highlight and redraw every row.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.DensityUtil;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;

public class SelectedPhotosAdapter extends RecyclerView.Adapter<SelectedPhotosAdapter.PreviewPhotoVH> {

    private LayoutInflater inflater;
    private ArrayList<ImageFile> photos;
    private OnSelectedClickListener listener;
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    private int checkedPosition = -1;

    public SelectedPhotosAdapter(Context context, ArrayList<ImageFile>  photos, OnSelectedClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.photos = photos;
    }

    @Override
    public PreviewPhotoVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewPhotoVH(inflater.inflate(R.layout.item_preview_selected_photos_easy_photos, parent, false));
    }

    @Override
    public void onBindViewHolder(PreviewPhotoVH holder, final int position) {
        final ImageFile imageFile = photos.get(position);
        // A new outline provider is made on every bind. It works out the 5 dp radius from the
        // view's context each time the outline is requested, and it clips only because
        // setClipToOutline(true) is also called.
        ViewOutlineProvider mViewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float mRadius = DensityUtil.dp2px(view.getContext(), 5);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mRadius);
            }
        };
        holder.ivPhoto.setClipToOutline(true);
        holder.ivPhoto.setOutlineProvider(mViewOutlineProvider);
        Glide.with(holder.ivPhoto.getContext()).load(new File(imageFile.imagePath))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.ivPhoto);

        // Visibility is set explicitly in both branches, so a recycled holder never keeps an old
        // highlight.
        if (checkedPosition == position){
            holder.v_selector.setVisibility(View.VISIBLE);
        }else {
            holder.v_selector.setVisibility(View.GONE);
        }

        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time. If items move or are removed before
                // the next rebind, the listener receives the old index.
                if (listener != null)
                    listener.onSelectedClickPhoto(imageFile, position);
            }
        });
        holder.v_image_deleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelectedClickDelete(imageFile, position);
            }
        });

    }


    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class PreviewPhotoVH extends RecyclerView.ViewHolder {
        RoundedImageView ivPhoto;
        View v_selector;
        View v_image_deleted;

        public PreviewPhotoVH(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            v_selector = itemView.findViewById(R.id.v_selector);
            v_image_deleted = itemView.findViewById(R.id.v_image_deleted);
        }
    }

    public interface OnSelectedClickListener {
        void onSelectedClickPhoto(ImageFile imageFile, int position);

        void onSelectedClickDelete(ImageFile imageFile, int position);
    }

    /**
     * Does nothing when the position is unchanged. Otherwise it redraws the whole list, because
     * both the old and the new row change. For example, going from 2 to 5 clears row 2 and
     * highlights row 5.
     */
    public void setChecked(int position) {
        if (checkedPosition == position) return;
        checkedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * Always refreshes, even when nothing was highlighted.
     */
    public void resetChecked() {
        checkedPosition = -1;
        this.notifyDataSetChanged();
    }
}
