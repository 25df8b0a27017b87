// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif). Written from how this
// app uses it (ApiUtil.showLoader: new GifImageView(context), setImageResource, added to the
// WindowManager): a framework ImageView that shows the drawable it is given, and starts it when it
// is animatable (e.g. an AnimationDrawable) once the view is attached. It does not decode GIFs.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Drawable d = getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).start();
        }
    }
}
