/*
 * An update prompt with two modes chosen by isForce. Both modes log a display event, block closing
 * by touching outside and send the user to Google Play on update. Recommend mode shows a cancel
 * button and dismisses on update. Force mode hides cancel, keeps the dialog open after update,
 * swaps the subtitle text, and turns Back into closing both the dialog and the hosting Activity.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;

/**
 * Alert dialog that asks for update
 */

public class DialogUpdate extends BaseDialogView {

    public DialogUpdate(Context context) {
        super(context);
    }

    @Override
     public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_update, null);
    }

    public void showDialogView(boolean isForce) {
        super.showDialogView();

        if (mView == null) return;

        if (isForce) {
            FirebaseUtils.logEvent("POPUP_UPDATEFORCE_DISPLAY");
        } else {
            FirebaseUtils.logEvent("POPUP_UPDATERECOMMEND_DISPLAY");
        }

        setWidthP80();
        getDlg().setCanceledOnTouchOutside(false);

        TextView tv_update = mView.findViewById(R.id.tv_update);
        tv_update.setOnClickListener(v -> {
            // In force mode the dialog stays up, so returning from the store finds the prompt
            // still blocking.
            if (isForce) {
                FirebaseUtils.logEvent("POPUP_UPDATEFORCE_UPDATE_TAP");
            } else {
                dismiss();
                FirebaseUtils.logEvent("POPUP_UPDATERECOMMEND_UPDATE_TAP");
            }

            GlobalSetting.appLaunch = -1;
            ViewUtils.navThisGooglePlay(mCtx, isForce);
        });

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(v -> {
            dismiss();
            // The cancel event is always logged as "recommend" because the button is hidden in
            // force mode.
            FirebaseUtils.logEvent("POPUP_UPDATERECOMMEND_CANCEL_TAP");
        });

        if (isForce) {
            tv_cancel.setVisibility(View.GONE);

            TextView tv_subtitle = mView.findViewById(R.id.tv_subtitle);
            tv_subtitle.setText(R.string.force_update_new_feature);

            // onKey returns true for every key, so all key events are consumed. Only Back does
            // anything, and mCtx must be an Activity for the finish cast.
            getDlg().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dialog.dismiss();
                        ((Activity)mCtx).finish();
                    }
                    return true;
                }
            });
        }
    }
}
