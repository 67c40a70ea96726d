/*
 * Base for ListView-style adapters: setInflater stores the context and inflater, getView inflates
 * a layout and remembers it, and findViewById searches that last inflated view, so getView must
 * run first.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseNewAdapter extends android.widget.BaseAdapter {
    protected LayoutInflater mInflater;
    protected Context mCtx;
    private View view;

    protected  <T extends View> T findViewById(int nID) {
       return view.findViewById(nID);
    }

    protected View getView(int nResLayout) {
        if (mInflater != null)
            view = mInflater.inflate(nResLayout, null);
        return view;
    }

    protected void setInflater(Context context) {
        mCtx = context;
        this.mInflater = LayoutInflater.from(mCtx);
    }
}
