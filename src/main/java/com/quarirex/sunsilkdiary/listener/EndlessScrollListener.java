package com.quarirex.sunsilkdiary.listener;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list scrolls near its end. onLoadMore runs once, then not again
 * until the list's item count has grown (the page came); with no items yet it never runs, since the
 * first page is the caller's own load.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * How many items may still lie below the last visible one when the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    /**
     * The backend's first page is "0", which the caller loads itself.
     */
    private static final int STARTING_PAGE_INDEX = 0;

    private int currentPage = STARTING_PAGE_INDEX;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /**
     * page is the number of the page to load (1 for the one after the first); totalItemsCount is
     * the list's item count when it was asked for.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fewer items than before means the list was cleared or refreshed: paging starts over,
        // and with no items at all it waits for the first page again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = STARTING_PAGE_INDEX;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }

        // The page asked for (or the first one) has come.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling state plays no part; only the positions in onScroll do.
    }
}
