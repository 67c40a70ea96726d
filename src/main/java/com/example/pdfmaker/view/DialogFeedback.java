/*
 * Collects free-text feedback and sends it to DataViewModel on a background thread. A TextWatcher
 * keeps the submit button enabled only while the field holds text. Submitting logs an event,
 * closes the dialog and hides the keyboard. If the field holds text, it then starts the send and
 * shows a thank-you toast. The field takes focus with the keyboard 600 ms after showing.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.viewmodel.DataViewModel;

public class DialogFeedback extends BaseDialogView {
    public DialogFeedback(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_feedback,null);
    }

    /**
     * Starts a new thread for each submission so the feedback call runs off the UI thread; the
     * other three arguments are fixed: an empty string, 1 and an empty string.
     */
    private void thread_feedback(String szContent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataViewModel.sharedInstance().feedback(szContent,"",1,"");
            }
        }).start();
    }

    @Override
    public void showDialogView() {
        FirebaseUtils.logEvent("POPUP_FEEDBACK_DISPLAY");
        super.showDialogView();
        setWidthP90();

        EditText et_content = mView.findViewById(R.id.et_content);
        TextView btn_submit = mView.findViewById(R.id.btn_submit);
        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            Utility.hiddenInput(mCtx,et_content);
            dismiss();
        });

        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only this callback acts; the button state is not set up front, so it comes from the
            // layout until the first edit.
            @Override
            public void afterTextChanged(Editable s) {
                if(Utility.isNullOrEmpty(et_content.getText().toString())){
                    btn_submit.setBackgroundResource(R.drawable.shape_button_background_disable);
                    btn_submit.setEnabled(false);
                }else{
                    btn_submit.setBackgroundResource(R.drawable.shape_button_background);
                    btn_submit.setEnabled(true);
                }
            }
        });

        btn_submit.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_FEEDBACK_SEND_TAP");
            dismiss();
            Utility.hiddenInput(mCtx,et_content);
            // The text is checked again at submit time, so an empty field sends nothing and shows
            // no toast.
            if(!Utility.isNullOrEmpty(et_content.getText().toString())){
                thread_feedback(et_content.getText().toString());
                Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.thanks_for_your_feedback));
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_content.requestFocus();
                Utility.showInput(mCtx,et_content);
            }
        },600);

    }
}
