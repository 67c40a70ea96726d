/*
 * Holds references to the views of one item in a multi-image RecyclerView, looked up once by id
 * when the holder is created. Each field is null if the inflated layout lacks that id.
 */
package com.example.pdfmaker.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;

public class MultiImageViewHolder extends RecyclerView.ViewHolder {
    public FrameLayout rl_cropimage_container;
    public RelativeLayout rl_image_container;
    public RelativeLayout rl_camera;
    public RelativeLayout rl_animate_alpha_container;
    public ImageView img_animate;
    public ImageView img_animate_alpha;

    /**
     * Views are looked up here and not during binding, so a recycled holder reuses the same
     * references.
     */
    public MultiImageViewHolder(View itemView) {
        super(itemView);
        rl_cropimage_container = itemView.findViewById(R.id.rl_cropimage_container);
        rl_image_container = itemView.findViewById(R.id.rl_image_container);
        rl_camera = itemView.findViewById(R.id.rl_camera);
        rl_animate_alpha_container = itemView.findViewById(R.id.rl_animate_alpha_container);
        img_animate = itemView.findViewById(R.id.img_animate);
        img_animate_alpha = itemView.findViewById(R.id.img_animate_alpha);
    }
}
