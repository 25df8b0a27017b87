// Stand-in for the Android support library's ActionBarDrawerToggle (appcompat-v7), which Maven
// Central does not serve. Written from how this app calls it: the (Activity, DrawerLayout,
// Toolbar, int, int) constructor, use as the drawer's listener, and syncState(). It puts a
// DrawerArrowDrawable (three bars) on the toolbar's navigation button, a click on which opens or
// closes the start drawer, and keeps the button's content description (the two string resources)
// matching the drawer's state. The icon does not morph into an arrow.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final DrawerArrowDrawable slider;
    private final int openDescRes;
    private final int closeDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescRes = openDrawerContentDescRes;
        this.closeDescRes = closeDrawerContentDescRes;
        this.slider = new DrawerArrowDrawable(toolbar != null ? toolbar.getContext() : activity);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActionBarDrawerToggle.this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        ActionBarDrawerToggle.this.drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        ActionBarDrawerToggle.this.drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
    }

    /** Sets the navigation icon and its description from the drawer's current state. */
    public void syncState() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(slider);
        }
        updateDescription();
    }

    private void updateDescription() {
        if (toolbar != null) {
            boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
            toolbar.setNavigationContentDescription(open ? closeDescRes : openDescRes);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateDescription();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateDescription();
    }
}
