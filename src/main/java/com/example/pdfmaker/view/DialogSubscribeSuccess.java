/*
 * A confirmation dialog shown after a subscription succeeds. Showing it sets GlobalSetting.isVip
 * to true. Both buttons only dismiss, and the dismiss listener decides what follows. It opens the
 * main tab screen when the source equals VipActivity.VIP_SOURCE_INTRODUCE, then always finishes
 * the hosting Activity.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.utils.GlobalSetting;

public class DialogSubscribeSuccess extends BaseDialogView {

    public DialogSubscribeSuccess(Context context) {
        super(context);
    }

    @Override
     public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_subscribe_success, null);
    }

    public void showDialogView(String szSource) {
        super.showDialogView();

        // The dialog width is set to 77% here, while the inner container below is set to 80% of
        // the screen, e.g. 864px on a 1080px display.
        setWidthP(0.77f);
        GlobalSetting.isVip = true;

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int)(0.8f * mCtx.getResources().getDisplayMetrics().widthPixels);

        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        TextView tv_start_scanning = mView.findViewById(R.id.tv_start_scanning);
        tv_start_scanning.setOnClickListener(v -> {
            dismiss();
        });

        // Every dismissal, by button or otherwise, runs this listener. mCtx must be an Activity,
        // or the cast below throws.
        getDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();

                // Calling equals on the constant keeps a null szSource from throwing; null just
                // skips navigation.
                if (VipActivity.VIP_SOURCE_INTRODUCE.equals(szSource)) {
                    NewTabMainActivity.navThis(mCtx);
                }
                ((Activity)mCtx).finish();
            }
        });
    }
}
