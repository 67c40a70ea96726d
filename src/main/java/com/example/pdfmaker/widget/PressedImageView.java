/*
 * Shrinks the image while it is pressed and restores full size when released. Each change of
 * pressed state passes through setPressed, which sets scaleX and scaleY together.
 */
package com.example.pdfmaker.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 点击可产生缩放效果
 */
public class PressedImageView extends AppCompatImageView {

    //缩放比例
    private float scaleSize = 0.97f;

    public PressedImageView(Context context) {
        super(context);
    }

    public PressedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Reads the state after super has stored it, so the scale always follows the view's actual
        // pressed state.
        if (isPressed()){
            setScaleX(scaleSize);
            setScaleY(scaleSize);
        }else{
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }

    /**
     * Takes effect at the next press. A view that is already pressed keeps its current scale.
     */
    public void setScaleSize(float scaleSize){
        this.scaleSize = scaleSize;
    }
}
