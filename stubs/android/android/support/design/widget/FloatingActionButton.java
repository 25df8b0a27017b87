// Stand-in for the Android design library's FloatingActionButton, which Maven Central does not
// serve. The app only finds it by id and sets a click listener, so a framework ImageButton (with
// the icon and background the layout gives it) does the job.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * No show() or hide(), unlike the library's button.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
