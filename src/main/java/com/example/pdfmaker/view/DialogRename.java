package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

/**
 * Asks for a new name. The field starts with the current name; an empty entry keeps the dialog
 * open with an error, anything else is handed to the callback as typed.
 */
public class DialogRename extends BaseDialogView {

    public interface IOnRenameCallback {
        void onOk(String newName);
    }

    public DialogRename(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rename, null);
    }

    public void showDialogView(String initName, IOnRenameCallback callback) {
        super.showDialogView();
        if (mView == null) return;
        setWidthP80();

        EditText et_rename = mView.findViewById(R.id.et_rename);
        TextView tv_cancel = mView.findViewById(R.id.tv_rename_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_rename_confirm);

        et_rename.setText(Utility.getSafeString(initName));
        // The cursor goes to the end so typing extends the current name.
        et_rename.setSelection(et_rename.getText().length());

        tv_cancel.setOnClickListener(v -> {
            Utility.hiddenInput(mCtx, et_rename);
            dismiss();
        });

        tv_confirm.setOnClickListener(v -> {
            String szName = et_rename.getText().toString();
            if (Utility.isNullOrEmpty(szName.trim())) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.tip7));
                return;
            }
            Utility.hiddenInput(mCtx, et_rename);
            dismiss();
            if (callback != null) {
                callback.onOk(szName);
            }
        });

        // Focus and keyboard are requested 300 ms after the dialog is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_rename.requestFocus();
                Utility.showInput(mCtx, et_rename);
            }
        }, 300);
    }
}
