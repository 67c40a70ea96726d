/*
 * Lets the user pick a page direction from a list of rows and writes the choice back into the
 * caller's PdfConfigModel. showDialogView keeps the model and callback, adds a click listener to
 * each LinearLayout row of ll_container, fills in the labels and marks the row that matches
 * model.direction. A row click clears every indicator, marks the clicked row, stores its tag in
 * the same model object, passes that object to onOk and closes the dialog shortly after. Each row
 * must hold its label at child 0, its indicator image at child 1 and its option code in its tag.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfConfigModel;

public class DialogPdfDirection extends BaseDialogView {

    LinearLayout ll_container;
    Drawable mDrawableOn;
    Drawable mDrawableOff;
    PdfConfigModel mPdfConfigModel;
    IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;
    public DialogPdfDirection(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_direction, null);
    }

    public void showDialogView(PdfConfigModel model, IOnClickedWithObjectParamCallback callback) {
        super.showDialogView();
        if (mView == null) {
            return;
        }
        FirebaseUtils.logEvent("PDFDIRECTION_DISPLAY");
        mPdfConfigModel = model;
        mOnClickedWithObjectParamCallback = callback;
        setWidthP(0.7f);
        // Both drawables must be loaded before any row can be clicked, because reset and setItem
        // swap them onto the indicators.
        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);
        ll_container = mView.findViewById(R.id.ll_container);
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            if (child instanceof LinearLayout) {
                // Only LinearLayout children count as rows; other children get no listener and are
                // also skipped by reset, setItem and setText.
                child.setOnClickListener(onItemClicked());
            }
        }
        setText();
        setItem(model.direction);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                // The row's tag is its option code. The logged events name 0 auto, 1 portrait and
                // 2 landscape; any other code is still stored, just without an event.
                int type = Utility.getSafeInt32(v.getTag());
                if (type == 0) {
                    FirebaseUtils.logEvent("PDFDIRECTION_AUTO_SELECTED");
                } else if (type == 1) {
                    FirebaseUtils.logEvent("PDFDIRECTION_PORTRAIT_SELECTED");
                } else if (type == 2) {
                    FirebaseUtils.logEvent("PDFDIRECTION_LANDSCAPE_SELECTED");
                }
                setItem(type);
                mPdfConfigModel.direction = type;
                mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);
                // The dismissal is posted 100 ms later on the current thread's looper, so the
                // callback has already run when the dialog closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            }
        };
    }

    private void reset() {
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            if (child instanceof LinearLayout) {
                ((ImageView) ((LinearLayout) child).getChildAt(1)).setImageDrawable(mDrawableOff);
            }
        }
    }

    private void setItem(int type) {
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout llChild = (LinearLayout) child;
                // Stops at the first row whose tag equals type; if no row matches, every indicator
                // keeps its current image.
                if (Utility.getSafeInt32(llChild.getTag()) == type) {
                    ((ImageView) (llChild).getChildAt(1)).setImageDrawable(mDrawableOn);
                    return;
                }
            }
        }
    }

    private void setText() {
        String[] arrayResource = mCtx.getResources().getStringArray(R.array.array_pdf_direction);
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            // The label index is the child position i, not a count of rows, so array_pdf_direction
            // needs an entry at every position where a row sits.
            if (child instanceof LinearLayout) {
                ((TextView) ((LinearLayout) child).getChildAt(0)).setText(arrayResource[i]);
            }
        }
    }
}
