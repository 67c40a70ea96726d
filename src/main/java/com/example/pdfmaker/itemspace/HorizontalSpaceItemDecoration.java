package com.example.pdfmaker.itemspace;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal gap of 8 dp between the items of a horizontal list: every item but the first gets
 * the gap on its left.
 */
public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private static final float SPACE_DP = 8f;

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            float density = parent.getResources().getDisplayMetrics().density;
            outRect.left = (int) (SPACE_DP * density + 0.5f);
        }
    }
}
