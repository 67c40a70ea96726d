/*
 * A privacy-notice popup with a "never remind" checkbox. showDialogView loads the checked and
 * unchecked images first, then shows the dialog and wires its views, with a Firebase event logged
 * for display and for each tap. The checkbox state is kept only as which of the two Drawable
 * instances the ImageView holds. The "got it" button reads that state to decide whether to call
 * SpUtils.setSignaturePrompt before dismissing.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;

public class DialogSignaturePrompt extends BaseDialogView {

    public DialogSignaturePrompt(Context context) {
        super(context);
    }

    @Override
     public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_signature_propmpt, null);
    }

    /**
     * Both are loaded fresh on each showDialogView call, and the checkbox state is compared
     * against these exact instances by reference.
     */
    Drawable drawableOn;
    Drawable drawableOff;

    @Override
    public void showDialogView() {
        FirebaseUtils.logEvent("POPUP_PRIVACY_DISPLAY");

        drawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_checked);
        drawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_un_checked);

        super.showDialogView();

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // Sizes the content to 60% of the screen width, e.g. 648px on a 1080px-wide display.
        ll_container.getLayoutParams().width = (int)(0.6f * mCtx.getResources().getDisplayMetrics().widthPixels);

        ImageView img_check = mView.findViewById(R.id.img_check);
        img_check.setImageDrawable(drawableOff);
        img_check.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_PRIVACY_NEVERREMIND_TAP");
            Drawable drawable = img_check.getDrawable();
            // ImageView.getDrawable returns the instance last set, so reference equality tells
            // which state is shown.
            if (drawable == drawableOff) {
                img_check.setImageDrawable(drawableOn);
            } else {
                img_check.setImageDrawable(drawableOff);
            }
        });

        TextView tv_got_it = mView.findViewById(R.id.tv_got_it);
        tv_got_it.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_PRIVACY_OK_TAP");

            // The preference is saved only when the box is checked at the moment of tapping; the
            // close button never saves it.
            if (img_check.getDrawable() == drawableOn) {
                SpUtils.setSignaturePrompt();
            }
            dismiss();
        });

        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_PRIVACY_EXIT_TAP");
            dismiss();
        });
    }
}
