/*
 * Two-button tip dialog that logs its display and each tap. The exit button closes it and calls
 * the callback with an empty string; cancel only closes it.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogCameraNoteTip extends BaseDialogView {


    public DialogCameraNoteTip(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_camera_note_tip, null);
    }

    public void showDialogView(BaseDialogView.IOnClickedWithParamCallback callback) {
        super.showDialogView();

        // Stops before any lookup if no content view was produced.
        if (mView == null) return;

        setWidthP(0.7f);
        FirebaseUtils.logEvent("POPUP_DISCARDIMAGE_DISPLAY");

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_DISCARDIMAGE_CANCEL_TAP");
            dismiss();

        });

        TextView tv_ok = mView.findViewById(R.id.tv_exit);
        // Keeps only the label's first space-separated word, e.g. "A B" becomes "A"; a label with
        // no space stays as it is.
        String text = tv_ok.getText().toString().split(" ")[0];
        tv_ok.setText(text);

        tv_ok.setOnClickListener(v -> {
            // Closes before calling back, so the callback runs after the dialog is dismissed.
            dismiss();
            FirebaseUtils.logEvent("POPUP_DISCARDIMAGE_DISCARD_TAP");

            callback.onOk("");

        });



    }
}
