package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.SignatureActivity;

/**
 * Bottom popup of the signature preview's "add" button. Drawing a new signature opens
 * SignatureActivity for a result (request code 256); the saved signatures stay in the screen's own
 * strip, where a tap places one.
 */
public class PopupSignature extends BasePopupView {

    public PopupSignature(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_signature, null);
    }

    @Override
    public void showDialogView(View parent) {
        super.showDialogView(parent);
        if (mView == null) return;

        LinearLayout ll_draw_signature = mView.findViewById(R.id.ll_draw_signature);
        ll_draw_signature.setOnClickListener(v -> {
            dismiss();
            // mCtx must be the Activity that handles request code 256 and reads KEY_IMAGE_PATH.
            SignatureActivity.navThis(mCtx);
        });

        LinearLayout ll_cancel = mView.findViewById(R.id.ll_signature_cancel);
        ll_cancel.setOnClickListener(v -> dismiss());
    }
}
