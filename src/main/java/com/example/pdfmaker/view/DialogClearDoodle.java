/*
 * Confirms clearing a doodle. The close icon only dismisses, while cancel and clear dismiss the
 * dialog and then call cb.onCancel or cb.onOk.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogClearDoodle extends BaseDialogView {
    public DialogClearDoodle(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_clear_doodle, null);
    }

    public void showDialogView(IOnClickedCallback cb) {
        super.showDialogView();
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // Sets the width in place on the existing LayoutParams. For example, a 1080 px wide screen
        // gives 756 px, and the cast truncates any fraction.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        ImageView img_close = mView.findViewById(R.id.img_close);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_clear = mView.findViewById(R.id.tv_clear);

        img_close.setOnClickListener(v -> {
            dismiss();
        });

        tv_cancel.setOnClickListener(v -> {
            // With a null callback, cancel and clear do nothing at all, not even dismiss, so only
            // the close icon can close the dialog.
            if(cb != null) {
                dismiss();
                cb.onCancel();
            }
        });

        tv_clear.setOnClickListener(v -> {
            if(cb != null) {
                dismiss();
                cb.onOk();
            }
        });
    }
}
