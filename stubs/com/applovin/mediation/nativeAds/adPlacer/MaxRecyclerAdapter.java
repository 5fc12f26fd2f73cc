/*
 * Stand-in for AppLovin MAX's ad-placing list adapter. No native ads are placed here: it passes
 * the wrapped adapter's rows through, so a row's original position is its position.
 */
package com.applovin.mediation.nativeAds.adPlacer;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class MaxRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> original;

    @SuppressWarnings("unchecked")
    public MaxRecyclerAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> original) {
        this.original = (RecyclerView.Adapter<RecyclerView.ViewHolder>) original;
        original.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        });
    }

    /**
     * The real adapter shifts positions past the native ads it inserts; this stub inserts none, so
     * each position maps to itself.
     */
    public int getOriginalPosition(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return original.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return original.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return original.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        original.onBindViewHolder(holder, position);
    }
}
