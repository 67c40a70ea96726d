/*
 * Base RecyclerView adapter that keeps a list of M items, a LayoutInflater from the given context
 * and an optional click listener; subclasses create and bind the view holders from these.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.callback.OnItemClickListener;

import java.util.List;

public abstract class BaseAdapter<M> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected LayoutInflater mLayoutInflater;
    protected List<M> mData;
    protected OnItemClickListener<M> mOnItemClickListener;

    public BaseAdapter(Context ctx, List<M> listData) {
        this.mLayoutInflater = LayoutInflater.from(ctx);
        mData = listData;
    }

    public BaseAdapter(Context ctx, List<M> listData, OnItemClickListener<M> mOnItemClickListener) {
        this.mLayoutInflater = LayoutInflater.from(ctx);
        mData = listData;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows instead of throwing.
        return mData ==null ? 0:mData.size();
    }

    public void updateAdapterData(List<M>list){
        // Swaps the list reference and redraws every row, with no per-item change events.
        mData = list;
        notifyDataSetChanged();
    }

}
