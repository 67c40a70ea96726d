/*
 * Shows a small drop-down for choosing how the file manager list is sorted, by date, name or size.
 * A tap stores the choice with SpUtils, tells the caller's callback and closes the popup shortly
 * after. On opening, the stored choice is marked with a check icon.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class PopupFileManagerMenu extends BasePopupView {

    LinearLayout ll_date;
    LinearLayout ll_name;
    LinearLayout ll_size;

    BaseDialogView.IOnClickedWithParamCallback mOnClickedWithParamCallback;

    public PopupFileManagerMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_file_manager_menu, null);
    }

    public void showDialogView(View parentView, BaseDialogView.IOnClickedWithParamCallback onClickedWithObjectParamCallback) {

        // Places the drop-down 106 dp left of and 10 dp above the default position under
        // parentView.
        setShowAsDropdown(parentView, -Utility.dip2px(mCtx, 106), -Utility.dip2px(mCtx, 10));
        setAnimiation(R.style.animationFade);
        super.showDialogView(parentView, "#00000000", false);
        if (mView == null) {
            return;
        }

        FirebaseUtils.logEvent("PDFCHOOSE_SORTMENU_DISPLAY");
        mOnClickedWithParamCallback = onClickedWithObjectParamCallback;

        ll_date = mView.findViewById(R.id.ll_date);
        ll_name = mView.findViewById(R.id.ll_name);
        ll_size = mView.findViewById(R.id.ll_size);

        ll_date.setOnClickListener(onItemClick());
        ll_name.setOnClickListener(onItemClick());
        ll_size.setOnClickListener(onItemClick());

        // Marks the stored sort without logging, so only real taps produce analytics events.
        setSelectItem(SpUtils.getFileManagerSortType(), false);
    }

    private View.OnClickListener onItemClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's tag holds its sort key string, which must equal one of the three
                // strings compared in setSelectItem.
                String item = Utility.getSafeString(v.getTag());
                setSelectItem(item, true);

                // The choice is saved before the callback runs, and the callback receives an empty
                // string, so the receiver has to read the new sort from SpUtils.
                SpUtils.setFileManagerSortType(item);

                if (mOnClickedWithParamCallback != null) {
                    mOnClickedWithParamCallback.onOk("");
                }

                // Dismissal is posted 50 ms later on this thread's looper instead of happening
                // inside the click.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, 50);
            }
        };
    }

    /**
     * Maps a sort key to exactly one checked row; an unknown or empty key matches no branch and
     * leaves all icons as they were.
     */
    private void setSelectItem(String item, boolean isLog) {
        if ("sort by date desc".equals(item)) {
            if (isLog) {
                FirebaseUtils.logEvent("PDFCHOOSE_SORTMENU_DATE_TAP");
            }
            setChecked(ll_date);
            setUnChecked(ll_name);
            setUnChecked(ll_size);
        } else if ("sort by name desc".equals(item)) {
            if (isLog) {
                FirebaseUtils.logEvent("PDFCHOOSE_SORTMENU_NAME_TAP");
            }
            setUnChecked(ll_date);
            setChecked(ll_name);
            setUnChecked(ll_size);
        } else if ("sort by size".equals(item)) {
            if (isLog) {
                FirebaseUtils.logEvent("PDFCHOOSE_SORTMENU_SIZE_TAP");
            }
            setUnChecked(ll_date);
            setUnChecked(ll_name);
            setChecked(ll_size);
        }
    }

    /**
     * Both icon helpers assume the row's second child is an ImageView; another layout would make
     * the cast or the call fail.
     */
    private void setChecked(LinearLayout linearLayout) {
        ImageView imageView = (ImageView) linearLayout.getChildAt(1);
        imageView.setImageResource(R.mipmap.ic_sort_checked);
    }

    private void setUnChecked(LinearLayout linearLayout) {
        ImageView imageView = (ImageView) linearLayout.getChildAt(1);
        imageView.setImageResource(R.mipmap.ic_circle_uncheck);
    }
}
