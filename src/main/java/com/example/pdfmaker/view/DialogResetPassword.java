/*
 * Asks for a new password twice and hands it to a callback only when both entries match.
 * nConfirmTimes holds the stage: at 0, confirm stores the entry in szPassword, clears the field
 * and shows confirmation text; at 1, confirm compares the new entry with szPassword. On a match
 * the dialog dismisses and calls iCallback.onOk with the password. The eye icon toggles plain or
 * masked text, and the field gets focus and the keyboard 300 ms after showing.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogResetPassword extends BaseDialogView {

    public DialogResetPassword(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_reset_password, null);
    }

    /**
     * Whether the password shows as plain text; it starts false, so the first eye tap reveals it.
     */
    boolean bIsShowPwd = false;
    /**
     * 0 while the first entry is typed and 1 after it is accepted. The cancel handler also uses it
     * to choose between the two cancel events.
     */
    int nConfirmTimes = 0;
    /**
     * The first entry, kept for comparison with the second.
     */
    String szPassword = "";

    public void showDialogView(final BaseDialogView.IOnClickedWithParamCallback iCallback) {
        super.showDialogView();
        FirebaseUtils.logEvent("POPUP_SECRET_DISPLAY");

        TextView tv_title = mView.findViewById(R.id.tv_title);
        TextView tv_subtitle = mView.findViewById(R.id.tv_subtitle);
        final EditText et_content = mView.findViewById(R.id.et_content);
        ImageView img_pwd_eye = mView.findViewById(R.id.img_pwd_eye);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);

        // The icon and transformation follow the old value of bIsShowPwd, which is flipped last.
        // When the field has text, the cursor is moved to its end after the switch.
        img_pwd_eye.setOnClickListener(view -> {
            if (bIsShowPwd) {
                img_pwd_eye.setImageResource(R.mipmap.ic_password_invisibile_eye);
                et_content.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                img_pwd_eye.setImageResource(R.mipmap.ic_password_visibile_eye);
                et_content.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            if (!Utility.isNullOrEmpty(et_content.getText().toString())) {
                et_content.setSelection(et_content.getText().length());
            }
            bIsShowPwd = !bIsShowPwd;
        });

        tv_cancel.setOnClickListener(view -> {
            if (nConfirmTimes == 0) {
                FirebaseUtils.logEvent("POPUP_SECRET_CANCEL_TAP");
            } else {
                FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_CANCEL_TAP");
            }

            dismiss();
        });

        tv_confirm.setOnClickListener(view -> {
            if (nConfirmTimes == 0) {
                FirebaseUtils.logEvent("POPUP_SECRET_CONFIRM_TAP");

                // An empty first entry shows an error and stays at stage 0, so nothing advances.
                szPassword = et_content.getText().toString();
                if (Utility.isNullOrEmpty(szPassword)) {
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.input_password));
                    return;
                }

                tv_title.setText(R.string.confirm_password);
                tv_subtitle.setText(R.string.confirm_password_tips);
                // The field is cleared so the password must be typed again. For example, "abc" is
                // kept in szPassword and the field becomes empty.
                et_content.setText("");
                nConfirmTimes++;

                FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_DISPLAY");
            } else {
                FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_CONFIRM_TAP");

                // On a mismatch, an error shows and the dialog stays at stage 1, so the user can
                // retype the confirmation without entering the first password again.
                if (!szPassword.equals(et_content.getText().toString())) {
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.password_two_not_match));
                    return;
                }


                // The dialog closes before the callback runs. The field text passed equals
                // szPassword at this point.
                dismiss();
                iCallback.onOk(et_content.getText().toString());
            }
        });

        // 300 ms after setup, focus goes to the field and Utility.showInput is asked to open the
        // keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_content.requestFocus();
                Utility.showInput(mCtx, et_content);
            }
        }, 300);
    }

}
