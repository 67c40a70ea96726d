/*
 * Collects an email address, checks that it is non-empty and matches an address pattern, then
 * saves it through SpUtils. It then passes the address, file name, image list and callback on to
 * ViewUtils.showChooseEmailType. A failed check shows a tip line for two seconds and leaves the
 * dialog open. Half a second after showing, the input field gets focus and the soft keyboard.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogEmailToSelf extends BaseDialogView {
    public DialogEmailToSelf(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_email_to_self,null);
    }

    /**
     * Bound in showDialogView and used by showTips, so it must be bound before any tip can appear.
     */
    TextView tv_tips;

    private void showTips(int id){
        tv_tips.setVisibility(View.VISIBLE);
        tv_tips.setText(mCtx.getResources().getString(id));
        // Hides the tip after 2000 ms; each call starts its own timer, so an earlier timer can
        // hide a later tip.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_tips.setVisibility(View.INVISIBLE);
            }
        },2000);
    }

    public void showDialogView(String fileName,ArrayList<ImageFile> listFiles,IOnClickedWithParamCallback callback) {
        super.showDialogView();
        if (mView == null)
            return;
        setWidthP80();

        tv_tips = mView.findViewById(R.id.tv_tips);

        ImageView img_clear = mView.findViewById(R.id.img_clear);
        EditText et_email = mView.findViewById(R.id.et_email);
        img_clear.setOnClickListener(v -> {
            et_email.setText("");
        });

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_ok = mView.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(v -> {
            dismiss();
        });
        tv_ok.setOnClickListener(v -> {
            String email = et_email.getText().toString();
            if(Utility.isNullOrEmpty(email)){
                showTips(R.string.please_input_your_email);
                return;
            }
            String emailPatterns ="^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
            Pattern pattern = Pattern.compile(emailPatterns);
            Matcher matcher = pattern.matcher(email);
            boolean isMatch = matcher.find();
            if(!isMatch){
                showTips(R.string.email_wrong);
                return;
            }
            // The dialog closes first, then the address is stored and the next step opens with the
            // same arguments.
            dismiss();
            // 保存邮箱账号
            SpUtils.setAppUserEMail(email);
            ViewUtils.showChooseEmailType(mCtx,email,fileName,listFiles,callback);
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_email.requestFocus();
                Utility.showInput(mCtx,et_email);
            }
        },500);
    }
}
