/*
 * Custom RelativeLayout that inflates a banner holder layout into itself when constructed, then
 * reveals one of two ViewStub backgrounds the first time setStyle is called. Every constructor
 * goes through initView, so the layout is present whether the view is built in code or from XML.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.example.pdfmaker.R;

public class BannerHolderView extends RelativeLayout {
    private View view;

    private Context context;

    private boolean showed = false;

    public BannerHolderView(Context context) {
        super(context);
        initView(context);
    }

    public BannerHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BannerHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BannerHolderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so view is this holder itself and the
        // stubs are looked up inside it.
        view = inflater.inflate(R.layout.layout_banner_holderview, this, true);
    }

    public void setStyle(int style) {
        // ViewStub.inflate replaces the stub in the hierarchy, so a second lookup and inflate
        // would not find it; the showed flag makes only the first call count.
        if (showed) {
            return;
        }
        showed = true;
        if (style == 1) {
            //如果是白底
            ViewStub viewStub = view.findViewById(R.id.vsWhite);
            viewStub.inflate();
        } else if (style == 2) {
            //如果是黑底
            ViewStub viewStub = view.findViewById(R.id.vsBlack);
            viewStub.inflate();
        } else {
            ViewStub viewStub = view.findViewById(R.id.vsWhite);
            viewStub.inflate();
        }
    }


}
