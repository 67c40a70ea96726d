/*
 * Shows a two-button prompt where cancel only closes it and OK closes it and opens
 * SecurityActivity through navThis. After dismissing, each button logs its own Firebase event.
 * Nothing is returned to the caller.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.SecurityActivity;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogFileFolderLockTip extends BaseDialogView {
    public DialogFileFolderLockTip(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_file_folder_lock_tip,null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        // When the base class produced no view, no listeners are attached.
        if (mView == null)
            return;

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_ok = mView.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEvent("FILEPASSWORD_NULL_CANCEL_TAP");
        });
        tv_ok.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEvent("FILEPASSWORD_NULL_OK_TAP");
            SecurityActivity.navThis(mCtx);
        });
    }
}
