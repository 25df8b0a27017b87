// Stand-in for the Android support library's Toolbar (appcompat-v7), which Maven Central does not
// serve. Written from how this app uses it (setNavigationIcon, setNavigationOnClickListener, and
// as the argument of setSupportActionBar): the framework android.widget.Toolbar does all the work.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
