/*
 * Two-button confirmation dialog on BaseDialogView: showDialogView shows the base dialog and, when
 * its view exists, widens it and ties each button to one method of the caller's callback.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;

/**
 * Asks before leaving a signature screen with unsaved work. Discard reports onOk, Cancel reports
 * onCancel; both close the dialog first.
 */
public class DialogSignatureExit extends BaseDialogView {

    public DialogSignatureExit(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_signature_exit, null);
    }

    public void showDialogView(IOnClickedCallback cb) {
        super.showDialogView();
        // Without a view, no button is wired and the callback is never called.
        if (mView == null) return;
        setWidthP80();

        TextView tv_cancel = mView.findViewById(R.id.tv_signature_exit_cancel);
        TextView tv_discard = mView.findViewById(R.id.tv_signature_exit_discard);

        // Dismissing before the callback means a callback that leaves the screen finds this dialog
        // already closed.
        tv_cancel.setOnClickListener(v -> {
            dismiss();
            // A null callback only closes the dialog.
            if (cb != null) {
                cb.onCancel();
            }
        });

        tv_discard.setOnClickListener(v -> {
            dismiss();
            if (cb != null) {
                cb.onOk();
            }
        });
    }
}
