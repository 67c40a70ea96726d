/*
 * Shows images at full size for viewing. Each row loads its ImageFile at original resolution with
 * a cross-fade into a PhotoView. Taps and zoom changes are reported to an OnClickListener. Each
 * row also has a SubsamplingScaleImageView whose taps and scale changes go to the same two
 * callbacks, but binding here loads images only into the PhotoView.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class PreviewPhotosAdapter extends RecyclerView.Adapter<PreviewPhotosAdapter.PreviewPhotosViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<ImageFile> photos;
    private OnClickListener listener;

    public PreviewPhotosAdapter(Context context, ArrayList<ImageFile> photos, OnClickListener listener) {
        this.photos = photos;
        inflater = LayoutInflater.from(context);
        this.listener = listener;

    }

    @Override
    public PreviewPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewPhotosViewHolder(inflater.inflate(R.layout.item_preview_photo_easy_photos, parent, false));
    }

    @Override
    public void onBindViewHolder(final PreviewPhotosViewHolder holder, int position) {
        final ImageFile imageFile = photos.get(position);
        // The PhotoView is made visible on every bind, while ivLongPhoto's visibility is not
        // changed here.
        holder.ivPhotoView.setVisibility(View.VISIBLE);
        // SIZE_ORIGINAL stops Glide from scaling the image down to the view size, so memory use
        // grows with the image's full pixel count.
        Glide.with(holder.ivPhotoView.getContext()).load(new File(imageFile.imagePath))
                .transition(DrawableTransitionOptions.withCrossFade())
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into(holder.ivPhotoView);
        // The image path is logged at error level on every bind.
        XLog.e("image地址：" + imageFile.imagePath);
        // Both image views report taps through onClickBigPhoto, so the listener cannot tell which
        // one was tapped.
        holder.ivLongPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickBigPhoto();
            }
        });
        holder.ivPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickBigPhoto();
            }
        });
        // Only scale changes are forwarded; centre changes are ignored.
        holder.ivLongPhoto.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                listener.onPhotoScaleChanged();
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {

            }
        });

        // Resets zoom to 1 so a recycled holder does not show the new image at the previous
        // image's zoom.
        holder.ivPhotoView.setScale(1.0f);
        holder.ivPhotoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                listener.onPhotoScaleChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // photos must not be null, unlike the null-tolerant count in PhotosAdapter.
        return photos.size();
    }

    static class PreviewPhotosViewHolder extends RecyclerView.ViewHolder {
        /**
         * 长图控件
         */
        public SubsamplingScaleImageView ivLongPhoto;
        /**
         * 普通控件
         */
        public PhotoView ivPhotoView;
        /**
         * 视频播放按键
         */
        public ImageView ivPlay;

        PreviewPhotosViewHolder(View itemView) {
            super(itemView);
            ivLongPhoto = itemView.findViewById(R.id.iv_long_photo);//大图
            ivPhotoView = itemView.findViewById(R.id.iv_photo_view);
            ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }

    public interface OnClickListener {
        /**
         * 长图和普通图点击事件
         */
        void onClickBigPhoto();

        /**
         * 缩放监听事件
         */
        void onPhotoScaleChanged();
    }

}
