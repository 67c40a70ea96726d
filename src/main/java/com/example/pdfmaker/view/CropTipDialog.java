/*
 * Confirmation dialog with a checkbox row. Confirming calls SpUtils.cropTipDontShowNextTime() when
 * the box is ticked, then calls the listener's onClear and closes. Cancelling only closes and does
 * not call the listener.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.SpUtils;

public class CropTipDialog extends BaseDialogView {

    /**
     * Checkbox state is kept on this object, not in the view. Each tap on the row flips it, and it
     * is read only when confirm is tapped.
     */
    private boolean selected = false;

    public CropTipDialog(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_crop_tip, null);
    }

    public void showDialogView(CropTipDialogListener listener) {
        // Must run first, because it inflates mView, which every findViewById below reads.
        super.showDialogView();
        // Width is 78% of the screen, e.g. 1080 px gives 842.
        setWidthP(0.78f);

        LinearLayout checkLin = mView.findViewById(R.id.checkLin);
        ImageView checkImg = mView.findViewById(R.id.checkImg);
        TextView cancelTv = mView.findViewById(R.id.tv_cancel);
        TextView confirmTv = mView.findViewById(R.id.tv_confirm);

        checkLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selected) {
                    selected = true;
                    checkImg.setImageResource(R.mipmap.ic_checked);
                } else {
                    selected = false;
                    checkImg.setImageResource(R.mipmap.ic_un_checked);
                }
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected) {
                    SpUtils.cropTipDontShowNextTime();
                }

                // A null listener is allowed; a ticked choice is still saved.
                if (listener != null) {
                    listener.onClear();
                }
                dismiss();
            }
        });
    }


    public interface CropTipDialogListener {
        void onClear();
    }
}
