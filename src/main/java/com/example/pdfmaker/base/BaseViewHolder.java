/*
 * Base RecyclerView view holder for model type M that inflates or wraps the row view, records its
 * context and keeps an optional click listener. bind stores the row's model in mCellModel;
 * subclasses override it to fill their views and call super to keep that field current.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.callback.OnItemClickListener;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    protected Context mContext;
    protected M mCellModel;
    protected OnItemClickListener<M> mOnItemClickListener;

    public BaseViewHolder(LayoutInflater inflater, @LayoutRes int resId, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        super(inflater.inflate(resId, parent, false));
        mContext = itemView.getContext();
    }

    public BaseViewHolder(LayoutInflater inflater, @LayoutRes int resId, ViewGroup parent, OnItemClickListener<M> onItemClickListener) {
        this(inflater, resId, parent);
        this.mOnItemClickListener = onItemClickListener;
    }

    public BaseViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
    }

    public BaseViewHolder(View itemView, OnItemClickListener<M> onItemClickListener) {
        this(itemView);
        this.mOnItemClickListener = onItemClickListener;
    }

    public void bind(M cellModel, int position) {
        this.mCellModel = cellModel;
    }

    public <T extends View> T findViewById(int nID) {
        // Searches only this row's view tree.
        return itemView.findViewById(nID);
    }

    public void setOnItemClickListener(OnItemClickListener<M> clickListener) {
        this.mOnItemClickListener = clickListener;
    }
}
