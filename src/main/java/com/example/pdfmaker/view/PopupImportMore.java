/*
 * Shows a drop-down with select all, unselect and sort rows. Each tap closes the popup and reports
 * a command string ("selectAll", "unSelectAll" or "sort") through the caller's callback, which
 * decides what to do with it.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

public class PopupImportMore extends BasePopupView {

    public PopupImportMore(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_import_more, null);
    }

    public void showDialogView(View parentView, BaseDialogView.IOnClickedWithParamCallback onClickedWithParamCallback) {

        // No horizontal shift, and 32 dp up from the default drop-down position under parentView.
        setShowAsDropdown(parentView, 0, -Utility.dip2px(mCtx, 32));
        setAnimiation(R.style.animationFade);
        super.showDialogView(parentView, "#00000000", false);
        if (mView == null) {
            return;
        }

        // Select all
        LinearLayout ll_select_all = mView.findViewById(R.id.ll_select_all);
        ll_select_all.setOnClickListener((View v) -> {
            dismiss();

            // The callback is used without a null check, so callers must pass one; the popup is
            // dismissed before the callback runs.
            onClickedWithParamCallback.onOk("selectAll");
        });

        // Unselect
        LinearLayout ll_unselect = mView.findViewById(R.id.ll_unselect);
        ll_unselect.setOnClickListener((View v) -> {
            dismiss();

            onClickedWithParamCallback.onOk("unSelectAll");
        });

        // sort
        LinearLayout ll_sort = mView.findViewById(R.id.ll_sort);
        ll_sort.setOnClickListener((View v) -> {
            dismiss();

            onClickedWithParamCallback.onOk("sort");
        });
    }
}
