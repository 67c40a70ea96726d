package com.example.pdfmaker.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.example.pdfmaker.R;
import com.example.pdfmaker.view.BasePopupView;

/**
 * Bottom popup telling the user that a feature needs VIP. "Upgrade" closes it and calls the
 * callback, which decides where to go; "close" only closes it.
 */
public class PopupVipTips extends BasePopupView {

    public interface IOnPopTipsCallback {
        void onOk();
    }

    public PopupVipTips(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_vip_tips, null);
    }

    public void showDialogView(View rootView, final IOnPopTipsCallback callback) {
        super.showDialogView(rootView, "#00000000", false);

        if (mView == null) {
            return;
        }

        mView.findViewById(R.id.tv_vip_tips_upgrade).setOnClickListener(v -> {
            dismiss();
            callback.onOk();
        });

        mView.findViewById(R.id.img_vip_tips_close).setOnClickListener(v -> dismiss());
    }
}
