/*
 * A two-level color picker: a row of base swatches in ll_color_container and a row of shade cells
 * in ll_gradient_container. Tapping a base swatch borders it and recolors every shade cell from
 * that swatch's entry in dctColorLists. Tapping a shade cell shows its first child as the
 * selection mark. OK returns the hex tag of the marked shade, and any other dismissal reaches
 * cb.onCancel. initColorMaps runs at the end of showDialogView, so the map is filled before any
 * tap can read it.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class DialogColorChoose extends BaseDialogView {
    /**
     * Maps a base swatch's hex tag to its six shades, ordered from white to darkest. HashMap
     * lookup is exact, so the keys must match the swatch tags character for character, case
     * included.
     */
    Map<String, String[]> dctColorLists = new HashMap<>();
    LinearLayout ll_color_container;
    LinearLayout ll_gradient_container;

    public DialogColorChoose(Context ctx) {
        super(ctx);
    }

    /**
     * Scans the shade cells in order and returns the tag of the first cell whose marker child is
     * visible. If no cell is marked, it returns "#ffffff".
     */
    private String getHexColor() {
        for(int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout) ll_gradient_container.getChildAt(i);
            if(rl.getChildAt(0).getVisibility() == View.VISIBLE) {
                return Utility.getSafeString(rl.getTag());
            }
        }

        return "#ffffff";
    }

    private void initColorMaps() {
        String[] rgb1 = {"#FFFFFF", "#D2D4D6", "#A5A9AD", "#A5A9AD", "#4C545C", "#1F2933"};
        dctColorLists.put("#1F2933", rgb1);

        String[] rgb2 = {"#FFFFFF", "#FED2D2", "#FCA4A4", "#FB7777", "#FA4A4A", "#DB2323"};
        dctColorLists.put("#FA4A4A", rgb2);

        String[] rgb3 = {"#FFFFFF", "#FFEECC", "#FFDD99", "#FFCC67", "#FFBB34", "#DF9A0E"};
        dctColorLists.put("#FFBB34", rgb3);

        String[] rgb4 = {"#FFFFFF", "#CEF1DE", "#9EE3BC", "#6ED59B", "#3DC77A", "#1BA85A"};
        dctColorLists.put("#3DC77A", rgb4);

        String[] rgb5 = {"#FFFFFF", "#C9DFF8", "#93BEF2", "#5E9EEC", "#287EE5", "#075EC7"};
        dctColorLists.put("#287EE5", rgb5);

        String[] rgb6 = {"#FFFFFF", "#E4D9FC", "#CAB2F8", "#B08CF5", "#9566F2", "#6E3BD4"};
        dctColorLists.put("#9566F2", rgb6);
    }

    private void resetColorBorder() {
        for(int i = 0; i < ll_color_container.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) ll_color_container.getChildAt(i);
            // Setting color 0, which is transparent, replaces the border drawable that
            // setColorBorder put on each swatch's inner view.
            ll.getChildAt(0).setBackgroundColor(0);
        }
    }

    private void resetGradient() {
        for(int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            RelativeLayout rll = (RelativeLayout)ll_gradient_container.getChildAt(i);
            rll.getChildAt(0).setVisibility(View.INVISIBLE);
        }
    }

    private void resetGradientColor(String szColor) {
        // Requires szColor to be a key in the map and the shade row to have at most six children,
        // because rgb[i] follows child order. For example, tapping the "#FA4A4A" swatch gives
        // "#FFFFFF" to the first cell and "#DB2323" to the sixth.
        String[] rgb = dctColorLists.get(szColor);

        for(int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            View rll = ll_gradient_container.getChildAt(i);
            // The tag is what getHexColor later returns for this cell.
            rll.setTag(rgb[i]);
            rll.setBackgroundColor(Color.parseColor(rgb[i]));
        }
    }

    private void setColorBorder(View v) {
        LinearLayout ll = (LinearLayout) v;
        // The border goes on the swatch's first child, and that child's tag is the map key used on
        // the next line.
        ll.getChildAt(0).setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.shape_border_blue_4));

        // Shade markers are not reset here, so an already marked cell stays marked and now reports
        // the new base color at its position.
        resetGradientColor(Utility.getSafeString(ll.getChildAt(0).getTag()));
    }

    private void setGradient(View v) {
        ((RelativeLayout)v).getChildAt(0).setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_color_choose, null);
    }

    public void showDialogView(IOnColorChoosedCallback cb) {
        super.showDialogView();
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f);
        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> dismiss());

        ll_color_container = mView.findViewById(R.id.ll_color_container);
        for(int i = 0; i < ll_color_container.getChildCount(); i++) {
            View ll = ll_color_container.getChildAt(i);
            ll.setOnClickListener(v -> {
                resetColorBorder();
                setColorBorder(v);
            });
        }

        ll_gradient_container = mView.findViewById(R.id.ll_gradient_container);
        for(int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            View rll = ll_gradient_container.getChildAt(i);
            rll.setOnClickListener(v -> {
                resetGradient();
                setGradient(v);
            });
        }

        TextView tv_ok = mView.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(v -> {
            // Removing the dismiss listener first keeps this dismiss from also firing onCancel, so
            // OK produces only onChoosedColor.
            getDlg().setOnDismissListener(null);
            dismiss();
            if(cb != null) {
                cb.onChoosedColor(getHexColor());
            }
        });

        // Runs whenever this dialog is dismissed other than by OK, not only from the close button.
        getDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                if(cb != null) {
                    cb.onCancel();
                }
            }
        });

        initColorMaps();
    }

    public interface IOnColorChoosedCallback {
        void onCancel();
        void onChoosedColor(String szColor);
    }

}
