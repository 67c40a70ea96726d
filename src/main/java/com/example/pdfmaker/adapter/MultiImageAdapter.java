/*
 * Supplies a banner pager with one page per ImageFile. On first bind it builds two CropImageViews
 * and a delete icon and caches them on the ImageFile: one view shows the thumbnail and the other
 * the full image for cropping. Each later bind detaches those cached views from whatever container
 * last held them and attaches one of them, chosen by mIsCropMode, to the current holder. The
 * fields mIsEdit, mIsFilterMode, mIsCropMode and mszFrom set the item count and whether delete is
 * offered. Taps, polygon edits, add and delete are forwarded to OnMultiImageCallback, and a
 * one-shot scan-line animation can play over a page.
 */
package com.example.pdfmaker.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.callback.OnMultiImageCallback;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogDeletePage;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.viewholder.MultiImageViewHolder;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class MultiImageAdapter extends BannerAdapter<ImageFile, MultiImageViewHolder> {

    /**
     * Every use is null-checked, so a null callback silently drops all page events.
     */
    OnMultiImageCallback onMultiImageCallback;
    boolean mIsEdit;
    boolean mIsFilterMode;
    boolean mIsCropMode;
    Context mContext;
    /**
     * Only compared with "noShadow" and "scanIdCard": both keep every entry counted, and
     * "noShadow" also blanks and disables the delete icon.
     */
    String mszFrom;
    /**
     * One-shot flag. The first non-add page bound while it is true clears it and schedules
     * animateFilter, so later binds do not animate until it is set true again.
     */
    boolean mIsFilterAnimate = true;

    public MultiImageAdapter(Context mContext, List<ImageFile> lstImages,
                             OnMultiImageCallback onMultiImageCallback) {
        super(lstImages);
        this.mContext = mContext;
        this.onMultiImageCallback = onMultiImageCallback;
    }

    /**
     * Derives the on-screen image size from the view's matrix scale times the bitmap size.
     * Example: a 1000x2000 bitmap at scale 0.5 shows as 500x1000. In a 1200px-tall view,
     * originMaskTop is (1200-1000)*0.5 minus 8dp, i.e. 100px minus 8dp. The line then sweeps down
     * by displayHeight.
     */
    private void animateFilter(Context context, MultiImageViewHolder holder, ImageFile data) {
        XLog.i("-->animateFilter start");
        Matrix matrix = data.cropImageView.getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        int oriWidth = data.cropImageView.getBitmap().getWidth();
        int oriHeight = data.cropImageView.getBitmap().getHeight();
        int displayWidth = (int) (oriWidth * scaleX);
        int displayHeight = (int) (oriHeight * scaleY);
        // Assumes the image is centred vertically, so the start sits half the spare height down,
        // raised 8dp.
        final int originMaskTop = (int) ((data.cropImageView.getHeight() - displayHeight) * 0.5F) - Utility.dip2px(context, 8);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
        // The line is 14dp wider than the image and centred horizontally, so it overhangs each
        // side by 7dp.
        params.width = Utility.dip2px(context, 14) + displayWidth;
        params.leftMargin = (int) ((data.cropImageView.getWidth() - params.width) * 0.5);
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
        params1.width = displayWidth;
        params1.leftMargin = (int) ((data.cropImageView.getWidth() - displayWidth) * 0.5);
        // The mask starts 10dp below the line's start.
        params1.topMargin = originMaskTop + Utility.dip2px(context, 10);
        holder.img_animate.setVisibility(View.VISIBLE);
        holder.rl_animate_alpha_container.setVisibility(View.VISIBLE);
        // The animated value is the line's top margin, running from the top edge of the image to
        // its bottom edge.
        ValueAnimator animator = ValueAnimator.ofInt(originMaskTop, originMaskTop + displayHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder
                        .img_animate.getLayoutParams();
                params.topMargin = Utility.getSafeInt32(animation.getAnimatedValue());
                holder.img_animate.requestLayout();
                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) holder
                        .rl_animate_alpha_container.getLayoutParams();
                // The mask grows by the distance the line has travelled.
                params1.height = Utility.getSafeInt32(animation.getAnimatedValue()) - originMaskTop;
                holder.rl_animate_alpha_container.requestLayout();
                RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) holder
                        .img_animate_alpha.getLayoutParams();
                rlparams.height = params1.height;
                // The inner gradient tracks the mask's height but is capped at 100dp, so it stays
                // a band trailing the line.
                int maxAlpHeight = Utility.dip2px(context, 100);
                if (rlparams.height > maxAlpHeight) {
                    rlparams.height = maxAlpHeight;
                }
                holder.img_animate_alpha.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            // Hides both overlays and restores their start geometry with a zero-height gradient,
            // so a later run starts from the same state.
            @Override
            public void onAnimationEnd(Animator animation) {
                holder.img_animate.setVisibility(View.INVISIBLE);
                holder.rl_animate_alpha_container.setVisibility(View.INVISIBLE);
                ((FrameLayout.LayoutParams) holder.img_animate.getLayoutParams()).topMargin = originMaskTop;
                holder.img_animate.requestLayout();
                FrameLayout.LayoutParams maskparams = (FrameLayout.LayoutParams) holder
                      .rl_animate_alpha_container.getLayoutParams();
                maskparams.topMargin = originMaskTop + Utility.dip2px(context, 10);
                holder.rl_animate_alpha_container.requestLayout();
                RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) holder
                        .img_animate_alpha.getLayoutParams();
                rlparams.height = 0;
                holder.img_animate_alpha.requestLayout();
                super.onAnimationEnd(animation);
                XLog.i("-->animateFilter end");
            }
        });
        animator.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
        // The animation runs only once; its length is ConstValue.ANIMATE_DURATION_FILTE.
        animator.setRepeatCount(0);
        animator.start();
    }

    /**
     * Counts all of mDatas in edit mode or when mszFrom is "noShadow" or "scanIdCard". Otherwise
     * filter or crop mode hides the last entry. Example: 5 entries in crop mode with mszFrom
     * "scanIdCard" gives 5, while without edit mode or those mszFrom values it gives 4.
     */
    @Override
    public int getItemCount() {
        if (mIsEdit || "noShadow".equals(mszFrom) || "scanIdCard".equals(mszFrom)) {
            return mDatas.size();
        }
        if (mIsFilterMode || mIsCropMode) {
            return mDatas.size() - 1;
        }
        return mDatas.size();
    }

    @Override
    public void onBindView(final MultiImageViewHolder holder, final ImageFile data, int position, int count) {
        // Views are created once per ImageFile and reused on every later bind of that item.
        if (data.cropImageView == null) {
            data.cropImageView = new CropImageView(mContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            data.cropImageView.setLayoutParams(params);
            data.cropImageView.setAutoZoomEnabled(false);
            data.cropImageView.setClipChildren(false);
            // This initial image is replaced at the end of the non-add branch.
            data.cropImageView.setImageBitmap(data.getBitmapThumb());
            // Deferred with post so the whole-image crop points are read once the view has been
            // attached and sized.
            data.cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    data.cropImageView.setCropPoints(data.cropImageView.getWholeCropPoints());
                }
            });
            data.cropImageView.setOnClickListener(v -> {
                if (onMultiImageCallback != null) {
                    onMultiImageCallback.onClickCropImage();
                }
            });
            // The crop view decodes the full image from imagePath rather than the thumbnail.
            data.cropImageViewForCrop = new CropImageView(mContext);
            FrameLayout.LayoutParams paramsCrop = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            data.cropImageViewForCrop.setLayoutParams(paramsCrop);
            data.cropImageViewForCrop.setAutoZoomEnabled(false);
            data.cropImageViewForCrop.setClipChildren(false);
            data.cropImageViewForCrop.setImageBitmap(BitmapFactory.decodeFile(data.imagePath));
            data.cropImageViewForCrop.post(new Runnable() {
                @Override
                public void run() {
                    // Restores a previously saved crop polygon if there is one; otherwise it
                    // selects the whole image.
                    if (data.cropRealPoints != null) {
                        data.cropImageViewForCrop.setCropPoints(data.cropRealPoints);
                    } else {
                        if (data.cropImageViewForCrop != null)
                            data.cropImageViewForCrop.setCropPoints(data.cropImageViewForCrop.getWholeCropPoints());
                    }
                }
            });

            data.imgDelete = new ImageView(mContext);
            data.imgDelete.setImageResource(R.mipmap.ic_delete);
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                    Utility.dip2px(mContext, 22),
                    Utility.dip2px(mContext, 22)
            );
            // The icon starts 100dp off the top-left corner. resetDeletePosition, called only when
            // delete is shown, moves it into place.
            deleteParams.leftMargin = Utility.dip2px(mContext, -100);
            deleteParams.topMargin = deleteParams.leftMargin;
            data.imgDelete.setLayoutParams(deleteParams);
        }
        holder.rl_cropimage_container.removeAllViews();

        // A View may have only one parent, and addView throws if it already has one. So the cached
        // views are first removed from the page container that held them before, along with the
        // delete icon.
        if (data.cropImageView.getParent() instanceof FrameLayout) {
            FrameLayout parentView = (FrameLayout) data.cropImageView.getParent();
            parentView.removeView(data.cropImageView);
            parentView.removeView(data.imgDelete);
        }
        if (data.cropImageViewForCrop.getParent() instanceof FrameLayout) {
            FrameLayout parentView = (FrameLayout) data.cropImageViewForCrop.getParent();
            parentView.removeView(data.cropImageViewForCrop);
            parentView.removeView(data.imgDelete);
        }

        // Index 0 keeps the image beneath the delete icon added after it.
        if (mIsCropMode) {
            holder.rl_cropimage_container.addView(data.cropImageViewForCrop, 0);
            holder.rl_cropimage_container.addView(data.imgDelete);
        } else {
            holder.rl_cropimage_container.addView(data.cropImageView, 0);
            holder.rl_cropimage_container.addView(data.imgDelete);
        }
        // Links the item to the holder it is currently shown in.
        data.viewHolder = holder;
        // The add entry shows the camera tile instead of an image.
        if (data.isAddMark()) {
            holder.rl_image_container.setVisibility(View.GONE);
            holder.rl_camera.setVisibility(View.VISIBLE);
            holder.rl_camera.setOnClickListener(view -> {
                if (onMultiImageCallback != null) {
                    onMultiImageCallback.onClickAddImage();
                }
            });
        } else {
            Bitmap bitmapOri = data.getBitmapThumb();
            data.cropImageView.setShowCropOverlay(data.isShowCropOverlay);
            data.cropImageViewForCrop.setShowCropOverlay(data.isShowCropOverlay);
            // With the overlay on, both views forward polygon moves and key-down events. Each view
            // is tagged with its ImageFile so a listener can map it back to its item.
            if (data.isShowCropOverlay) {
                data.cropImageView.setTag(data);
                data.cropImageView.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                    @Override
                    public void onChanged(CropImageView polygonView) {
                        if (onMultiImageCallback != null) {
                            onMultiImageCallback.onChanged(polygonView);
                        }
                    }

                    @Override
                    public void onKeyDown() {
                        if (onMultiImageCallback != null) {
                            onMultiImageCallback.onKeyDown();
                        }
                    }
                });
                data.cropImageViewForCrop.setTag(data);
                data.cropImageViewForCrop.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                    @Override
                    public void onChanged(CropImageView polygonView) {
                        if (onMultiImageCallback != null) {
                            onMultiImageCallback.onChanged(polygonView);
                        }
                    }

                    @Override
                    public void onKeyDown() {
                        if (onMultiImageCallback != null) {
                            onMultiImageCallback.onKeyDown();
                        }
                    }
                });
            } else {
                data.cropImageView.setShowCropOverlay(false);
                data.cropImageViewForCrop.setShowCropOverlay(false);
                // Without the overlay the display view shows a filtered copy of the thumbnail. The
                // crop view keeps its unfiltered full image.
                bitmapOri = data.filterImage(mContext, bitmapOri, false);
            }
            data.cropImageView.setImageBitmap(bitmapOri);
            if (mIsFilterAnimate) {
                mIsFilterAnimate = false;
                // Posted so animateFilter reads the matrix and size only after the view has been
                // laid out.
                data.cropImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateFilter(mContext, holder, data);
                    }
                });
            }
            // Applies a pending rotation of rotateDirection quarter-turns to both views, e.g. 2
            // gives 180 degrees. Clearing hasRotate stops a rebind from rotating again.
            if (data.isShowCropOverlay && data.hasRotate) {
                data.cropImageView.rotateImage(data.rotateDirection * 90);
                data.cropImageViewForCrop.rotateImage(data.rotateDirection * 90);
                data.hasRotate = false;
            }
            holder.rl_image_container.setVisibility(View.VISIBLE);
            holder.rl_camera.setVisibility(View.GONE);


            // INVISIBLE keeps the icon's layout space while hiding it in filter, crop and edit
            // modes.
            if (mIsFilterMode || mIsCropMode || mIsEdit) {
                data.imgDelete.setVisibility(View.INVISIBLE);
            } else {
                data.imgDelete.setVisibility(View.VISIBLE);
                data.resetDeletePosition();
            }
            if ("noShadow".equals(mszFrom)) {
                data.imgDelete.setImageResource(0);
                data.imgDelete.setEnabled(false);
            }
            // The click handler reads its item from the tag rather than capturing data.
            data.imgDelete.setTag(data);
            data.imgDelete.setOnClickListener(view -> {
                FirebaseUtils.logEvent("CROPBATCH_DELETE_TAP");
                ImageFile data1 = (ImageFile) view.getTag();
                // Delete goes to the callback. Retake clicks the activity's retake control, which
                // requires mContext to be a MulPageListEditActivity, otherwise the cast throws
                // ClassCastException.
                ViewUtils.showDeletePage(mContext, new DialogDeletePage.IOnPageOperCallback() {
                    @Override
                    public void onDelete() {
                        if (onMultiImageCallback != null) {
                            onMultiImageCallback.onDelete();
                        }
                    }

                    @Override
                    public void onRetake() {
                        ((MulPageListEditActivity) mContext).ll_retake.performClick();
                    }
                });
            });
        }
    }

    /**
     * Inflates the page layout and forces match_parent in both directions so each page fills the
     * pager.
     */
    @Override
    public MultiImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mul_edit_page, parent, false);
        convertView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new MultiImageViewHolder(convertView);
    }

}
