// Stand-in for the Android support library's DrawerLayout (support-core-ui), which Maven Central
// does not serve. Written from how this app calls it. It is a framework FrameLayout (a ViewGroup):
// children without a left/start or right/end android:layout_gravity are the content (the first
// child, match_parent); a child with such a gravity is a drawer, laid out at that edge on top of
// the content and kept INVISIBLE while closed. openDrawer/closeDrawer show/hide it at once (no
// sliding), tell the listeners onDrawerSlide(1 or 0) then onDrawerOpened/onDrawerClosed, and while
// a drawer is open the content is dimmed by the scrim colour and a touch on it closes the drawer.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    /** Callbacks for drawer events. */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    /** A DrawerListener with empty callbacks, to override only the ones needed. */
    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private DrawerListener setListener;
    private int scrimColor = 0x99000000;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the listener given by an earlier setDrawerListener; addDrawerListener ones stay. */
    public void setDrawerListener(DrawerListener listener) {
        if (setListener != null) {
            listeners.remove(setListener);
        }
        setListener = listener;
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Colour drawn over the content while a drawer is open. */
    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    public void openDrawer(int gravity) {
        // A missing or non-drawer view is ignored here, where the library's openDrawer and
        // closeDrawer throw IllegalArgumentException.
        openDrawer(findDrawer(gravity));
    }

    public void openDrawer(View drawer) {
        setOpen(drawer, true);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(findDrawer(gravity));
    }

    public void closeDrawer(View drawer) {
        setOpen(drawer, false);
    }

    public boolean isDrawerOpen(int gravity) {
        return isDrawerOpen(findDrawer(gravity));
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer != null && drawer.getParent() == this && isDrawer(drawer)
                && drawer.getVisibility() == VISIBLE;
    }

    private void setOpen(View drawer, boolean open) {
        if (drawer == null || drawer.getParent() != this || !isDrawer(drawer)
                || isDrawerOpen(drawer) == open) {
            return;
        }
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        invalidate();
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                l.onDrawerOpened(drawer);
            } else {
                l.onDrawerClosed(drawer);
            }
        }
    }

    /** Gravity.LEFT or Gravity.RIGHT for a start/left/end/right gravity, 0 for anything else. */
    private int edge(int gravity) {
        int h = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return h == Gravity.LEFT || h == Gravity.RIGHT ? h : 0;
    }

    private int childEdge(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp == null || lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return edge(lp.gravity);
    }

    private boolean isDrawer(View child) {
        return childEdge(child) != 0;
    }

    private View findDrawer(int gravity) {
        int e = edge(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (e != 0 && childEdge(child) == e) {
                return child;
            }
        }
        return null;
    }

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() == VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** Drawers start closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    /** A touch on the content while a drawer is open closes the drawer and goes no further. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View open = openDrawerView();
        if (open != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            if (x < open.getLeft() || x >= open.getRight() || y < open.getTop() || y >= open.getBottom()) {
                closeDrawer(open);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return openDrawerView() != null || super.onTouchEvent(ev);
    }

    /** Dims each content child with the scrim colour while a drawer is open. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawer(child) && (scrimColor >>> 24) != 0 && openDrawerView() != null) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(scrimColor);
            canvas.restore();
        }
        return result;
    }
}
