package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;

/**
 * Shown when the file already has a password. Reset leads on to the two-step password entry
 * (DialogResetPassword), and the callback receives the new, confirmed password from there. Cancel
 * reports nothing.
 */
public class DialogResetPasswordTips extends BaseDialogView {

    public DialogResetPasswordTips(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_reset_password_tips, null);
    }

    public void showDialogView(BaseDialogView.IOnClickedWithParamCallback callback) {
        super.showDialogView();
        if (mView == null) return;
        setWidthP80();

        TextView tv_cancel = mView.findViewById(R.id.tv_reset_pwd_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_reset_pwd_confirm);

        tv_cancel.setOnClickListener(v -> dismiss());

        tv_confirm.setOnClickListener(v -> {
            dismiss();
            new DialogResetPassword(mCtx).showDialogView(callback);
        });
    }
}
