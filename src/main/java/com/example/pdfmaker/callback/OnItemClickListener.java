package com.example.pdfmaker.callback;

import android.view.View;

public interface OnItemClickListener<T> {
    /**
     * Item click event interface
     */
    void onItemClick(View view, T t, int position);

}
