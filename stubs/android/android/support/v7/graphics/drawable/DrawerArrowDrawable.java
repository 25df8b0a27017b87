// Stand-in for the Android support library's DrawerArrowDrawable (appcompat-v7), which Maven
// Central does not serve. The app only creates it with a Context and sets it as a Toolbar's
// navigation icon, so this is a framework Drawable that draws the three-bar "menu" icon (24dp,
// in the theme's colorControlNormal, or white). It does not animate into an arrow.
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public DrawerArrowDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(24 * density);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Three bars of 18/24 width and 2/24 height, centred, 5/24 apart (the material menu icon).
        float unit = Math.min(b.width(), b.height()) / 24f;
        float left = b.exactCenterX() - 9 * unit;
        float right = b.exactCenterX() + 9 * unit;
        float cy = b.exactCenterY();
        for (int i = -1; i <= 1; i++) {
            float y = cy + i * 5 * unit;
            canvas.drawRect(left, y - unit, right, y + unit, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
