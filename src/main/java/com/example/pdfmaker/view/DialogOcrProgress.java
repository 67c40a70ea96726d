/*
 * Shows a progress dialog at 80% width that cannot be closed by touching outside it.
 * showDialogView binds the bar, the percentage text and the title, and setProgress, setTitle and
 * hiddenTvProgress then update them; each setter does nothing while its views are still null, so
 * calls made before the dialog is shown are dropped.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogOcrProgress extends BaseDialogView {

    TextView tv_progress;
    TextView tv_title;
    ProgressBar pb_progress;
    public DialogOcrProgress(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_ocr_progress, null);
    }

    public void setTitle(String text){
        if(tv_title!=null){
            tv_title.setText(text);
        }
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        if(mView==null){
            return;
        }
        setWidthP80();
        getDlg().setCanceledOnTouchOutside(false);
        // Views are looked up only after the base has shown the dialog and mView is present;
        // otherwise these fields stay null and the setters stay inert.
        pb_progress = mView.findViewById(R.id.pb_progress);
        tv_progress = mView.findViewById(R.id.tv_progress);
        tv_title = (TextView) mView.findViewById(R.id.tv_title);
    }

    public void hiddenTvProgress(){
        if(tv_progress!=null){
            tv_progress.setVisibility(View.GONE);
        }
    }
    public void setProgress(float process){
        if(pb_progress==null||tv_progress==null){
            return;
        }
        // process is a fraction in [0, 1]; shown as a percentage
        process = process*100;
        // Example: 0.456 becomes 45.6; the bar gets 45 because the int cast truncates, while the
        // text shows 45.6%.
        pb_progress.setProgress((int) process);
        tv_progress.setText(String.format("%.1f%%",process));
    }
}
