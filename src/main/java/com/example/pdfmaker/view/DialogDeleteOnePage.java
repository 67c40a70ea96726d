/*
 * Asks the user to confirm deleting one page and logs the display, cancel and delete events.
 * Delete dismisses the dialog and calls cb.onOk, while cancel and close only dismiss, with no
 * callback.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogDeleteOnePage extends BaseDialogView {
    public DialogDeleteOnePage(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_delete_one_page, null);
    }

    public void showDialogView(String szTitle, IOnClickedCallback cb) {
        super.showDialogView();
        FirebaseUtils.logEvent("PAGELISTEDIT_POPUP_DELETECONFIRM_DISPLAY");
        TextView tv_title = mView.findViewById(R.id.tv_title);
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        ImageView img_close = mView.findViewById(R.id.img_close);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_delete = mView.findViewById(R.id.tv_delete);

        // A null or empty szTitle keeps the title text from the layout.
        if(!Utility.isNullOrEmpty(szTitle)) {
            tv_title.setText(szTitle);
        }

        img_close.setOnClickListener(v -> dismiss());

        tv_cancel.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEvent("PAGELISTEDIT_POPUP_DELETECONFIRM_CANCEL_TAP");
        });

        tv_delete.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELISTEDIT_POPUP_DELETECONFIRM_DELETE_TAP");
            // With a null callback the delete event is still logged, but the dialog stays open.
            if(cb != null) {
                dismiss();
                cb.onOk();
            }
        });
    }
}
