// Stand-in for the Android support library's ActionBar (appcompat-v7), which Maven Central does
// not serve. Written from how this app calls it: only the members the app uses, each passed on to
// the framework android.app.ActionBar that AppCompatActivity.getSupportActionBar() wraps.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setElevation(float elevation) {
        bar.setElevation(elevation);
    }

    public void setDisplayOptions(int options) {
        bar.setDisplayOptions(options);
    }

    public void setCustomView(View view) {
        bar.setCustomView(view);
    }

    public void setBackgroundDrawable(Drawable d) {
        bar.setBackgroundDrawable(d);
    }

    public void hide() {
        bar.hide();
    }
}
