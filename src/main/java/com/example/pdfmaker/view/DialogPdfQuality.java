/*
 * Offers PDF quality levels as rows and records the pick in PdfConfigModel.quality, in one of two
 * modes chosen when the dialog is shown. Without bottom buttons, a row tap works like the other
 * option dialogs: it updates the model, calls onOk with the model and closes the dialog after 100
 * ms. With bottom buttons, row taps only update the model and the indicator, and the save and
 * share buttons close the dialog and call onOk with a list of an action string and the model. The
 * same callback therefore receives a PdfConfigModel in one mode and an ArrayList in the other.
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

import java.util.ArrayList;

public class DialogPdfQuality extends BaseDialogView {

    boolean mIsShowBottomButton;
    LinearLayout ll_container;
    Drawable mDrawableOn;
    Drawable mDrawableOff;
    PdfConfigModel mPdfConfigModel;
    IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;

    public DialogPdfQuality(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_quality, null);
    }

    public void showDialogView(PdfConfigModel model, IOnClickedWithObjectParamCallback callback) {
        // The short form uses the mode without bottom buttons, where a row tap alone confirms the
        // choice.
        showDialogView(model,false,callback);
    }

    public void showDialogView(PdfConfigModel model, boolean isShowBottomButton,IOnClickedWithObjectParamCallback callback) {
        super.showDialogView();
        if (mView == null) {
            return;
        }
        FirebaseUtils.logEvent("PDFQUALITY_DISPLAY");
        mPdfConfigModel = model;
        // Kept in a field because the row listener, which runs later, decides from it whether a
        // tap closes the dialog.
        mIsShowBottomButton = isShowBottomButton;
        mOnClickedWithObjectParamCallback = callback;
        if(isShowBottomButton){
            // Only made visible here; when the flag is false, the container keeps whatever
            // visibility the layout gives it.
            mView.findViewById(R.id.ll_bottom_container).setVisibility(View.VISIBLE);
        }
        setWidthP(0.7f);
        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);
        ll_container = mView.findViewById(R.id.ll_container);
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View child = ll_container.getChildAt(i);
            if (child instanceof LinearLayout) {
                child.setOnClickListener(onItemClicked());
            }
        }
        // Save and share are wired in both modes. Each dismisses first, then passes a two-element
        // list: index 0 is "save" or "share" and index 1 is the model with the latest quality.
        mView.findViewById(R.id.tv_save).setOnClickListener((view)->{
            dismiss();
            ArrayList<Object> args = new ArrayList<>();
            args.add("save");
            args.add(mPdfConfigModel);
            callback.onOk(args);
        });
        mView.findViewById(R.id.tv_share).setOnClickListener((view)->{
            dismiss();
            ArrayList<Object> args = new ArrayList<>();
            args.add("share");
            args.add(mPdfConfigModel);
            callback.onOk(args);
        });
        setText();
        setItem(model.quality);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                // Tag codes match the logged events: 0 original, 1 medium, 2 low. Any other code
                // is stored without an event.
                int type = Utility.getSafeInt32(v.getTag());
                if (type == 0) {
                    FirebaseUtils.logEvent("PDFQUALITY_ORIGINAL_SELECTED");
                } else if (type == 1) {
                    FirebaseUtils.logEvent("PDFQUALITY_MEDIUM_SELECTED");
                } else if (type == 2) {
                    FirebaseUtils.logEvent("PDFQUALITY_LOW_SELECTED");
                }
                setItem(type);
                // The model is changed in place before the mode check, so in the button mode save
                // or share later sends the last tapped quality.
                mPdfConfigModel.quality = type;
                // with bottom buttons shown, the choice is confirmed via save/share instead
                if (!mIsShowBottomButton) {
                    mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 100);
                }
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
                if (Utility.getSafeInt32(llChild.getTag()) == type) {
                    ((ImageView) (llChild).getChildAt(1)).setImageDrawable(mDrawableOn);
                    return;
                }
            }
        }
    }

    private void setText() {
        String[] arrayResource = mCtx.getResources().getStringArray(R.array.array_pdf_quality);
        String voText = "";
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            // The suffix is chosen by child position: 0 gets "(100%)", 1 gets "(70%)" and 2 gets
            // "(50%)". For example, position 1 shows the array's second entry followed by "(70%)".
            if (i == 0) {
                voText = "(100%)";
            } else if (i == 1) {
                voText = "(70%)";
            } else if (i == 2) {
                voText = "(50%)";
            }
            View child = ll_container.getChildAt(i);
            // Both the array entry and the suffix use the child position i, so the label text
            // depends on where a row sits, not on its tag.
            if (child instanceof LinearLayout) {
                ((TextView) ((LinearLayout) child).getChildAt(0)).setText(arrayResource[i] + voText);
            }
        }
    }
}
