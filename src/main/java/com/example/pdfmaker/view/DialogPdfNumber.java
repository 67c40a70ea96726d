/*
 * Presents the page-number placement options as a single-choice list and stores the picked option
 * in the caller's PdfConfigModel.number. showDialogView must run first: it saves the model and
 * callback, loads the on and off indicator drawables, binds ll_container, attaches one shared
 * listener per LinearLayout row, sets the labels and marks the current value. A tap then clears
 * the indicators, marks the tapped row, updates the same model object, calls onOk with it and
 * closes the dialog 100 ms later. Rows keep their label at child 0, their indicator at child 1 and
 * their code in the tag.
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

public class DialogPdfNumber extends BaseDialogView {
    LinearLayout ll_container;
    Drawable mDrawableOn;
    Drawable mDrawableOff;
    PdfConfigModel mPdfConfigModel;
    IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;

    public DialogPdfNumber(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_number, null);
    }

    public void showDialogView(PdfConfigModel model, IOnClickedWithObjectParamCallback callback) {
        super.showDialogView();
        // If the base produced no view, nothing is bound, and mPdfConfigModel and the callback
        // stay unset.
        if (mView == null) {
            return;
        }
        FirebaseUtils.logEvent("PAGENUMBER_DISPLAY");
        mPdfConfigModel = model;
        mOnClickedWithObjectParamCallback = callback;
        setWidthP(0.7f);
        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);
        ll_container = mView.findViewById(R.id.ll_container);
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            if (child instanceof LinearLayout) {
                // A fresh listener object is made for each row, but all of them read the code from
                // the tapped view's tag, so they behave the same.
                child.setOnClickListener(onItemClicked());
            }
        }
        setText();
        setItem(model.number);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                // The tag code follows the event names: 0 no page number, 1 left, 2 center, 3
                // right. Other values are saved without logging.
                int page_number = Utility.getSafeInt32(v.getTag());
                if (page_number == 0) {
                    FirebaseUtils.logEvent("PAGENUMBER_NOPAGE_SELECTED");
                } else if (page_number == 1) {
                    FirebaseUtils.logEvent("PAGENUMBER_LEFT_SELECTED");
                } else if (page_number == 2) {
                    FirebaseUtils.logEvent("PAGENUMBER_CENTER_SELECTED");
                } else if (page_number == 3) {
                    FirebaseUtils.logEvent("PAGENUMBER_RIGHT_SELECTED");
                }
                setItem(page_number);
                mPdfConfigModel.number = page_number;
                mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);
                // Closing is delayed by 100 ms after onOk, so the newly marked indicator is
                // briefly visible before the dialog goes away.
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
                // The parameter holds a page-number code despite its name; only the first row
                // whose tag matches is switched to the on drawable.
                if (Utility.getSafeInt32(llChild.getTag()) == type) {
                    ((ImageView) (llChild).getChildAt(1)).setImageDrawable(mDrawableOn);
                    return;
                }
            }
        }
    }

    private void setText() {
        String[] arrayResource = mCtx.getResources().getStringArray(R.array.array_page_number_item);
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            // Labels come from array_page_number_item, indexed by child position, so entries must
            // line up with where the rows sit inside ll_container.
            if (child instanceof LinearLayout) {
                ((TextView) ((LinearLayout) child).getChildAt(0)).setText(arrayResource[i]);
            }
        }
    }


}
