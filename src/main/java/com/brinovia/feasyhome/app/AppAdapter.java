package com.brinovia.feasyhome.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.base.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter over a list of T. The list given to {@link #setData(List)} is kept by reference, so
 * changes the caller makes to it show after a notify call.
 */
public abstract class AppAdapter<T> extends BaseAdapter<AppAdapter<T>.AppViewHolder> {

    /**
     * Starts empty, so getCount is 0 before setData. setData replaces this list; it is not copied.
     */
    private List<T> mData = new ArrayList<>();

    public AppAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    public int getCount() {
        return mData.size();
    }

    public void setData(List<T> data) {
        // Must not be null: getCount and every other method read it directly.
        mData = data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    /** Empties the list (the caller's list too, as it is the same object). */
    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        mData.add(item);
        // The new item sits at the last index. For example, with 3 items the fourth goes in at
        // position 3.
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * The item at a position, cast to the type the caller names, as in {@code getItem<Any>(position)}
     * (Kotlin). Inside a view holder, {@link AppViewHolder#getItem(int)} gives the item as T.
     */
    @SuppressWarnings("unchecked")
    public <V> V getItem(int position) {
        // The cast is unchecked. A wrong V fails with a ClassCastException where the caller
        // assigns the result, not here.
        return (V) mData.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        // This path always passes an empty payload list, so onBindView does a full bind.
        holder.onBindView(position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position, @NonNull List<Object> payloads) {
        holder.onBindView(position, payloads);
    }

    /**
     * A row inflated from a layout. When the adapter has an item click listener at the time the
     * holder is created, clicks on the row go to it.
     */
    public abstract class AppViewHolder extends RecyclerView.ViewHolder {

        public AppViewHolder(@LayoutRes int id) {
            // The RecyclerView is given as parent so the row's layout_ params apply, but false
            // keeps it unattached. The parent is null if the adapter is not attached yet.
            super(LayoutInflater.from(getContext()).inflate(id, getRecyclerView(), false));
            // The listener is checked only once, here; a listener set later never reaches this
            // holder.
            if (getOnItemClickListener() != null) {
                itemView.setOnClickListener(view -> getOnItemClickListener()
                        .onItemClick(getRecyclerView(), view, getLayoutPosition()));
            }
        }

        /**
         * Binds the row at the position; payloads is empty for a full bind, or holds what was
         * passed to notifyItemChanged(position, payload).
         */
        public abstract void onBindView(int position, List<Object> payloads);

        /** The item at a position. */
        public T getItem(int position) {
            return mData.get(position);
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }
    }
}
