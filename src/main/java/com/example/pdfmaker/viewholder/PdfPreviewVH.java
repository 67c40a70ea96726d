/*
 * Binds one page image in a PDF preview list and shows or hides a watermark with its removal
 * controls. Glide loads the image without memory or disk caching. Whether the watermark shows
 * depends on VIP status, the country check and an A/B test flag. A tap on the removal controls
 * calls the given callback, and hideWatermark hides all three watermark views.
 */
package com.example.pdfmaker.viewholder;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseViewHolder;
import com.example.pdfmaker.callback.OnDeleteWatermarkCallback;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ImageFile;

public class PdfPreviewVH extends BaseViewHolder<ImageFile> {
    public ImageView ivImage;
    private TextView tvWatermark;
    private OnDeleteWatermarkCallback onDeleteWatermarkCallback;
    private FrameLayout flDeleteWatermark;
    public LinearLayout ballTip;

    public PdfPreviewVH(LayoutInflater layoutInflater, int layoutId, ViewGroup parent, OnDeleteWatermarkCallback onDeleteWatermarkCallback) {
        super(layoutInflater, layoutId, parent);
        this.onDeleteWatermarkCallback = onDeleteWatermarkCallback;

        ivImage = findViewById(R.id.iv_image);
        tvWatermark = findViewById(R.id.tv_watermark);
        flDeleteWatermark = findViewById(R.id.fl_delete_watermark);
        ballTip = findViewById(R.id.ballTip);
    }

    @Override
    public void bind(ImageFile data, int position) {
        super.bind(data, position);

        String imagePath = data.getViewImagePath();

        // Skipping both Glide caches makes every bind read the file at imagePath again instead of
        // showing a cached bitmap.
        Glide.with(ivImage)
                .load(imagePath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .into(ivImage);

        // The watermark shows only for non-VIP users who are in a rich country or in the reward-ad
        // A/B test; VIP users never see it.
        if (!GlobalSetting.isVip && (RichCountryUtils.getInstance().isRichCountry() || SpUtils.isRewardAdRemoveWMABAdTest())) {
            tvWatermark.setVisibility(View.VISIBLE);
            flDeleteWatermark.setVisibility(View.VISIBLE);
            // The typeface is loaded again from assets on every bind that shows the watermark.
            Typeface typeface = Typeface.createFromAsset(PdfApplication.getContext().getAssets(), "font/Roboto-Regular.ttf");
            tvWatermark.setTypeface(typeface);
            // The tip bubble appears only on the item at position 0, and only in the A/B test.
            if (getLayoutPosition() == 0 && SpUtils.isRewardAdRemoveWMABAdTest()) {
                ballTip.setVisibility(View.VISIBLE);
            } else {
                ballTip.setVisibility(View.GONE);
            }
        } else {
            tvWatermark.setVisibility(View.GONE);
            flDeleteWatermark.setVisibility(View.GONE);
            ballTip.setVisibility(View.GONE);
        }

        View.OnClickListener onClickListener = v -> {
            if (null != onDeleteWatermarkCallback) {
                onDeleteWatermarkCallback.onDeleteWatermark();
            }
        };

        flDeleteWatermark.setOnClickListener(onClickListener);
        // The remove button always calls the callback; the bubble and the watermark text call it
        // only in the A/B test.
        if (SpUtils.isRewardAdRemoveWMABAdTest()) {
            ballTip.setOnClickListener(onClickListener);
            tvWatermark.setOnClickListener(onClickListener);
        }
    }

    /**
     * Hides the watermark views on this holder only; the next bind shows them again if the
     * conditions still hold.
     */
    public void hideWatermark() {
        tvWatermark.setVisibility(View.GONE);
        flDeleteWatermark.setVisibility(View.GONE);
        ballTip.setVisibility(View.GONE);
    }
}
