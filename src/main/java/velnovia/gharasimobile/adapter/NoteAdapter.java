/*
 * Renders note rows from parallel arrays of text, icon name, icon colour and icon background, all
 * indexed by position, together with a list of per-row maps that hold text colours and image
 * settings. Each row shows either a font icon drawn with the fontawesome-webfont.ttf asset
 * typeface, or an image fetched through ImageLoader from ApiUtil.baseUrl when typedisplay is
 * "img". All binding runs in a try block with an empty catch, so an exception at any step stops
 * binding for that row and the row is returned as far as it got.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.image.ImageLoader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteAdapter extends ArrayAdapter<String> {
    Context context;
    int layoutRes;
    String[] texts = null;
    /**
     * Must have at least as many entries as texts, because getView indexes each of them by the
     * same position.
     */
    private String[] icons, colors, backgrounds;
    ArrayList<HashMap<String, String>> items;
    /**
     * One loader per adapter, shared by all rows.
     */
    ImageLoader imageLoader;

    public NoteAdapter(Context context, int layoutRes, String[] texts,
                       String[] colo, String[] icon, String[] backg,
                       ArrayList<HashMap<String, String>> items) {
        super(context, layoutRes, texts);
        this.context = context;
        this.layoutRes = layoutRes;
        this.texts = texts;
        colors = colo;
        icons = icon;
        backgrounds = backg;
        this.items = items;
        imageLoader = new ImageLoader(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NoteHolder holder;

        // A row is inflated and its views are looked up only when there is no recycled view; a
        // recycled row brings its holder from the tag.
        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
            }
            holder = new NoteHolder();
            holder.text = (TextView) row.findViewById(R.id.textnote);
            holder.icon = (TextView) row.findViewById(R.id.txticon);
            holder.image = (ImageView) row.findViewById(R.id.img);

            row.setTag(holder);
        } else {
            holder = (NoteHolder) row.getTag();
        }

        try {

            holder.text.setText(texts[position]);

            // The typeface is created from assets on every bind.
            Typeface font = Typeface.createFromAsset(context.getAssets(),
                    "fontawesome-webfont.ttf");

            // The icon text is looked up as a string resource named by the icon value, and only
            // when that value contains "fa"; otherwise the icon keeps the text and typeface the
            // recycled row already had.
            if (icons[position] != null && !icons[position].isEmpty()
                    && !icons[position].equals("")
                    && icons[position].contains("fa")) {

                holder.icon.setText(ApiUtil.getStringResource(context,
                        icons[position]));

                holder.icon.setTypeface(font);
            }

            // Only values containing "#" are passed to Color.parseColor, for example "#ff0000";
            // anything else falls back to colorBasemain2.
            if (!colors[position].isEmpty() && !colors[position].equals("")
                    && colors[position].contains("#")) {

                holder.icon.setTextColor(Color.parseColor(colors[position]));
            } else {
                holder.icon.setTextColor(ContextCompat.getColor(context, R.color.colorBasemain2));

            }

            // The icon's background must be a GradientDrawable for this cast; the colour is
            // changed on that drawable in place.
            if (!backgrounds[position].isEmpty()
                    && backgrounds[position].contains("#")) {
                ((GradientDrawable) holder.icon.getBackground())
                        .setColor(Color.parseColor(backgrounds[position]));
            }

            // The text colour and text background are applied only when the map value contains
            // "#"; otherwise the row keeps whatever colours it had.
            if (items.get(position).get("text_color") != null
                    && items.get(position).get("text_color").contains("#"))
                holder.text.setTextColor(Color.parseColor(items.get(position)
                        .get("text_color")));
            if (items.get(position).get("text_background") != null
                    && items.get(position).get("text_background")
                    .contains("#"))
                holder.text.setBackgroundColor(Color.parseColor(items.get(
                        position).get("text_background")));

            String typedisplay = items.get(position).get("typedisplay");
            if (typedisplay != null && typedisplay.equals("img")) {
                holder.icon.setVisibility(View.GONE);

                String pathImg = items.get(position).get("path_img");

                // Only paths containing "jpg" are loaded; '@' and ".." are removed before the path
                // is appended to ApiUtil.baseUrl.
                if (pathImg != null && !pathImg.equals("")
                        && pathImg.contains("jpg")) {
                    // For example, "@../img/a.jpg" becomes "/img/a.jpg" before it is appended to
                    // the base URL.
                    String imagePath = pathImg.replace("@", "").replace("..", "");
                    holder.image.setVisibility(View.VISIBLE);

                    imageLoader.displayImage(ApiUtil.baseUrl + imagePath, holder.image);

                } else {
                    // Without a usable image path, the row falls back to showing the icon.
                    holder.image.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.image.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }

        return row;
    }

    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    public static class NoteHolder {
        public TextView text;
        public TextView icon;

        ImageView image;
    }
}
