/*
 * A "too many pictures" notice. It inflates its layout and sets the width through setWidthP80. It
 * then wires a close button that only dismisses, and a "got it" button that dismisses and then
 * calls callback.onOk with an empty string.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;

/**
 * too many pictures 提示窗
 */
public class DialogTooManyPictures extends BaseDialogView {

    public DialogTooManyPictures(Context context) {
        super(context);
    }

    @Override
     public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_too_many_pictures, null);
    }

    public void showDialogView(final IOnClickedWithParamCallback callback) {
        super.showDialogView();

        // Leaves without wiring listeners when the base class produced no view.
        if (mView == null) return;

        setWidthP80();

        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        TextView tv_got_it = mView.findViewById(R.id.tv_got_it);
        tv_got_it.setOnClickListener(v -> {
            dismiss();
            // callback must be non-null; it runs only for "got it", not for close.
            callback.onOk("");
        });
    }
}
