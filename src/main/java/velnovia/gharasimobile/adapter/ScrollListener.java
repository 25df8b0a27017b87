package velnovia.gharasimobile.adapter;

import android.widget.AbsListView;

/**
 * Calls onLoadMore and onScroll once, the first time the list end is reached after the user has
 * scrolled. A subclass overrides the hook it needs. Screens install a fresh listener after each
 * page, so each page can ask for the next one once.
 */
public abstract class ScrollListener implements AbsListView.OnScrollListener {
    private boolean userScrolled = false;
    private boolean fired = false;

    public ScrollListener() {
    }

    /**
     * Called once when the end of the list is reached.
     */
    public void onLoadMore(int firstVisibleItem, int totalItemCount) {
    }

    /**
     * Called once when the end of the list is reached.
     */
    public void onScroll(int firstVisibleItem, int visibleItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a drag or fling sets this. The onScroll calls made while a short first page is laid
        // out do not load more.
        if (scrollState != SCROLL_STATE_IDLE) {
            userScrolled = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // fired is never reset, so the next page needs a new listener. An empty list never fires.
        if (fired || !userScrolled || totalItemCount <= 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            fired = true;
            onLoadMore(firstVisibleItem, totalItemCount);
            onScroll(firstVisibleItem, visibleItemCount);
        }
    }
}
