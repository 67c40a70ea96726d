/*
 * Explains why a storage or camera permission is needed before it is requested, logging display,
 * allow and cancel events per permission type. Any string other than PERMISSION_STORE is treated
 * as camera, and only the store case changes the subtitle. The Allow button sets mIsAllow before
 * dismissing, so the dismiss listener can tell an allow from other ways of closing and log a
 * cancel only for those.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class PopupWhyNeedPermission extends BasePopupView {

    public static String PERMISSION_STORE = "store";
    public static String PERMISSION_CAMERA = "camera";

    boolean mIsAllow = false;

    public PopupWhyNeedPermission(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_why_need_permission, null);
    }

    public void showDialogView(View rootView, final String szPermission, final BaseDialogView.IOnClickedWithParamCallback callback) {
        super.showDialogView(rootView, "#00000000", false);

        if (mView == null) {
            return;
        }

        TextView tv_subtitle = (TextView) mView.findViewById(R.id.tv_subtitle);
        if (PERMISSION_STORE.equals(szPermission)) {
            tv_subtitle.setText(R.string.why_need_access_store);
            FirebaseUtils.logEvent("POPUP_PERMISSION_STORAGE_DISPLAY");
        }else{
            FirebaseUtils.logEvent("POPUP_PERMISSION_CAMERA_DISPLAY");
        }

        TextView tv_allow = mView.findViewById(R.id.tv_allow);
        // mIsAllow is set first so the dismiss listener, whenever it runs, sees the allow and
        // skips the cancel event; the caller gets "request" only after dismiss.
        tv_allow.setOnClickListener(view -> {
            mIsAllow = true;
            dismiss();

            if (PERMISSION_STORE.equals(szPermission)) {
                FirebaseUtils.logEvent("POPUP_PERMISSION_STORAGE_ALLOW_TAP");
            }else{
                FirebaseUtils.logEvent("POPUP_PERMISSION_CAMERA_ALLOW_TAP");
            }

            callback.onOk("request");
        });

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(view -> dismiss());

        // Replaces any dismiss listener on the popup window and restores full background opacity;
        // mCtx must be an Activity or the cast throws.
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1.0f);

                if(!mIsAllow){
                    if (PERMISSION_STORE.equals(szPermission)) {
                        FirebaseUtils.logEvent("POPUP_PERMISSION_STORAGE_CANCEL_TAP");
                    }else{
                        FirebaseUtils.logEvent("POPUP_PERMISSION_CAMERA_CANCEL_TAP");
                    }
                }
            }
        });
    }
}
