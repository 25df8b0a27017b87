// Stand-in for the Android support library's SwipeRefreshLayout (support-core-ui), which Maven
// Central does not serve. Written from how this app uses it (setRefreshing): a framework
// FrameLayout around its content child. setRefreshing(true) shows a small spinning ProgressBar at
// the top centre, false hides it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    private ProgressBar spinner;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshing(boolean refreshing) {
        if (spinner == null) {
            if (!refreshing) {
                return;
            }
            spinner = new ProgressBar(getContext());
            int size = Math.round(40 * getResources().getDisplayMetrics().density);
            addView(spinner, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        // Only this call shows the spinner; dragging does nothing.
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        spinner.bringToFront();
    }
}
