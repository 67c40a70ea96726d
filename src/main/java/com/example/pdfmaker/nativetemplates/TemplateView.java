package com.example.pdfmaker.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.example.pdfmaker.R;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Frame for a native ad: it inflates layout_template_view, whose MediaView (id media_view) shows
 * the ad's media.
 */
public class TemplateView extends FrameLayout {

    private NativeAd nativeAd;

    public TemplateView(Context context) {
        super(context);
        initView(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_template_view, this, true);
    }

    /**
     * Keeps the ad this view shows and makes the template visible.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setVisibility(VISIBLE);
    }
}
