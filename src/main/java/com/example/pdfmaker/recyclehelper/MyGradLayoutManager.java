package com.example.pdfmaker.recyclehelper;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid layout manager for the photo picker.
 */
public class MyGradLayoutManager extends GridLayoutManager {

    public MyGradLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
