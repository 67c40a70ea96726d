/*
 * Explains a denied permission and offers a way to this app's system settings page. The type
 * string chooses the content: PopupWhyNeedPermission.PERMISSION_STORE sets the storage title,
 * header image and texts, and any other value keeps the layout's own content and is logged as the
 * camera case. The deny button only closes the dialog, while the settings button logs a tap event
 * for the same case, closes the dialog and starts the settings screen.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogPermissionDenyTip extends BaseDialogView {

    public DialogPermissionDenyTip(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_permission_deny_tip, null);
    }

    public void showDialogView(String type) {
        super.showDialogView();
        if (mView == null) {
            return;
        }
        setWidthP(0.78f);
        TextView tvContent = (TextView) mView.findViewById(R.id.tv_content);
        TextView tvContentNav = (TextView) mView.findViewById(R.id.tv_content_nav);
        ImageView imgHeader = (ImageView) mView.findViewById(R.id.img_header);
        TextView tvTitle = (TextView) mView.findViewById(R.id.titleTv);
        // Only the storage case overrides the text; for any other type, including null, the
        // layout's default texts and image stay as they are.
        if (PopupWhyNeedPermission.PERMISSION_STORE.equals(type)) {
            tvTitle.setText(R.string.permissions_required);
            imgHeader.setImageResource(R.mipmap.permission_head_store_tip);
            tvContent.setText(R.string.permission_des_storage_1);
            tvContentNav.setText(R.string.permission_des_storage_2);
            FirebaseUtils.logEvent("POPUP_PERMISSION2_STORAGE_DISPLAY");
        } else {
            FirebaseUtils.logEvent("POPUP_PERMISSION2_CAMERA_DISPLAY");
        }

        ((TextView) mView.findViewById(R.id.tv_deny)).setOnClickListener((view) -> {
            dismiss();
        });
        ((TextView) mView.findViewById(R.id.tv_setting)).setOnClickListener((view) -> {
            if (PopupWhyNeedPermission.PERMISSION_STORE.equals(type)) {
                FirebaseUtils.logEvent("POPUP_PERMISSION2_STORAGE_FIX_TAP");
            } else {
                FirebaseUtils.logEvent("POPUP_PERMISSION2_CAMERA_FIX_TAP");
            }
            dismiss();
            // open this app's system settings page so the user can grant the permission
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // NEW_TASK is required when mCtx is not an Activity context; without it,
                // startActivity from such a context throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", mCtx.getPackageName(), null));
                // Any failure to start the settings screen is swallowed. The dialog has already
                // closed, so the user is simply left on the current screen.
                mCtx.startActivity(intent);
            } catch (Exception e) {
            }
        });
    }


}
