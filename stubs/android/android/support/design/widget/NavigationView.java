// Stand-in for the Android design library's NavigationView, which Maven Central does not serve.
// Written from how this app uses it (getMenu, getHeaderView, setNavigationItemSelectedListener,
// setItemIconTintList, OnNavigationItemSelectedListener). It is a framework FrameLayout holding a
// vertical, scrolling list: the header layout, then one clickable TextView row per visible menu
// item (icon at the start; a sub-menu gives a plain title row followed by its items' rows).
// The layout names the menu and the header with app:menu and app:headerLayout (declared in the
// app's res/values/attrs.xml); they are read by name from the AttributeSet. The menu is inflated
// into a real android.view.Menu (a PopupMenu's) with MenuInflater. The rows are rebuilt each time
// the view is shown, so item changes made through getMenu() (e.g. setVisible) appear then.
// Without an android:background the view is white, so it hides the content it covers.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final LinearLayout list;
    private final List<View> headers = new ArrayList<>();
    private final List<View> rows = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;
    private ColorStateList iconTint;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int menuRes = 0;
        int headerRes = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("menu".equals(name)) {
                    menuRes = attrs.getAttributeResourceValue(i, 0);
                } else if ("headerLayout".equals(name)) {
                    headerRes = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menu = new PopupMenu(context, this).getMenu();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        if (headerRes != 0) {
            View header = LayoutInflater.from(context).inflate(headerRes, list, false);
            headers.add(header);
            list.addView(header);
        }
        refreshRows();
    }

    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        return headers.get(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Tint for the row icons; null keeps the icons' own colours. */
    public void setItemIconTintList(ColorStateList tint) {
        iconTint = tint;
        refreshRows();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Menu changes show only when the view becomes visible again; the library view redraws as
        // soon as the menu changes.
        if (visibility == VISIBLE && isShown()) {
            refreshRows();
        }
    }

    /** Replaces the item rows (the headers stay) with rows for the menu's visible items. */
    private void refreshRows() {
        if (list == null || menu == null) {
            return; // called from the superclass constructor
        }
        for (View row : rows) {
            list.removeView(row);
        }
        rows.clear();
        addRows(menu);
    }

    private void addRows(Menu m) {
        for (int i = 0; i < m.size(); i++) {
            final MenuItem item = m.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.hasSubMenu()) {
                TextView title = newRow(item.getTitle(), null);
                title.setTextColor(Color.GRAY);
                addRows(item.getSubMenu());
                continue;
            }
            Drawable icon = item.getIcon();
            if (icon != null && iconTint != null) {
                icon = icon.mutate();
                icon.setTintList(iconTint);
            }
            TextView row = newRow(item.getTitle(), icon);
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener's return value is ignored and no item becomes checked,
                        // unlike the design library, where returning true marks the item selected.
                        listener.onNavigationItemSelected(item);
                    }
                }
            });
        }
    }

    private TextView newRow(CharSequence text, Drawable icon) {
        float dp = getResources().getDisplayMetrics().density;
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.BLACK);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        row.setMinHeight(Math.round(48 * dp));
        int pad = Math.round(16 * dp);
        row.setPaddingRelative(pad, 0, pad, 0);
        if (icon != null) {
            int size = Math.round(24 * dp);
            icon.setBounds(0, 0, size, size);
            row.setCompoundDrawablesRelative(icon, null, null, null);
            row.setCompoundDrawablePadding(Math.round(32 * dp));
        }
        rows.add(row);
        list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
