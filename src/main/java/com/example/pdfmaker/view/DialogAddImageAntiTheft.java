/*
 * Editor dialog for a text watermark's content, size, transparency and color, held in an
 * ImageAntiTheftConfigModel. showDialogView loads the given model into the widgets, or creates one
 * with a default color when none is given. It wires the sliders, color tiles and buttons, and logs
 * each interaction through FirebaseUtils. The chosen color stays in mSelectedHexColor until OK;
 * then the widget values are written back into that same model object, which is handed to the
 * callback.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.google.android.material.slider.Slider;

public class DialogAddImageAntiTheft extends BaseDialogView {
    /**
     * Receives the edited model, which is the same instance passed to showDialogView when one was
     * given.
     */
    public interface IOnAddImageAntiThefeCallback {
        void onOk(ImageAntiTheftConfigModel model);
    }


    ImageAntiTheftConfigModel mImageAntiTheftConfigModel;
    LinearLayout ll_color_container;
    /**
     * Hex string taken from the tapped tile's tag and compared with other tags by exact string
     * equality.
     */
    String mSelectedHexColor;

    public DialogAddImageAntiTheft(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_anti_theft, null);
    }

    public void showDialogView(ImageAntiTheftConfigModel model, IOnAddImageAntiThefeCallback cb) {
        FirebaseUtils.logEvent("POPUP_ANTITHEFT_DISPLAY");

        super.showDialogView();
        mImageAntiTheftConfigModel = model;

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        EditText et_content = mView.findViewById(R.id.et_content);
        Slider slide_size = mView.findViewById(R.id.slide_size);
        Slider slide_transparent = mView.findViewById(R.id.slide_transparent);
        ll_color_container = mView.findViewById(R.id.ll_color_container);
        TextView tv_size = mView.findViewById(R.id.tv_size);
        TextView tv_transparency = mView.findViewById(R.id.tv_transparency);

        // Same 80% rule as setWidthP80, e.g. 1080 px wide gives 864.
        ll_container.getLayoutParams().width = (int)(mCtx.getResources().getDisplayMetrics().widthPixels * .8);

        // Fires both when focus is gained and when it is lost, so one visit to the field can log
        // the event twice, plus once more on a click.
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FirebaseUtils.logEvent("POPUP_ANTITHEFT_REMAME_TAP");
            }
        });

        et_content.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_REMAME_TAP");
        });

        slide_size.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // The float is truncated, e.g. 42.7 shows as 42%.
                tv_size.setText((int)value + "%");
            }
        });

        slide_size.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FirebaseUtils.logEvent("POPUP_ANTITHEFT_SIZE_DRAG");
                }

                // Returning false leaves the event to the slider so dragging still works; this
                // listener only logs the first touch.
                return false;
            }
        });

        slide_transparent.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // The label treats the slider value as a value out of 255: 128 / 255 * 100 = 50.2,
                // shown as 50%.
                tv_transparency.setText((int)(value / 255 * 100) + "%");
            }
        });

        slide_transparent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FirebaseUtils.logEvent("POPUP_ANTITHEFT_TRANSPARENCY_TAP");
                }

                return false;
            }
        });


        // Values from an existing model prefill the widgets. With no model, a new one starts with
        // the default color and the widgets keep their layout defaults.
        if (mImageAntiTheftConfigModel != null) {
            et_content.setText(mImageAntiTheftConfigModel.content);
            slide_size.setValue(mImageAntiTheftConfigModel.fontSize);
            slide_transparent.setValue(mImageAntiTheftConfigModel.transparency);

        } else {
            mImageAntiTheftConfigModel = new ImageAntiTheftConfigModel();
            mImageAntiTheftConfigModel.hexColor = "#000000";
        }

        mSelectedHexColor = mImageAntiTheftConfigModel.hexColor;
        resetColorSelected(mSelectedHexColor);

        // Each direct child of the container is treated as a color tile, which color_onClicked
        // casts to RelativeLayout.
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            View child = ll_color_container.getChildAt(i);
            child.setOnClickListener(color_onClicked());
        }

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_CANCEL_TAP");
            dismiss();
        });

        TextView tv_ok = mView.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_OK_TAP");

            String newContent = et_content.getText().toString();
            // Empty content shows an error toast and keeps the dialog open, leaving the model
            // unchanged.
            if (Utility.isNullOrEmpty(newContent)) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.input_watermark));
                return;
            }

            int newTransparency = (int) slide_transparent.getValue();

            // The model is changed in place, so a model passed in by the caller is changed too.
            mImageAntiTheftConfigModel.content = newContent;
            mImageAntiTheftConfigModel.fontSize = (int) slide_size.getValue();
            mImageAntiTheftConfigModel.transparency = (int)newTransparency;
            mImageAntiTheftConfigModel.hexColor = mSelectedHexColor;


            cb.onOk(mImageAntiTheftConfigModel);
            dismiss();
        });


    }

    /**
     * Each tile must be a RelativeLayout whose first child is a CardView holding the check
     * ImageView first. Only the tile whose tag equals hexColor shows its check; the others become
     * INVISIBLE, so every tile keeps its size.
     */
    private void resetColorSelected(String hexColor) {
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            RelativeLayout rl_color = (RelativeLayout) ll_color_container.getChildAt(i);

            if (rl_color == null) continue;

            String tagColor = Utility.getSafeString(rl_color.getTag());

            CardView card_view = (CardView) rl_color.getChildAt(0);
            ImageView img_select = (ImageView) card_view.getChildAt(0);

            if (tagColor.equals(hexColor)) {
                img_select.setVisibility(View.VISIBLE);
            } else {
                img_select.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each tap stores the tile's tag, refreshes the checks and logs the color by name. A tag not
     * in the list is logged as black.
     */
    private View.OnClickListener color_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout rl_color = (RelativeLayout) v;
                mSelectedHexColor = Utility.getSafeString(rl_color.getTag());

                resetColorSelected(mSelectedHexColor);

                String color = "black";
                if (!"#000000".equals(mSelectedHexColor)) {
                    if ("#ffffff".equals(mSelectedHexColor)) {
                        color = "white";
                    } else if ("#21b18b".equals(mSelectedHexColor)) {
                        color = "green";
                    } else if ("#fd8011".equals(mSelectedHexColor)) {
                        color = "orange";
                    } else if ("#fc484e".equals(mSelectedHexColor)) {
                        color = "red";
                    } else if ("#116cee".equals(mSelectedHexColor)) {
                        color = "blue";
                    }
                }
                Bundle b = new Bundle();
                b.putString("color", color);
                FirebaseUtils.logEvent("POPUP_ANTITHEFT_COLOR_TAP", b);
            }
        };
    }



}
