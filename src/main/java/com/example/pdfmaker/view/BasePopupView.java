/*
 * Base for bottom-sheet and dropdown popups built on PopupWindow. A subclass supplies its content
 * through getView. Before calling showDialogView, callers may set an animation with setAnimiation
 * and switch to anchored dropdown mode with setShowAsDropdown; showDialogView reads these fields
 * to build and place a fresh PopupWindow. Bottom mode dims the host Activity through
 * setBackgroundAlpha, and the dismiss listener restores full alpha and then calls the
 * onDialogDismiss hook. mCtx is cast to Activity throughout, so the context must be an Activity.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.example.pdfmaker.R;

public abstract class BasePopupView {
    private PopupWindow mPopWindow;
    protected Context mCtx;
    protected View mView;


    /**
     * Anchor and offsets are read only when mIsDropdown is true, and setShowAsDropdown sets them
     * together.
     */
    View mViewAnchor;
    boolean mIsDropdown = false;
    int nOffsetX = 0;
    int nOffsetY = 0;

    public BasePopupView(Context context) {
        mCtx = context;
    }

    public abstract View getView();

    /**
     * Zero means no custom style, in which case R.style.animationPopup is used.
     */
    int mAnimationStyle;

    public void setAnimiation(int style) {
        mAnimationStyle = style;
    }

    public void dismiss() {
        if (mPopWindow == null) return;
        if (!((Activity)mCtx).isDestroyed()) {
            mPopWindow.dismiss();
        }
    }

    public PopupWindow getDlg() {
        return mPopWindow;
    }

    public boolean isShowing() {
        if (mPopWindow != null)
            return mPopWindow.isShowing();

        return false;
    }

    /**
     * Changes the host Activity window's attributes, not the popup's, to the full display size in
     * pixels.
     */
    public void setFullScreen() {
        Activity activity = (Activity) mCtx;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = mCtx.getResources().getDisplayMetrics().widthPixels;
        params.height = mCtx.getResources().getDisplayMetrics().heightPixels;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Runs after the popup closes and background alpha is back to 1.0; the base version does
     * nothing.
     */
    protected void onDialogDismiss() {};

    public void setShowAsDropdown(View anchor, int xOffset, int yOffset) {
        mViewAnchor = anchor;
        mIsDropdown = true;
        nOffsetX = xOffset;
        nOffsetY = yOffset;
    }

    public void showDialogView(View parent) {
        showDialogView(parent, "#cc000000");
    }

    public void showDialogView(View parent, String strColor) {
        showDialogView(parent, strColor, true);
    }

    public void showDialogView(View parent, String strColor, boolean isBackgroudAffected) {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }

        Activity mCtxActivity = (Activity) mCtx;
        if (mCtxActivity == null) return;
        if (mCtxActivity.isFinishing()) return;
        mView = getView();
        mPopWindow = new PopupWindow(mCtx);
        // Only a popup that leaves the background unaffected is made focusable; with the default
        // true it stays non-focusable.
        if (!isBackgroudAffected) {
            mPopWindow.setFocusable(true);
        }

        if (mAnimationStyle != 0) {
            mPopWindow.setAnimationStyle(mAnimationStyle);
        } else {
            mPopWindow.setAnimationStyle(R.style.animationPopup);
        }

        // strColor goes through Color.parseColor, which throws IllegalArgumentException for a
        // string it cannot parse.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(strColor)));
        mPopWindow.setContentView(mView);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);


        // Dropdown mode wraps its width and hangs below the anchor at the stored offsets, and it
        // does not dim the Activity.
        if (mIsDropdown) {
            if (mCtxActivity.isFinishing()) return;

            mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                mPopWindow.showAsDropDown(mViewAnchor, nOffsetX, nOffsetY, Gravity.FILL_VERTICAL);
            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {
            if (mCtxActivity.isFinishing()) return;

            // Bottom mode spans the full screen width and dims the Activity to alpha 0.30 until
            // dismissal.
            mPopWindow.setWidth(mCtx.getResources().getDisplayMetrics().widthPixels);
            try {
                mPopWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

            } catch (Exception e) {

                e.printStackTrace();
            }

            setBackgroundAlpha((Activity) mCtx, 0.30f);
        }

        // The listener is registered after showing and restores alpha 1.0 in both modes, so
        // closing a dropdown also clears the dim flag.
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1.0f);

                onDialogDismiss();
            }
        });
    }

    /**
     * set backgroud alpha
     *
     * @param activity current activity
     * @param bgAlpha  will be [0.0 - 1.0]
     */
    public void setBackgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // Only an exact 1 clears FLAG_DIM_BEHIND; any other value, e.g. 0.30, sets it.
        if (bgAlpha == 1) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns the screen x,y that puts contentView below anchorView, or above it when the space
     * below is too short. Example: screen height 2000 and an anchor at y 1500 with height 100
     * leave 400 px below; content 600 px tall does not fit, so the result is (anchor x, 1500 - 600
     * = 900).
     */
    public int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // get the postion of anchorView
        anchorView.getLocationOnScreen(anchorLoc);
        // the height of anchorView
        final int anchorHeight = anchorView.getHeight();
        // screen's height
        final int screenHeight = mCtx.getResources().getDisplayMetrics().heightPixels;
        final int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        // measrue the height and width
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int contentHeight = contentView.getMeasuredHeight();
        final int contentWidth = contentView.getMeasuredWidth();
        // screen's height - anchor's (x, y)  - anchor's height
        final int popupHeight = screenHeight - anchorLoc[1] - anchorHeight;
        // whether the popupHeight is enough
        final boolean isNeedShowUp = popupHeight < contentHeight;

        if (isNeedShowUp) {
            windowPos[0] = anchorLoc[0];
            windowPos[1] = anchorLoc[1] - contentHeight;
        } else {
            windowPos[0] = anchorLoc[0];
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }
}
