/*
 * Shows an import guide dialog whose mask layer is sized to the screen.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.pdfmaker.R;

public class PopupImportGuider extends BaseDialogView {

    public PopupImportGuider(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_import_guider, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        if (mView == null) {
            return;
        }

        // The mask's layout params are set to the display width and height in pixels, after the
        // base dialog is shown and only if its view was inflated.
        FrameLayout fl_drag_multi_selected_mask = mView.findViewById(R.id.fl_drag_multi_selected_mask);
        ViewGroup.LayoutParams layoutParams = fl_drag_multi_selected_mask.getLayoutParams();
        layoutParams.width = mCtx.getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = mCtx.getResources().getDisplayMetrics().heightPixels;

    }
}
