/*
 * Builds a row of round colour swatches inside a LinearLayout, with one inflated item for each
 * entry of a hex-string array. The special gradient entry shows a sweep gradient view instead of a
 * solid colour. Clicking a swatch shrinks every swatch back to 18dp with no border, then enlarges
 * the clicked one to 20dp with a white border, records its array index and reports its string
 * through the callback. initColor must run first, because the other public methods read the
 * container and array it stores. Selection from code goes through performClick, so it fires the
 * same callback.
 */
package com.example.pdfmaker.view.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

import java.util.Locale;

public class ColorHelper {

    Activity mActivity;
    LinearLayout mLlContainer;
    String[] mArrayHexColors;
    /**
     * Index into mArrayHexColors of the selected swatch, written by the click handler and by
     * setCurrentIndex.
     */
    int mCurrentSelectIndex = 0;
    /**
     * Entry value that shows the sweep gradient instead of being parsed as a colour.
     */
    public static String GRADIENT_COLOR = "gradient_color";

    public interface IOnColorCallback {
        void onSelected(String hexCode);

        void onCancel();
    }

    public ColorHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Puts every child back in the unselected state: no background, and an 18dp card and sweep
     * view. The radius of half the size keeps the card a circle, for example 9dp for 18dp.
     */
    private void resetItem(LinearLayout ll) {
        int size = Utility.dip2px(mActivity, 18);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View rootView = ll.getChildAt(i);
            RelativeLayout llContainer = rootView.findViewById(R.id.ll_color_container);
            llContainer.setBackgroundColor(0);
            CardView cvColor = rootView.findViewById(R.id.cv_color);
            ViewGroup.LayoutParams layoutParams = cvColor.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            cvColor.setLayoutParams(layoutParams);
            cvColor.setRadius(0.5f * size);
            SweepGradientView sweepGradientView = rootView.findViewById(R.id.sweep_view);
            ViewGroup.LayoutParams layoutParams2 = sweepGradientView.getLayoutParams();
            layoutParams2.width = size;
            layoutParams2.height = size;
            sweepGradientView.setLayoutParams(layoutParams2);
        }
    }

    /**
     * Falls back to white when the stored index is past the end of the array.
     */
    public String getCurrentHexColor(){
        if(mCurrentSelectIndex < mArrayHexColors.length){
            return mArrayHexColors[mCurrentSelectIndex];
        }
        return "#FFFFFF";
    }

    /**
     * Reads the tag of the first inflated item, which holds the array's first entry, or white when
     * the container is empty.
     */
    public String getFirstHexColor(){
        if(mLlContainer.getChildCount() > 0){
          return Utility.getSafeString(mLlContainer.getChildAt(0).getTag());
        }
        return "#FFFFFF";
    }

    public void initColor(String[] arrayHexColors, int indexSelect, LinearLayout ll, IOnColorCallback iOnColorCallback) {
        mArrayHexColors = arrayHexColors;
        mLlContainer = ll;
        // Clears earlier swatches so that calling this again does not stack rows.
        ll.removeAllViews();
        int size = Utility.dip2px(mActivity, 20);
        for (int i = 0; i < arrayHexColors.length; i++) {
            String strColor = arrayHexColors[i];
            final View rootView = LayoutInflater.from(mActivity).inflate(R.layout.item_color, null);
            CardView cvColor = rootView.findViewById(R.id.cv_color);
            // The gradient entry skips Color.parseColor, which throws on a string that is not a
            // colour.
            if(GRADIENT_COLOR.equals(strColor)){
                rootView.findViewById(R.id.sweep_view).setVisibility(View.VISIBLE);
            } else{
                cvColor.setCardBackgroundColor(Color.parseColor(strColor));
            }
            cvColor.setTag(strColor);
            // The raw entry string is kept as the tag and read back on click to find the index and
            // report the colour.
            rootView.setTag(strColor);
            rootView.setOnClickListener(v -> {
                // The reset runs first so that only the clicked swatch stays enlarged and
                // bordered.
                resetItem(ll);
                RelativeLayout llContainer = v.findViewById(R.id.ll_color_container);
                llContainer.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_border_circle_white_w2));
                CardView cvColor1 = v.findViewById(R.id.cv_color);
                ViewGroup.LayoutParams layoutParams = cvColor1.getLayoutParams();
                layoutParams.width = size;
                layoutParams.height = size;
                cvColor1.setLayoutParams(layoutParams);
                cvColor1.setRadius(0.5f * size);
                SweepGradientView sweepGradientView = rootView.findViewById(R.id.sweep_view);
                if(sweepGradientView.getVisibility() == View.VISIBLE){
                    ViewGroup.LayoutParams layoutParams2 = sweepGradientView.getLayoutParams();
                    layoutParams2.width = size;
                    layoutParams2.height = size;
                    sweepGradientView.setLayoutParams(layoutParams2);
                }
                //Update color
                String colorSelect = Utility.getSafeString(v.getTag());
                // Matching by string picks the first equal entry, so duplicate colours resolve to
                // the lowest index.
                for(int j = 0; j < mArrayHexColors.length; j++){
                   if(mArrayHexColors[j].equals(colorSelect)){
                       mCurrentSelectIndex = j;
                       break;
                   }
                }
                if (iOnColorCallback != null) {
                    iOnColorCallback.onSelected(colorSelect);
                }
            });
            ll.addView(rootView);
        }
        // Selects the starting swatch through a click, so the callback already fires during
        // initialisation.
        setCurrentIndex(indexSelect);
    }

    public void setCurrentIndex(int indexSelect) {
        // Indices at or past the child count are ignored, leaving the previous selection in place.
        if (mLlContainer.getChildCount() > indexSelect) {
            mCurrentSelectIndex = indexSelect;
            View rootView = mLlContainer.getChildAt(indexSelect);
            rootView.performClick();
        }
    }
    public void setCurrentItem(String hexCode) {
        // Upper-casing makes "#ff0000" match an entry "#FF0000". Since contains is used, the first
        // entry holding the code as a substring wins. With no match, nothing changes.
        hexCode = hexCode.toUpperCase(Locale.ROOT);
        int indexSelect = -1;
        for(int i = 0; i < mArrayHexColors.length; i++){
            if(mArrayHexColors[i].contains(hexCode)){
                indexSelect = i;
                break;
            }
        }
        if(indexSelect != -1){
            setCurrentIndex(indexSelect);
        }
    }
}
