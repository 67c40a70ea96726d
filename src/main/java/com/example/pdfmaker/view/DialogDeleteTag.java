/*
 * Confirms deleting a tag in a panel 70% of the screen wide. It reuses DialogDeletePage's callback
 * interface, and delete dismisses the dialog and calls cb.onDelete.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogDeleteTag extends BaseDialogView {
    public DialogDeleteTag(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_delete_tag, null);
    }

    public void showDialogView(DialogDeletePage.IOnPageOperCallback cb) {
        super.showDialogView();

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_delete = mView.findViewById(R.id.tv_delete);

        // Cancel dismisses without calling back, and only when cb is non-null, so with a null cb
        // neither button does anything.
        tv_cancel.setOnClickListener(v -> {
            if(cb != null) {
                dismiss();
            }
        });

        tv_delete.setOnClickListener(v -> {
            if(cb != null) {
                dismiss();
                cb.onDelete();
            }
        });
    }
}
