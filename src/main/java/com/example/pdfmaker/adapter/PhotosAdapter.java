/*
 * Backs a grid for picking album images. Each ImageFile keeps its own isSelected flag, and
 * alongside that an ordered list of selected album ids decides the number shown on each selected
 * tile. The constructor seeds both from an earlier selection. add, remove, select, selectAll and
 * deselectAll update both together and then refresh the whole list. Taps, long presses and preview
 * taps on a tile go to an OnItemClickListener with the ImageFile and its current adapter position.
 * getSelectedImageList maps the id list back to ImageFile objects in selection order.
 */
package com.example.pdfmaker.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {
    /**
     * This is the only view type getItemViewType returns, so every row uses one layout.
     */
    private static final int TYPE_ALBUM_ITEMS = 2;

    private List<ImageFile> imageFileList;
    /**
     * Order matters here: index 0 holds the first image picked, and that image's tile shows "1".
     */
    private List<String> mSelectedIdList;
    private LayoutInflater mInflater;
    private OnItemClickListener listener;
    private boolean mIsSelectMode = false;

    /**
     * imageFileList is stored by reference, so the caller's list and this adapter share the same
     * ImageFile objects and flags.
     */
    public PhotosAdapter(Context context, List<ImageFile> imageFileList, List<ImageFile> selectedList, OnItemClickListener listener) {
        this.listener = listener;
        mInflater = LayoutInflater.from(context);
        this.imageFileList = imageFileList;
        mSelectedIdList = new ArrayList<>();
        if (selectedList != null && selectedList.size() > 0) {
            // Ids are appended in the order of selectedList. An id that matches no entry in
            // imageFileList still enters mSelectedIdList.
            for (int i = 0; i < selectedList.size(); i++) {
                String ablumImageId = Utility.getSafeString(selectedList.get(i).ablumImageId);
                mSelectedIdList.add(ablumImageId);
                for (ImageFile file : imageFileList) {
                    if (ablumImageId.equals(file.ablumImageId)) {
                        file.isSelected = true;
                        // When several files share an id, only the first one is flagged.
                        break;
                    }
                }
            }
        }
    }

    /**
     * This is a linear search by album id. It returns null when no file matches, and
     * getSelectedImageList skips that case.
     */
    private ImageFile getImageFile(String imageId) {
        for (ImageFile file : imageFileList) {
            if (imageId.equals(file.ablumImageId)) {
                return file;
            }
        }
        return null;
    }

    /**
     * A stored id can match either the album id or the image path. The method returns the 0-based
     * place in selection order, or -1 when nothing matches.
     */
    private int indexOfSelectImageFile(ImageFile imageFile) {
        for (int i = 0; i < mSelectedIdList.size(); i++) {
            String imageId = mSelectedIdList.get(i);
            if (imageId.equals(imageFile.ablumImageId) || imageId.equals(imageFile.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ALBUM_ITEMS;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(mInflater.inflate(R.layout.item_rv_photos_easy_photos, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        // Binding picks one of three looks. A selected file with checkOrder 0 shows the cover and
        // its selection number. A selected file with any other checkOrder shows only the check
        // icon. An unselected file shows the preview controls and the empty check icon.
        final ImageFile imageFile = imageFileList.get(position);
        holder.itemView.setTag(imageFile);
        Glide.with(holder.ivPhoto.getContext()).load(new File(imageFile.imagePath)).into(holder.ivPhoto);
        if (imageFile.isSelected) {
            if (imageFile.checkOrder == 0) {
                //添加可多选的ui效果
                holder.vPreview.setVisibility(View.GONE);//预览
                holder.ivPreview.setVisibility(View.GONE);//预览
                holder.coverView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);
                int index = indexOfSelectImageFile(imageFile);
                // If the file is flagged but its id is not in mSelectedIdList, the count text is
                // left as it already was on this holder.
                if (index != -1) {
                    holder.countView.setText(String.valueOf(index + 1));
                }

                //显示选中计数的控件
                holder.uncheckedView.setVisibility(View.GONE);
                // Tag 1 on uncheckedView marks the selected look, and a null tag marks the
                // unselected one.
                holder.uncheckedView.setTag(1);


            } else {
                //单选选中ui效果
                holder.vPreview.setVisibility(View.GONE);//预览
                holder.ivPreview.setVisibility(View.GONE);//预览
                holder.coverView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
                //选中未计数的ui效果
                holder.uncheckedView.setVisibility(View.VISIBLE);
                holder.uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);
                holder.uncheckedView.setTag(1);
            }


        } else {
            //未选中ui效果
            holder.coverView.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
            //显示预览控件
            holder.vPreview.setVisibility(View.VISIBLE);//预览
            holder.ivPreview.setVisibility(View.VISIBLE);//预览
            holder.uncheckedView.setVisibility(View.VISIBLE);
            holder.uncheckedView.setTag(null);
            holder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);

        }
        // The holder is stored on ivPhoto so the long-click listener can get it back from the view
        // it receives.
        holder.ivPhoto.setTag(holder);
        holder.ivPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
                // The long-press callback runs 600 ms later, posted on the item view, and uses the
                // adapter position at that moment. Returning true consumes the long click, so no
                // normal click follows it.
                holder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLongClickPhoto(imageFile, holder.getAdapterPosition());
                        }
                    }
                }, 600);

                return true;
            }
        });
        // A plain tap on the photo is reported through onClickPhotoSelector, the same as a tap on
        // vSelector.
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time. It reflects moves since binding, but
                // it can be RecyclerView.NO_POSITION (-1) while the layout is being refreshed.
                listener.onClickPhotoSelector(imageFile, holder.getAdapterPosition());
            }
        });
        holder.vSelector.setOnClickListener(new View.OnClickListener() {//选中
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickPhotoSelector(imageFile, holder.getAdapterPosition());
                }
            }
        });
        holder.vPreview.setOnClickListener(new View.OnClickListener() {//预览
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickPhotoPreview(imageFile, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Plays the pressed Lottie animation once and, when it ends, resets progress to 0 and hides
     * the view again. If an animation is already running, it is left alone and no listener is
     * added.
     */
    private void startAnim(final PhotoViewHolder holder) {
        holder.lottiePhotoPressed.setVisibility(View.VISIBLE);
        holder.lottiePhotoPressed.setRepeatCount(0);
        holder.lottiePhotoPressed.setAnimation("image_pressed_anim.json");
        if (!holder.lottiePhotoPressed.isAnimating()) {
            holder.lottiePhotoPressed.clearAnimation();
            holder.lottiePhotoPressed.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.lottiePhotoPressed.clearAnimation();
                    holder.lottiePhotoPressed.setProgress(0f);
                    holder.lottiePhotoPressed.setVisibility(View.GONE);
                }
            });
            holder.lottiePhotoPressed.playAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return imageFileList != null ? imageFileList.size() : 0;
    }

    /**
     * Flags the photo and appends its id unless the id is already there, so adding twice keeps one
     * entry and its original number.
     */
    public void add(ImageFile photo) {
        photo.isSelected = true;
        if (!mSelectedIdList.contains(photo.ablumImageId))
            mSelectedIdList.add(photo.ablumImageId);
        notifyDataSetChanged();
    }

    public void remove(ImageFile photo) {
        photo.isSelected = false;
        // Removing an id moves every later selection's number down by one. For example, with ids
        // [a, b, c], removing a makes b show 1 and c show 2.
        mSelectedIdList.remove(photo.ablumImageId);
        notifyDataSetChanged();
    }

    /**
     * Returns false and changes nothing when the flag already equals selected. Otherwise it
     * updates the id list using this item's album id and refreshes. An index outside the list
     * throws IndexOutOfBoundsException.
     */
    public boolean select(int index, boolean selected) {
        ImageFile imageFile = imageFileList.get(index);
        if (imageFile.isSelected == selected) return false;
        imageFile.isSelected = selected;
        String imageInfo = getItemInfo(index);
        if (selected) {
            if (!mSelectedIdList.contains(imageInfo)) mSelectedIdList.add(imageInfo);
        } else {
            mSelectedIdList.remove(imageInfo);
        }
        notifyDataSetChanged();
        return true;
    }

    /**
     * 获取指定位置图片的相册id
     *
     * @param position 位置
     */
    public String getItemInfo(int position) {
        return imageFileList.get(position).ablumImageId;
    }

    /**
     * Returns the live list, so a caller that changes it changes the selection order here without
     * a refresh.
     */
    public List<String> getSelectionList() {
        return mSelectedIdList;
    }

    /**
     * The result follows selection order. Ids whose file is not in imageFileList are dropped, so
     * the result can be shorter than getSelectionList.
     */
    public List<ImageFile> getSelectedImageList() {
        List<ImageFile> list = new ArrayList<>();
        for (int i = 0; i < mSelectedIdList.size(); i++) {
            String imageId = mSelectedIdList.get(i);
            ImageFile imageFile = getImageFile(imageId);
            if (imageFile != null) {
                list.add(imageFile);
            }
        }
        return list;
    }

    public List<ImageFile> getAll() {
        return imageFileList;
    }

    /**
     * Existing order is kept and the remaining ids are appended in list order. For example, with
     * [c] already selected from a, b, c, the result is [c, a, b], so c still shows 1.
     */
    public void selectAll() {
        for (int i = 0; i < imageFileList.size(); i++) {
            ImageFile imageFile = imageFileList.get(i);
            imageFile.isSelected = true;
            if (!mSelectedIdList.contains(imageFile.ablumImageId)) {
                mSelectedIdList.add(imageFile.ablumImageId);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the ids and the flags together, so both views of the selection stay in step.
     */
    public void deselectAll() {
        mSelectedIdList.clear();
        for (ImageFile imageFile : imageFileList) {
            imageFile.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * This only stores the flag; it does not trigger a redraw.
     */
    public void setSelectMode(boolean mode) {
        if (mIsSelectMode == mode) {
            return;
        }
        this.mIsSelectMode = mode;
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }

    /**
     * 自定义{@link RecyclerView.ViewHolder}实现项目.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        //图片
        final RoundedImageView ivPhoto;
        //选中后显示的数字
        final TextView countView;
        //未选中
        final ImageView uncheckedView;
        //选中区域
        final View vSelector;
        //选中后的背景
        final RoundedImageView coverView;

        /**
         * vPreview and ivPreview are visible only on unselected tiles, and a tap on vPreview is
         * reported as a preview request.
         */
        final View vPreview;
        final ImageView ivPreview;
        /**
         * This is the view that startAnim shows, plays once and hides again.
         */
        final LottieAnimationView lottiePhotoPressed;

        PhotoViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            countView = itemView.findViewById(R.id.countView);
            uncheckedView = itemView.findViewById(R.id.uncheckedView);
            vSelector = itemView.findViewById(R.id.v_selector);
            coverView = itemView.findViewById(R.id.coverView);
            vPreview = itemView.findViewById(R.id.v_preview);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            lottiePhotoPressed = itemView.findViewById(R.id.lottie_photo_pressed);
        }
    }

    /**
     * Every position passed to these methods is the adapter position read when the event fires.
     */
    public interface OnItemClickListener {
        void onClickPhoto(ImageFile imageFile, int position);

        void onClickPhotoPreview(ImageFile imageFile, int position);

        boolean onLongClickPhoto(ImageFile imageFile, int position);

        void onClickPhotoSelector(ImageFile imageFile, int position);
    }


}
