/*
 * Shows each page of a multi-page edit screen in a zoomable PhotoView, or a camera tile for the
 * item flagged as the add slot, and reports delete, camera, zoom and tap events through
 * OnClickListener. Binding loads the filtered preview with Glide. Its ready callback stores the
 * image's pixel size in shared fields and, when the one-shot filter flag is set, posts a sweep
 * animation sized from the view's image matrix. When contour detection is on and the page is not
 * yet checked, binding posts an overlay with a Lottie indicator fitted over the shown image. The
 * sweep is centred using the root view size, so the host sets it through the two setters before
 * turning the filter flag on.
 */
package com.example.pdfmaker.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class MulEditPreviewAdapter extends RecyclerView.Adapter<MulEditPreviewAdapter.PreviewPhotosViewHolder> {
    /**
     * Caches the item views. The three animate views are reused by animateFilter, which rewrites
     * their layout params on every frame and restores them at the end.
     */
    static class PreviewPhotosViewHolder extends RecyclerView.ViewHolder {
        public PhotoView ivPhotoView;
        public ImageView delete;
        public RelativeLayout imgContent;
        public RelativeLayout rl_camera;

        public ImageView img_animate;//动画View

        public RelativeLayout rl_animate_alpha_container;//滤镜图片透明度容器
        public ImageView img_animate_alpha;

        PreviewPhotosViewHolder(View v) {
            super(v);
            ivPhotoView = (PhotoView) v.findViewById(R.id.iv_photo_view);
            delete = (ImageView) v.findViewById(R.id.delete);
            imgContent = (RelativeLayout) v.findViewById(R.id.imgContent);
            rl_camera = (RelativeLayout) v.findViewById(R.id.rl_camera);

            img_animate = (ImageView) v.findViewById(R.id.img_animate);

            rl_animate_alpha_container = (RelativeLayout) v.findViewById(R.id.rl_animate_alpha_container);
            img_animate_alpha = (ImageView) v.findViewById(R.id.img_animate_alpha);
        }
    }

    /**
     * Every call site checks the listener for null, so a null listener just drops these events.
     */
    public interface OnClickListener {
        void onClickDelete(ImageFile f);

        void onClickCamera();

        void onPhotoScaleChanged();

        /**
         * Receives only the y value that PhotoView's photo tap reports; x is dropped.
         */
        void onTapView(float f);
    }

    private LayoutInflater inflater;
    private ArrayList<ImageFile> photos;
    private OnClickListener listener;
    /**
     * When true, binding adds the contour overlay to pages whose isCheckingRectFinished is still
     * false.
     */
    private boolean mIsContinueDetect;
    /**
     * One-shot flag, consumed by the next onResourceReady of any holder, whichever page finishes
     * loading first.
     */
    private boolean mIsFilterAnimate;
    private int rootViewWidth;
    private int rootViewHeight;
    /**
     * aniWidth and aniHeight hold the intrinsic size of the drawable most recently loaded by any
     * holder; each load overwrites them.
     */
    private int aniWidth;
    private int aniHeight;

    public MulEditPreviewAdapter(Context context, ArrayList<ImageFile> p, OnClickListener listener) {
        // Keeps the caller's list itself, not a copy, so the caller's later changes show after a
        // notify call.
        photos = p;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public PreviewPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_muledit_preview_photo, parent, false);
        PreviewPhotosViewHolder holder = new PreviewPhotosViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final PreviewPhotosViewHolder holder, int position) {

        final ImageFile image = photos.get(position);

        // The add-slot item returns early, so the Glide load, the listeners and the overlay logic
        // below are never set up for it.
        if (image.isAddMark()) {
            holder.rl_camera.setVisibility(View.VISIBLE);
            holder.imgContent.setVisibility(View.GONE);
            holder.rl_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickCamera();
                    }
                }
            });
            return;
        } else {
            holder.rl_camera.setVisibility(View.GONE);
            holder.imgContent.setVisibility(View.VISIBLE);
        }

        // SIZE_ORIGINAL keeps the drawable at the image's own pixel size rather than the view's,
        // which is what the matrix-based size calculations later multiply.
        Glide.with(holder.ivPhotoView.getContext())
                .load(image.getFilterPreviewPath())
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its normal failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        XLog.e("onResourceReady " + resource.getIntrinsicWidth());
                        aniWidth = resource.getIntrinsicWidth();
                        aniHeight = resource.getIntrinsicHeight();
                        if (mIsFilterAnimate) {
                            // The flag is cleared before animating, so one
                            // setmIsFilterAnimate(true) gives one sweep even if several pages load
                            // afterwards.
                            mIsFilterAnimate = false;//置回false

                            XLog.e("图片宽高：" + aniWidth + "  " + aniHeight);

                            // With a zero size the sweep is skipped, but the flag has already been
                            // consumed.
                            if (aniWidth > 0 && aniHeight > 0) {//获取完毕
                                // Posted because Glide calls this listener before it sets the
                                // drawable into the view; the posted run reads a matrix that fits
                                // the new image.
                                holder.ivPhotoView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //添加滤镜动画播放
                                        animateFilter(holder.ivPhotoView.getContext(),
                                                holder, holder.ivPhotoView.getAttacher().getImageMatrix());
                                    }
                                });
                            }

                        }
                        // False lets Glide deliver the drawable to the PhotoView as usual.
                        return false;
                    }
                })
                .into(holder.ivPhotoView);

        holder.delete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickDelete(image);
            }
        });
        // Gives code holding the ImageFile a handle to the delete icon of the holder that last
        // bound it.
        image.imgDelete = holder.delete;
        // Holders are recycled, so zoom is reset to keep a new page from inheriting the previous
        // page's zoom.
        holder.ivPhotoView.setScale(1.0f);
        holder.ivPhotoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            // Scales within 0.02 of 1.0 count as unzoomed: 1.01 shows the delete icon, while 1.2
            // hides it.
            if (Math.abs(holder.ivPhotoView.getScale() - 1.0f) < 0.02) {
                if (holder.delete.getVisibility() == View.GONE) {
                    holder.delete.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.delete.getVisibility() == View.VISIBLE) {
                    holder.delete.setVisibility(View.GONE);
                }
            }

            if (listener != null) {
                listener.onPhotoScaleChanged();
            }
        });
        holder.ivPhotoView.setOnPhotoTapListener((view, x, y) -> {
            if (listener != null) {
                listener.onTapView(y);
            }
        });

        // The overlay is hidden when detection is off or this page's check has finished. Otherwise
        // it is rebuilt after layout.
        if (!mIsContinueDetect || image.isCheckingRectFinished) {//检测轮廓动画隐藏

            View viewTagAnimation = holder.imgContent.findViewWithTag("animate");
            if (viewTagAnimation != null) {
                holder.imgContent.removeView(viewTagAnimation);
            }
        } else {//显示检测轮廓动画
            // Posted so the container size and the image matrix are read after the view has been
            // laid out.
            holder.ivPhotoView.post(new Runnable() {
                @Override
                public void run() {
                    //添加检测轮廓动画播放
                    resetAnimatePos(holder.ivPhotoView.getContext(),
                            holder.imgContent, holder.ivPhotoView.getAttacher().getImageMatrix(),
                            holder.ivPhotoView.getDrawable());
                }
            });
        }

    }

    /**
     * "检测轮廓"动画
     */
    private void resetAnimatePos(Context mCtx, RelativeLayout rl_imgContent_frcontainer, Matrix matrix, Drawable shown) {

        // Removes any earlier overlay first, so rebinding replaces it instead of stacking a second
        // one.
        View viewTagAnimation = rl_imgContent_frcontainer.findViewWithTag("animate");
        if (viewTagAnimation != null) {
            rl_imgContent_frcontainer.removeView(viewTagAnimation);
        }

        // Container size in pixels. It is 0 if the container has not been laid out yet.
        int iv_W = rl_imgContent_frcontainer.getWidth();
        int iv_H = rl_imgContent_frcontainer.getHeight();
        Logger.d("lxy", "iv_W = " + iv_W + ", iv_H = " + iv_H);

        //获取RequestListener返回的实际图片宽高
        // This page's own drawable, since aniWidth and aniHeight hold the page loaded last.
        int drawable_X = shown != null ? shown.getIntrinsicWidth() : aniWidth;
        int drawable_Y = shown != null ? shown.getIntrinsicHeight() : aniHeight;
        Logger.d("lxy", "drawable_X = " + drawable_X + ", drawable_Y = " + drawable_Y);

        //获取缩放比例
        float[] values = new float[10];
        // Entries 0 and 4 of the 3x3 matrix are Matrix.MSCALE_X and Matrix.MSCALE_Y.
        matrix.getValues(values);
        float scale_X = values[0];
        float scale_Y = values[4];
        Logger.d("lxy", "scale_X = " + scale_X + ", scale_Y = " + scale_Y);

        //计算图片的实际显示宽高
        //计算实际包含scale之后的实际宽高
        int caculate_W = (int) (scale_X * drawable_X);
        int caculate_H = (int) (scale_Y * drawable_Y);
        Logger.d("lxy", "caculate_W = " + caculate_W + ", caculate_H = " + caculate_H);
        //构造屏幕中间区域View的LayoutParams
        //添加动画View
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each margin is half the gap between the container size and the scaled size. For example,
        // a 1000 px container with an 800 px scaled image gives a margin of 100 on each side.
        layoutParams.leftMargin = layoutParams.rightMargin = (int) ((iv_W - caculate_W) * 0.5f);
        layoutParams.topMargin = layoutParams.bottomMargin = (int) ((iv_H - caculate_H) * 0.5f);

        //构造「检测轮廓」动画View
        View animateView = LayoutInflater.from(mCtx).inflate(R.layout.item_mul_edit_page_animate, null);
        animateView.setLayoutParams(layoutParams);
        final LinearLayout ll_indicator_container = (LinearLayout) animateView.findViewById(R.id.ll_indicator_container);
        final LottieAnimationView lot_animation_indicator = (LottieAnimationView) animateView.findViewById(R.id.lot_animation_indicator);

        ll_indicator_container.setVisibility(View.VISIBLE);
        lot_animation_indicator.setAnimation("lottie/crop_lazy_indicator.json");
        lot_animation_indicator.playAnimation();

        // The overlay stays until a later bind or call removes it by its tag.
        rl_imgContent_frcontainer.addView(animateView);
    }

    /**
     * 添加滤镜动画
     */
    private void animateFilter(Context mCtx, PreviewPhotosViewHolder holder, Matrix matrix) {
        //获取缩放比例
        float[] values = new float[9];
        matrix.getValues(values);
        float scale_X = values[Matrix.MSCALE_X];
        float scale_Y = values[Matrix.MSCALE_Y];

        //计算图片的实际显示宽高
        //计算实际包含scale之后的实际宽高
        int caculate_W = (int) (scale_X * aniWidth);
        int caculate_H = (int) (scale_Y * aniHeight);

        //构造屏幕中间区域View的LayoutParams
        //计算上下需要留出的高度
        int height = rootViewHeight;
        int scanHeight = caculate_H;//构造滤镜动画区域，top：上下居中
        // Vertical centring inside the root view: a root height of 1600 with a shown height of 600
        // gives centerTop 500, and nTop is 6 dp above that.
        int centerTop = (int) ((height - scanHeight) * 0.5f);

        //修复nTop的初始值，避免因为animate有空白而导致动画问题
        final int nTop = centerTop - Utility.dip2px(mCtx, 6);

        //滤镜动画View的大小和位置
        final RelativeLayout.LayoutParams scannerParams =
                (RelativeLayout.LayoutParams) holder.img_animate.getLayoutParams();
        // The scanner is 14 dp wider than the image and centred: root width 1080 with a width of
        // 820 gives leftMargin 130.
        scannerParams.width = caculate_W + Utility.dip2px(mCtx, 14);//滤镜动画宽度：滤镜图片宽度+14dp
        scannerParams.leftMargin = (int) ((rootViewWidth - scannerParams.width) * 0.5);//水平居中

        //滤镜图片alpha变化View的大小和位置
        final RelativeLayout.LayoutParams filterAlphaParams = (RelativeLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
        filterAlphaParams.width = caculate_W;//滤镜alpha图片宽度
        filterAlphaParams.leftMargin = (int) ((rootViewWidth - filterAlphaParams.width) * 0.5);//水平居中
        // The alpha container starts 10 dp below the scanner's starting top.
        filterAlphaParams.topMargin = Utility.dip2px(mCtx, 10) + nTop;//设置上边距

        //滤镜动画View初始化
        holder.img_animate.setVisibility(View.VISIBLE);
        holder.rl_animate_alpha_container.setVisibility(View.VISIBLE);
        //添加「滤镜检测」动画，使用「上中到下」变化
        ValueAnimator valueAnimator = ValueAnimator.ofInt(nTop, caculate_H + nTop);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                //移动滤镜动画View
                RelativeLayout.LayoutParams animateParams = (RelativeLayout.LayoutParams) holder.img_animate.getLayoutParams();
                animateParams.topMargin = Utility.getSafeInt32(animation.getAnimatedValue());
                holder.img_animate.requestLayout();

                //修改alpha更新动画
                RelativeLayout.LayoutParams scannerAlphaParams = (RelativeLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                // Height equals the distance travelled so far: halfway through a 600 px run it is
                // 300.
                scannerAlphaParams.height = Utility.getSafeInt32(animation.getAnimatedValue()) - nTop;//滤镜透明区域从0增长到滤镜图片高度
                holder.rl_animate_alpha_container.requestLayout();

                //滤镜图片变化
                RelativeLayout.LayoutParams img_animate_alphaParams = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                img_animate_alphaParams.height = scannerAlphaParams.height;
                int maxHeight = Utility.dip2px(mCtx, 100);
                // With the 100 dp cap, the alpha image trails the scanner as a band at most 100 dp
                // tall, while the container keeps growing.
                if (img_animate_alphaParams.height > maxHeight) {//高度限制在100dp
                    img_animate_alphaParams.height = maxHeight;
                }
                holder.img_animate_alpha.requestLayout();

            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE hides the views but keeps their space, so the sibling layout does not
                // shift.
                holder.img_animate.setVisibility(View.INVISIBLE);
                holder.rl_animate_alpha_container.setVisibility(View.INVISIBLE);

                //动画结束时，需要恢复img_animate、rl_animate_alpha_container、img_animate_alpha的布局和大小
                //避免重复添加动画的时候出现问题
                RelativeLayout.LayoutParams animateParams = (RelativeLayout.LayoutParams) holder.img_animate.getLayoutParams();
                // Restores the start positions and a zero alpha image height, so the next sweep on
                // this holder starts from the same state.
                animateParams.topMargin = nTop;
                holder.img_animate.requestLayout();

                //恢复filterAlphaParams
                RelativeLayout.LayoutParams filterAlphaContainerParams = (RelativeLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                filterAlphaContainerParams.topMargin = nTop + Utility.dip2px(mCtx, 10);
                holder.rl_animate_alpha_container.requestLayout();

                //恢复filterAlphaImgParams
                RelativeLayout.LayoutParams filterAlphaImgParams = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                filterAlphaImgParams.height = 0;
                holder.img_animate_alpha.requestLayout();

                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
        valueAnimator.setRepeatCount(0);//设置不循环
        valueAnimator.start();


    }

    @Override
    public int getItemCount() {
        // Counts every entry of the list, including the add-slot item.
        return photos.size() + (0);
    }

    /**
     * Root sizes in pixels are read only by animateFilter to centre the sweep.
     */
    public void setRootViewHeight(int rootViewHeight) {
        this.rootViewHeight = rootViewHeight;
    }

    public void setRootViewWidth(int rootViewWidth) {
        this.rootViewWidth = rootViewWidth;
    }

    /**
     * Takes effect on the next bind of each item. This setter does not rebind anything.
     */
    public void setmIsContinueDetect(boolean mIsContinueDetect) {
        this.mIsContinueDetect = mIsContinueDetect;
    }

    /**
     * Read by the next onResourceReady, so it must be set before the page reloads.
     */
    public void setmIsFilterAnimate(boolean mIsFilterAnimate) {
        this.mIsFilterAnimate = mIsFilterAnimate;
    }
}
