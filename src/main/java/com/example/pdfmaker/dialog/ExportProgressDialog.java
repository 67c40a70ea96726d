/*
 * Modal export-progress dialog that shows a text line and a percentage bar. The constructor
 * inflates dialog_export_waiting and looks up both views, and onStart sizes the window each time
 * the dialog starts. Callers push updates through setProgress. Back presses and outside taps are
 * ignored, so the caller must dismiss the dialog.
 */
package com.example.pdfmaker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.DensityUtil;

public class ExportProgressDialog extends Dialog {

    private TextView tvProgress;
    private ProgressBar exportProgressbar;
    public ExportProgressDialog(Context context) {
        super(context, R.style.style_dialog_themeProgress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The layout is inflated without a parent, so its root gets no layout params;
        // setContentView supplies the width and height explicitly.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_export_waiting, null);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvProgress = findViewById(R.id.tv_progress);
        exportProgressbar = findViewById(R.id.export_progressbar);

    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            // The window width is a fixed 280 dp, converted by DensityUtil, and color 0 is fully
            // transparent, so only the inflated layout draws a background.
            dialogWindow.setLayout(DensityUtil.dp2px(getContext(), 280), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    public void setProgress(int progress,int max){
        String exportProgressing = getContext().getResources().getString(R.string.export_progressing);
        tvProgress.setText(String.format(exportProgressing,progress,max));
        // Scales to 0–100: progress 3 of max 8 gives 0.375 × 100 = 37.5, truncated to 37, while 0
        // of 0 is NaN and casts to 0.
        exportProgressbar.setProgress((int) (((float)progress/(float)max)*100));
    }
}
