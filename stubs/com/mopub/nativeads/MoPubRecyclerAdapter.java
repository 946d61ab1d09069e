/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** With no ads, this wrapper shows the wrapped adapter's rows unchanged. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter original;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() {
            notifyDataSetChanged();
        }

        @Override public void onItemRangeChanged(int start, int count) {
            notifyItemRangeChanged(start, count);
        }

        @Override public void onItemRangeInserted(int start, int count) {
            notifyItemRangeInserted(start, count);
        }

        @Override public void onItemRangeRemoved(int start, int count) {
            notifyItemRangeRemoved(start, count);
        }

        @Override public void onItemRangeMoved(int from, int to, int count) {
            notifyDataSetChanged();
        }
    };

    public enum ContentChangeStrategy { KEEP_ADS_FIXED }

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter original, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
        this.original = original;
        original.registerAdapterDataObserver(observer);
    }

    public void registerAdRenderer(Object renderer) {
    }

    public void setContentChangeStrategy(ContentChangeStrategy strategy) {
    }

    public void loadAds(String adUnitId) {
    }

    public void destroy() {
        original.unregisterAdapterDataObserver(observer);
    }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return original.onCreateViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        original.onBindViewHolder(holder, position);
    }

    @Override public int getItemViewType(int position) {
        return original.getItemViewType(position);
    }

    // Only the wrapped rows are counted; the SDK's adapter adds a row for each ad it places, so
    // its positions differ from the wrapped adapter's.
    @Override public int getItemCount() {
        return original.getItemCount();
    }
}
