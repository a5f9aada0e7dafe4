package net.obveno.android.tools;

import android.widget.AbsListView;

import net.obveno.android.adapters.JSONAdapter;

/**
 * Hands scroll state changes to a JSONAdapter, which leaves images and dates out while flinging.
 */
public class JSONAdapterOnScrollListener implements AbsListView.OnScrollListener {

    private JSONAdapter adapter;

    public JSONAdapterOnScrollListener(JSONAdapter adapter) {
        this.adapter = adapter;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter is given only the state (idle, touch scroll or fling), not the positions.
        adapter.onScrollStateChanged(view, scrollState);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // nothing to do here
    }
}
