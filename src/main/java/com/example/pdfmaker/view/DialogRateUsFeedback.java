/*
 * Collects user feedback as reason chips plus free text, then sends it in the background. Chips
 * are TextViews nested one level inside rows of ll_item_container. Each tag stores "index-status",
 * with status 0 for off and 1 for on. Toggling a chip or typing re-runs setSubmitEnable, which
 * enables submit when any chip is on or the text is not empty. Submitting dismisses, passes the
 * text and the comma-joined on-chip indices to DataViewModel on a new thread, and shows a
 * thank-you toast.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.viewmodel.DataViewModel;

public class DialogRateUsFeedback extends BaseDialogView {

    LinearLayout ll_item_container;
    EditText et_content;
    TextView tv_submit;

    public DialogRateUsFeedback(Context ctx) {
        super(ctx);
    }

    /**
     * Logs the display event, shows the base dialog and sets the width to 90% before reading views
     * from mView.
     */
    public void showDialogView(int source) {

      FirebaseUtils.logEvent( "POPUP_RATEFEEDBACK_DISPLAY");
        super.showDialogView();
        setWidthP90();

        ImageView ivFace = mView.findViewById(R.id.img_face_0);
        ll_item_container = mView.findViewById(R.id.ll_item_container);
        et_content = mView.findViewById(R.id.et_content);
        tv_submit = mView.findViewById(R.id.tv_submit);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        ImageView imgClose = mView.findViewById(R.id.img_close);
        TextView subtitle = mView.findViewById(R.id.tv_subtitle);

        imgClose.setOnClickListener(view -> {
            FirebaseUtils.logEvent( "POPUP_RATEFEEDBACK_CANCEL_TAP");
            dismiss();
        });

        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setSubmitEnable();
            }
        });

        // nIdx runs across all rows, so each chip gets a distinct index in reading order; with two
        // rows of three, the tags are "0-0" to "5-0". Each child of ll_item_container is cast to
        // LinearLayout.
        int nIdx = 0;
        for(int i=0;i<ll_item_container.getChildCount();i++){
            LinearLayout ll = (LinearLayout) ll_item_container.getChildAt(i);

            for(int j=0;j< ll.getChildCount();j++){
                View view = ll.getChildAt(j);

                view.setTag(nIdx+"-0");
                view.setOnClickListener(txtItemClicked());

                nIdx++;
            }
        }

        tv_submit.setOnClickListener(view -> {
            FirebaseUtils.logEvent( "POPUP_RATEFEEDBACK_SUBMIT_TAP");

            submit(et_content.getText().toString());
        });

        tv_cancel.setOnClickListener(view -> {
            FirebaseUtils.logEvent("POPUP_RATEFEEDBACK_CANCEL_TAP");

            dismiss();
        });

        // Source 1 swaps in the large feedback image, and source 3 also shows the subtitle. Other
        // sources keep the layout's defaults.
        if(source == DialogRateUs.SOURCE_FROM_PAGELIST_1){
            ivFace.setImageResource(R.mipmap.ic_feedback_large);
        }else if(source == DialogRateUs.SOURCE_FROM_EDIT_SHARE_3){
            ivFace.setImageResource(R.mipmap.ic_feedback_large);
            subtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog closes and the send starts on another thread, and the toast is shown right away
     * without waiting for the result.
     */
    private void submit(String szContent){
        dismiss();
        thread_feedback(szContent, getSelectedTag());
        Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.thanks_for_your_feedback));
    }

    /**
     * The index part of a tag has no dash, so "-1" and "-0" match only the status suffix. For
     * example, "4-0" becomes "4-1" and takes the checked look, and a second tap turns it back to
     * "4-0".
     */
    private View.OnClickListener txtItemClicked(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                String szTag = Utility.getSafeString(tv.getTag()); // typeId-status
                String szTagNew = "";

                if(szTag.contains("-1")){
                    szTagNew = szTag.replace("-1", "-0");
                    tv.setBackgroundResource(R.drawable.shape_rate_us_feedback_normal);
                    tv.setTextColor(Color.parseColor("#1F2933"));
                }else{
                    szTagNew = szTag.replace("-0", "-1");
                    tv.setBackgroundResource(R.drawable.shape_rate_us_feedback_check);
                    tv.setTextColor(Color.parseColor("#ffffff"));
                }

                tv.setTag(szTagNew);

                setSubmitEnable();
            }
        };
    }

    /**
     * Joins the indices of the chips that are on, each followed by a comma, and then cuts the last
     * comma. For example, chips 0 and 3 give "0,3", and no chips on gives "".
     */
    private String getSelectedTag(){
        String szTmp = "";

        for(int i=0;i<ll_item_container.getChildCount();i++){
            LinearLayout ll = (LinearLayout) ll_item_container.getChildAt(i);

            for(int j=0;j< ll.getChildCount();j++){
                TextView view = (TextView) ll.getChildAt(j);
                String szIdx = Utility.getSafeString(view.getTag());
                if(szIdx.contains("-1")){
                    // select
                    String typeId = szIdx.split("[-]")[0];
                    szTmp += Utility.getSafeInt32(typeId)+",";
                }
            }
        }

        if(!Utility.isNullOrEmpty(szTmp)){
            szTmp = szTmp.substring(0, szTmp.length()-1);
        }

        return szTmp;
    }

    /**
     * Submit turns on if either the chip list or the text is non-empty, and the background changes
     * along with the enabled state.
     */
    private void setSubmitEnable(){
        String szType = getSelectedTag();
        String szContent = et_content.getText().toString();
        if(!Utility.isNullOrEmpty(szType) || !Utility.isNullOrEmpty(szContent)){
            tv_submit.setBackgroundResource(R.drawable.selector_blue);
            tv_submit.setEnabled(true);
        }else{
            tv_submit.setBackgroundResource(R.drawable.shape_button_background_disable);
            tv_submit.setEnabled(false);
        }
    }

    /**
     * Calls DataViewModel.feedback on a new thread with the text, the chip list, 2 and an empty
     * string; its return is not used here.
     */
    private void thread_feedback(final String szContent, final String szRemark) {
        new Thread( new Runnable() {
            @Override
            public void run() {
                DataViewModel.sharedInstance().feedback(szContent, szRemark, 2, "");
            }
        }).start();
    }

    /**
     * Inflates dialog_rate_us_feedback with no parent for showDialogView to read from mView.
     */
    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us_feedback, null);
    }
}
