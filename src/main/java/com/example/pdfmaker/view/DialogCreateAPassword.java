/*
 * Collects a new folder password by asking for it twice in the same field. The first confirm with
 * non-empty text stores it in mszFirstPwd, changes the title and clears the field. Later confirms
 * compare the field against it, and a match dismisses the dialog, saves the password with
 * SpUtils.setUseFileFolderPwd and calls cb.onOk(""). Cancel reports "cancel" through the same
 * onOk, so the caller tells the two outcomes apart by the string.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogCreateAPassword extends BaseDialogView {
    /**
     * Neither field is reset in showDialogView, so a second show on the same object starts with
     * the values left by the previous one.
     */
    boolean bIsShowPwd = false;
    String mszFirstPwd = "";

    public DialogCreateAPassword(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_create_a_password, null);
    }

    public void showDialogView(IOnClickedWithParamCallback cb) {
        super.showDialogView();
        if(mView == null) return;
        TextView popTitleView = mView.findViewById(R.id.popTitleView);
        EditText passwordEditText = mView.findViewById(R.id.passwordEditText);
        ImageView passwordVisibleView = mView.findViewById(R.id.passwordVisibleView);
        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When bIsShowPwd is true the text is currently visible, so this tap masks it.
                // HideReturnsTransformationMethod shows the characters.
                if (bIsShowPwd) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                // Puts the cursor back after the last character once the display mode has
                // switched.
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
                //change the boolean
                bIsShowPwd = !bIsShowPwd;
            }
        });

        TextView cancelView = mView.findViewById(R.id.cancelView);
        cancelView.setOnClickListener(v -> {
            dismiss();
            if(cb != null) {
                cb.onOk("cancel");
            }
        });

        TextView confirmView = mView.findViewById(R.id.confirmView);
        confirmView.setOnClickListener(v -> {
            // Empty input is rejected at both steps with the same format error, and nothing else
            // about the password is checked.
            if(Utility.isNullOrEmpty(passwordEditText.getText().toString())) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.password_format_wrong));
                return;
            }

            if(Utility.isNullOrEmpty(mszFirstPwd)) {
                popTitleView.setText(R.string.confirm_the_password);
                mszFirstPwd = passwordEditText.getText().toString();
                passwordEditText.setText("");
            }
            else {
                // On a mismatch the first entry is kept and the field is left as typed. For
                // example, "abc" then "abd" shows the mismatch toast, and a later "abc" succeeds.
                if(!mszFirstPwd.equals(passwordEditText.getText().toString())) {
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.password_two_not_match));
                }
                else {
                    dismiss();
                    SpUtils.setUseFileFolderPwd(mszFirstPwd);

                    if(cb != null) {
                        cb.onOk("");
                    }
                }
            }

        });
    }
}
