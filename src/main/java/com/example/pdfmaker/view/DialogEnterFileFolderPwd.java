/*
 * Asks for the file-folder password and compares the entry with the value from
 * SpUtils.getUseFileFolderPwd. On a match it logs success, hides the keyboard, dismisses and calls
 * the callback. On a mismatch it logs a failure and shows an error toast, and the dialog stays
 * open. An eye icon switches the field between masked and plain text, tracked by bIsShowPwd. Focus
 * and the keyboard arrive one second after showing.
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
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogEnterFileFolderPwd extends BaseDialogView {
    public DialogEnterFileFolderPwd(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_enter_file_folder_pwd,null);
    }

    /**
     * Starts false to match a masked field and is flipped after every toggle; it is only set here
     * and in the toggle handler.
     */
    boolean bIsShowPwd = false;
    public void showDialogView(IOnClickedWithParamCallback callback) {
        super.showDialogView();
        if (mView == null)
            return;
        FirebaseUtils.logEvent("FILEPASSWORD_ENTER_POPUP");
        TextView popTitleView = mView.findViewById(R.id.popTitleView);

        EditText passwordEditText = mView.findViewById(R.id.passwordEditText);
        ImageView passwordVisibleView = mView.findViewById(R.id.passwordVisibleView);
        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bIsShowPwd){
                    //隐藏密码
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                }else{
                    //显示密码
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                // 设置光标位置
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
                bIsShowPwd = !bIsShowPwd;
            }
        });
        TextView cancelView = mView.findViewById(R.id.cancelView);
        cancelView.setOnClickListener(v->{
            Utility.hiddenInput(mCtx,passwordEditText);
            dismiss();
        });

        TextView confirmView = mView.findViewById(R.id.confirmView);
        confirmView.setOnClickListener(v->{
            String pwd = SpUtils.getUseFileFolderPwd();
            // Accepted only on an exact match, whitespace included; for example, a stored 1234
            // rejects " 1234".
            if(pwd.equals(passwordEditText.getText().toString())){
                FirebaseUtils.logEvent("FILEPASSWORD_ENTER_SUCCESS");
                Utility.hiddenInput(mCtx,passwordEditText);
                dismiss();
                // A null callback is allowed; when one is given it receives an empty string, not
                // the typed password.
                if(callback != null){
                    callback.onOk("");
                }
            }else{
                FirebaseUtils.logEvent("FILEPASSWORD_ENTER_FAIL");
                Utility.toastMakeError(mCtx,mCtx.getResources().getString(R.string.tip18));
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordEditText.requestFocus();
                Utility.showInput(mCtx,passwordEditText);
            }
        },1000);

    }

}
