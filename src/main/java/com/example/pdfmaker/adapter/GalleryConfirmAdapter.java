/*
 * Feeds the confirm grid of imported images, numbering each photo cell with a two-digit position
 * and showing its edit and check state. Items whose imagePath is "camera", or for which
 * isAddMark() is true, become icon tiles. Other items load their view image file with Glide, and
 * the isChecked value of 0, 1 or 2 picks the mask, check icon and number badge. The count can
 * leave out the last list entry, depending on the constructor flag and the first item's isChecked.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.util.List;

public class GalleryConfirmAdapter extends BaseAdapter {

    private final Context mContext;
    private LayoutInflater mInflater;

    private List<ImageFile> imageFileList;
    /**
     * When false, getCount drops one entry whenever the first item is checked; the two-argument
     * constructor passes false.
     */
    private boolean mIsShowFullCount;

    public GalleryConfirmAdapter(Context context, List<ImageFile> list) {
        this(context, list, false);
    }

    public GalleryConfirmAdapter(Context context, List<ImageFile> list, boolean isShowFullCount) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.imageFileList = list;
        this.mIsShowFullCount = isShowFullCount;
    }

    @Override
    public int getCount() {
        // Example: with 5 items, the flag false and item 0 having isChecked 1, the count is 4, so
        // positions 0 to 3 are drawn and the last item is not. An empty list or an unchecked first
        // item gives the full size.
        if (!mIsShowFullCount && imageFileList.size() > 0 && imageFileList.get(0).isChecked > 0)
            return imageFileList.size() - 1;
        return imageFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return imageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageFile imageFile = this.imageFileList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.mInflater.inflate(R.layout.item_gallery_confirm, parent, false);
            viewHolder.ll_container = convertView.findViewById(R.id.ll_container);
            viewHolder.photoView = convertView.findViewById(R.id.photoView);
            viewHolder.thumbView = convertView.findViewById(R.id.thumbView);
            viewHolder.uncheckedView = convertView.findViewById(R.id.uncheckedView);
            viewHolder.countView = convertView.findViewById(R.id.countView);
            viewHolder.tv_edit_hint = convertView.findViewById(R.id.tv_edit_hint);
            viewHolder.v_mask = convertView.findViewById(R.id.v_mask);
            viewHolder.cameraView = convertView.findViewById(R.id.cameraView);
            viewHolder.cameraImageView = convertView.findViewById(R.id.cameraImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The container carries the bound ImageFile so code holding the view can reach the item.
        viewHolder.ll_container.setTag(imageFile);

        if ("camera".equals(imageFile.imagePath)) {
            viewHolder.photoView.setVisibility(View.GONE);
            viewHolder.cameraView.setVisibility(View.VISIBLE);

            viewHolder.cameraImageView.setImageResource(R.mipmap.mk_icon_import_camera);
        } else if (imageFile.isAddMark()) {
            viewHolder.photoView.setVisibility(View.GONE);
            viewHolder.cameraView.setVisibility(View.VISIBLE);
            viewHolder.cameraImageView.setImageResource(R.mipmap.ic_carama_add_0);
        } else {
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.cameraView.setVisibility(View.GONE);
            viewHolder.uncheckedView.setVisibility(View.GONE);

            // Pads numbers below 10 with a zero: position 0 shows "01", position 8 shows "09" and
            // position 9 shows "10".
            String num = String.valueOf(position + 1);
            if (position + 1 < 10)
                num = "0" + num;
            viewHolder.countView.setText(num);
            File importFile = new File(imageFile.getViewImagePath());
            // For a missing file a null load cancels any pending request and clears thumbView.
            if (importFile.exists()) {
                // Checked items load through Glide's normal caches; unchecked ones skip memory and
                // disk caching, so each bind decodes the file as it is on disk at that moment.
                if (imageFile.isChecked > 0) {
                    Glide.with(mContext).load(importFile).centerCrop().into(viewHolder.thumbView);
                } else {
                    Glide.with(mContext).load(importFile).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(viewHolder.thumbView);
                }
            } else {
                Glide.with(mContext).load((File) null).into(viewHolder.thumbView);
            }

            // Resets every selection visual to the unchecked look first, because a recycled cell
            // may still show a previous item's state.
            viewHolder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
            viewHolder.ll_container.setBackgroundResource(0);
            viewHolder.tv_edit_hint.setVisibility(View.VISIBLE);
            viewHolder.v_mask.setVisibility(View.GONE);
            viewHolder.countView.setBackgroundResource(R.drawable.shape_pl_image_number_uncheck);
            // Any isChecked above 0 shows the mask and hides the edit hint; only the value 2 also
            // swaps in the checked icon and badge, so 1 keeps the unchecked icon under the mask.
            if (imageFile.isChecked > 0) {
                viewHolder.uncheckedView.setVisibility(View.VISIBLE);
                viewHolder.tv_edit_hint.setVisibility(View.GONE);
                viewHolder.v_mask.setVisibility(View.VISIBLE);

                if (imageFile.isChecked == 2) {
                    viewHolder.uncheckedView.setImageResource(R.mipmap.ic_checked);
                    viewHolder.countView.setBackgroundResource(R.drawable.shape_pl_image_number_checked);
                }
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tv_edit_hint;
        LinearLayout ll_container;
        RelativeLayout photoView;
        ImageView thumbView;
        ImageView uncheckedView;
        TextView countView;
        RelativeLayout cameraView;
        ImageView cameraImageView;
        ImageView addImageView;
        View v_mask;
    }
}
