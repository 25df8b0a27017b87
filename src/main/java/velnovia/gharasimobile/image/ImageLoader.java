/*
 * Each displayImage call starts its own thread to fetch and decode the bitmap, then posts the
 * result to the main looper. There the view's tag decides whether the bitmap is still wanted.
 * Nothing is cached, so the same URL is downloaded again on every call.
 */
package velnovia.gharasimobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image URL into an ImageView off the UI thread. The view is tagged with the URL, so a
 * recycled row that was given another URL meanwhile keeps its new image. Failures are ignored.
 */
public class ImageLoader {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        // Keeps the application context when one exists, not the caller's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void displayImage(final String url, final ImageView imageView) {
        if (url == null || imageView == null) {
            return;
        }
        // The tag is set before the thread starts, so a later call with another URL overwrites it,
        // and this download's result is then dropped at the check below.
        imageView.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, if a row asked for a.png and then b.png, and a.png arrives
                        // last, the tag is b.png and a.png is discarded.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data that is not an image, and that null makes the
                // caller skip posting.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
