/*
 * Base RecyclerView adapter: the item count is the size of the protected list, each row is
 * inflated from the subclass's getLayoutId into a SuperViewHolder, and binding goes to
 * onBindItemHolder with the row position. Subclasses fill list and read it by that position.
 */
package com.quavavo.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list; subclasses give the row layout and bind a row through
 * SuperViewHolder.
 */
public abstract class ListBaseAdapter<T> extends RecyclerView.Adapter<SuperViewHolder> {
    protected Context context;
    protected List<T> list = new ArrayList<>();
    private LayoutInflater mInflater;

    public ListBaseAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public abstract int getLayoutId();

    public abstract void onBindItemHolder(SuperViewHolder holder, int position);

    @Override
    public SuperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false gives the row the parent's layout params but leaves adding it to the
        // RecyclerView itself.
        return new SuperViewHolder(mInflater.inflate(getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(SuperViewHolder holder, int position) {
        onBindItemHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
