/*
 * Base for the app's modal dialogs. A subclass supplies its content through getView, and
 * showDialogView wraps that content in a fresh Dialog on each call, dismissing any previous one
 * first. Subclasses call super.showDialogView() and then read mView to bind their widgets;
 * setWidthP needs the same order because it searches mView.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.example.pdfmaker.R;

public abstract class BaseDialogView {
    protected Context mCtx;
    protected View mView;
    protected Dialog mDlg;

    public interface IOnClickedCallback {
        void onOk();
        void onCancel();
    }

    public BaseDialogView(Context context) {
        mCtx = context;
    }

    public void dismiss() {
        try {
            // Exceptions thrown while dismissing are swallowed, so calling this after the window
            // is gone has no effect.
            if ((mDlg != null) && mDlg.isShowing()) mDlg.dismiss();
        } catch (Exception e) {
        }
    }
    public Dialog getDlg() {
        return mDlg;
    }

    public abstract View getView();

    public boolean isShowing() {
        return mDlg.isShowing();
    }

    public void setMaxSize() {
        mDlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void showDialogView() {
        if (mDlg != null) mDlg.dismiss();

        mView = getView();

        if (mView == null) return;

        mDlg = new Dialog(mCtx);
        mDlg.setCancelable(true);
        mDlg.setCanceledOnTouchOutside(true);

        Window window = mDlg.getWindow();
        window.setContentView(mView);
        // An empty BitmapDrawable replaces the window's default background, so only the content
        // view's own background shows.
        window.setBackgroundDrawable(new BitmapDrawable());
        // The dialog is shown only for an Activity context that is not finishing; otherwise it is
        // built but stays hidden.
        if (mCtx instanceof Activity) {
            Activity activity = (Activity) mCtx;
            if (activity == null) return;
            if (activity.isFinishing()) return;

            mDlg.show();
        }

    }

    protected void setWidthP(float percent) {
        View view = mView.findViewById(R.id.ll_container);
        if (view != null) {
            // Width in pixels is screen width times percent, e.g. 1080 * 0.8 = 864. Nothing
            // changes if the layout has no ll_container.
            view.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * percent);
        }
    }

    protected void setWidthP80() {
        setWidthP(0.8f);
    }

    protected void setWidthP90() {
        setWidthP(0.9f);
    }


    public interface IOnClickedWithObjectParamCallback {
        void onOk(Object t);
    }

    public interface IOnClickedWithParamCallback {
        void onOk(String t);
    }
}
