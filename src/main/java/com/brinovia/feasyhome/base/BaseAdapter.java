package com.brinovia.feasyhome.base;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that knows its context and the RecyclerView it is attached to, and keeps an
 * item click listener for its view holders.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context mContext;
    /**
     * Only the latest attach is kept, and any detach sets this to null. Holders created while it
     * is null inflate without a parent.
     */
    private RecyclerView mRecyclerView;
    private OnItemClickListener mItemClickListener;

    public BaseAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The RecyclerView this adapter is attached to, or null before it is attached. */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mItemClickListener;
    }

    /** Set it before the adapter is attached: only holders created afterwards report clicks. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Gives a RecyclerView that has no LayoutManager a vertical LinearLayoutManager.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // A LayoutManager set in XML or before setAdapter is kept.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
    }

    /**
     * Click on a whole row.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View itemView, int position);
    }
}
