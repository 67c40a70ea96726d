/*
 * Dialog that creates a tag from a typed name. OK rejects an empty or existing name; otherwise it
 * closes the dialog, saves through DBService and passes the saved model to the callback.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;

public class DialogAddTag extends BaseDialogView {

    public DialogAddTag(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_add_tag, null);
    }

    public void showDialogView(BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        super.showDialogView();
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // Container width is 70% of the screen, e.g. 1080 px gives 756.
        ll_container.getLayoutParams().width = (int)(mCtx.getResources().getDisplayMetrics().widthPixels * .7f);
        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_ok = mView.findViewById(R.id.tv_confirm);
        EditText et_folder_name = mView.findViewById(R.id.et_folder_name);
        ImageView img_clear = mView.findViewById(R.id.img_clear);

        img_clear.setOnClickListener(v -> et_folder_name.setText(""));

        tv_cancel.setOnClickListener(v -> dismiss());
        tv_ok.setOnClickListener(v -> {
            String tagName = et_folder_name.getText().toString();

            // An empty name returns silently, with no message, and the dialog stays open.
            if (Utility.isNullOrEmpty(tagName)) {
                return;
            }

            // Checked before saving, so a duplicate name shows an error toast and nothing is
            // written.
            boolean exist = DBService.getInstance().queryTagNameExist(0, tagName);
            if (exist) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.tag_name_exist));
                return;
            }
            // The dialog closes before the save and the callback run; the callback gets whatever
            // object saveOrUpdateTagModel returns.
            dismiss();
            Object model = DBService.getInstance().saveOrUpdateTagModel(-1, et_folder_name.getText().toString());
            callback.onOk(model);
        });
    }
}
