/*
 * Popup that offers move or copy for a list of PDF records. Each row dismisses the popup and opens
 * the move/copy screen with a mode number, 2 for move or 1 for copy, together with the same list.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MoveCopyActivity;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;

public class PopupMoveCopyMenu extends BasePopupView {
    public PopupMoveCopyMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View root = LayoutInflater.from(mCtx).inflate(R.layout.popup_move_copy_menu, null);
        return root;
    }

    public void showDialogView(View lnkView, ArrayList<PdfFile> arrayPdfs, final BaseDialogView.IOnClickedWithParamCallback eventCallback) {
        // Passes a semi-transparent black backdrop (alpha 0x33) and false to the base show.
        super.showDialogView(lnkView, "#33000000", false);

        // Without a view there are no rows to wire, so nothing can be tapped.
        if (this.mView == null) {
            return;
        }

        // 2 = move
        LinearLayout ll_move = mView.findViewById(R.id.ll_move);
        ll_move.setOnClickListener(p -> {
            dismiss();
            MoveCopyActivity.navThis(mCtx, 2, arrayPdfs);
        });

        // 1 = copy
        LinearLayout ll_copy = mView.findViewById(R.id.ll_copy);
        ll_copy.setOnClickListener(p -> {
            dismiss();
            MoveCopyActivity.navThis(mCtx, 1, arrayPdfs);
        });

    }
}
