/*
 * Offers retake or delete for a page and picks analytics event names from the static mszFrom.
 * "pageList" selects the EDITBATCH names, and any other value, including the default empty string,
 * selects the CROPBATCH names. Retake and delete dismiss the dialog and call the matching
 * IOnPageOperCallback method, while close only dismisses.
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

public class DialogDeletePage extends BaseDialogView {
    /**
     * The field is static and shared by every instance, so it must be set before showDialogView,
     * and it keeps its value for later dialogs until reassigned.
     */
    public static String mszFrom = "";

    public DialogDeletePage(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_delete_page, null);
    }

    public void showDialogView(IOnPageOperCallback cb) {
        super.showDialogView();

        if("pageList".equals(mszFrom)) {
            FirebaseUtils.logEvent("EDITBATCH_POPUP_DELETECONFIRM_DISPLAY");
        }
        else {
            FirebaseUtils.logEvent("CROPBATCH_POPUP_DELETECONFIRM_DISPLAY");
        }

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        ImageView img_close = mView.findViewById(R.id.img_close);
        TextView tv_retake = mView.findViewById(R.id.tv_retake);
        TextView tv_delete = mView.findViewById(R.id.tv_delete);

        img_close.setOnClickListener(v -> {
            dismiss();
        });

        tv_retake.setOnClickListener(v -> {
            if("pageList".equals(mszFrom)) {
                FirebaseUtils.logEvent("EDITBATCH_POPUP_DELETECONFIRM_RETAKE_TAP");
            }
            else {
                FirebaseUtils.logEvent("CROPBATCH_POPUP_DELETECONFIRM_RETAKE_TAP");
            }
            // With a null callback the dialog stays open after the event is logged, and the same
            // holds for delete.
            if(cb != null) {
                dismiss();
                cb.onRetake();
            }
        });

        tv_delete.setOnClickListener(v -> {
            if("pageList".equals(mszFrom)) {
                FirebaseUtils.logEvent("EDITBATCH_POPUP_DELETECONFIRM_DELETE_TAP");
            }
            else {
                FirebaseUtils.logEvent("CROPBATCH_POPUP_DELETECONFIRM_DELETE_TAP");
            }
            if(cb != null) {
                dismiss();
                cb.onDelete();
            }
        });

    }

    /**
     * DialogDeleteTag also takes this interface but calls only onDelete.
     */
    public interface IOnPageOperCallback {
        void onRetake();
        void onDelete();
    }
}
