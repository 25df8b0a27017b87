/*
 * Fills a spinner of offer packages for two offer types, "sabaoffer" and "mobileoffer", with one
 * row builder used for both the closed view and the dropdown. In both types position 0 is a prompt
 * row, and real offers start at position 1. For "sabaoffer" the package kind comes from marker
 * words in the offer name, and showFirst can collapse one kind to zero height so only the other
 * shows. For "mobileoffer" the kind comes from paidtype and a line-type text is added. Any other
 * offerType leaves the inflated layout unfilled.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * Chooses the branch of getOfferView that fills the row, matched exactly against "sabaoffer"
     * and "mobileoffer".
     */
    private String offerType = "";
    /**
     * "1" hides prepaid offers and "0" hides billed ones. The default "" from the shorter
     * constructor hides none. Only the "sabaoffer" branch reads it.
     */
    private String showFirst = "";
    private Context context;
    private int layoutId;
    private ArrayList<HashMap<String, String>> items;

    public OfferAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> items, String offertype) {
        super(context, layoutId, items);
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
        this.offerType = offertype;
    }

    public OfferAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> items, String offertype, String showfirst) {
        super(context, layoutId, items);
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
        this.offerType = offertype;
        this.showFirst = showfirst;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView priceView;
        TextView typeView;
        TextView anotherView;
        LinearLayout rowLayout;
    }

    /**
     * convertView is ignored and a new row is inflated on every call, so a row shrunk to zero
     * height for a hidden offer is never reused for a visible one.
     */
    public View getOfferView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        HashMap<String, String> item =  items.get(position);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutId, parent, false);

        holder = new ViewHolder();
        holder.titleView = (TextView)row.findViewById(R.id.title);
        holder.priceView = (TextView)row.findViewById(R.id.price);
        holder.typeView = (TextView)row.findViewById(R.id.type);
        holder.anotherView = (TextView)row.findViewById(R.id.another);
        holder.rowLayout = (LinearLayout)row.findViewById(R.id.rel);
        row.setTag(holder);

        // In case of saba offer, show saba offers
        if(offerType.equals("sabaoffer"))
        {
            // The item at position 0 is not read; the row shows a centred prompt in place of an
            // offer.
            if(position == 0)
            {
                holder.titleView.setText("أختر الباقة"); // أختر الباقة
                holder.titleView.setTextColor(Color.parseColor("#1975d7"));
                holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                holder.priceView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.GONE);
            }
            else
            {
                String offer_name = item.get("offer_name");
                // The kind words are removed from the shown name, including both spellings of the
                // billing word, and the kind appears in typeView instead.
                holder.titleView.setText(offer_name.replace("دفع مسبق","").replace("فوتره","").replace("فوترة", "") );
                holder.priceView.setText(item.get("offer_price")+ " YER ");

                // Prepaid is checked first, so a name with both markers counts as prepaid.
                if(offer_name.contains("دفع مسبق")) {
                    // Meaning it's prepaid type
                    holder.typeView.setText("دفع مسبق");

                    if(showFirst.equals("1")) {
                        // Then we must hide offers that are of prepaid type
                        RelativeLayout.LayoutParams hiddenLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        row.setLayoutParams(hiddenLayoutParams);
                        holder.rowLayout.setLayoutParams(hiddenLayoutParams);
                        row.setVisibility(View.GONE);
                    }
                } else if(offer_name.contains("فوترة") || offer_name.contains("فوتره")) {
                    // Otherwise it's fawater paid type
                    holder.typeView.setText("فوترة");
                    if(showFirst.equals("0")) {
                        // Then we must hide offers that are of fawater type
                        RelativeLayout.LayoutParams hiddenLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        row.setLayoutParams(hiddenLayoutParams);
                        row.setVisibility(View.GONE);
                        holder.rowLayout.setLayoutParams(hiddenLayoutParams);
                    }
                } else {
                    // Names with neither marker keep their full text and hide the type label.
                    holder.typeView.setVisibility(View.GONE);
                }
            }

        }

        if(offerType.equals("mobileoffer"))
        {
            // Shown by default for mobile offers, then hidden again on the prompt row.
            holder.anotherView.setVisibility(View.VISIBLE);

            if(position == 0)
            {
                holder.titleView.setText("أختر الباقة");
                holder.titleView.setTextColor(Color.parseColor("#1975d7"));
                holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                holder.priceView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.GONE);
                holder.anotherView.setVisibility(View.GONE);
            }
            else
            {
                String offer_name = item.get("baga_arname");
                holder.titleView.setText(offer_name.replace("دفع مسبق","").replace("فوتره","").replace("فوترة", ""));
                holder.priceView.setText(item.get("baga_price")+ " YER ");

                // Any paidtype that contains "0" counts as prepaid, including values such as "10";
                // all others are labelled as billed.
                if(item.get("paidtype").contains("0")) {
                    // Meaning it's prepaid type
                    holder.typeView.setText("دفع مسبق");
                } else {
                    holder.typeView.setText("فوترة");
                }

                String anotherText = item.get("baga_typeline");
                // 1X is checked before 3G, so a name with both gets only " | 1X". For example,
                // typeline "GSM" with a name ending in "3G" gives "GSM | 3G".
                if(offer_name.contains("1X")) {
                    anotherText += " | 1X" ;
                }
                else if(offer_name.contains("3G")) {
                    anotherText += " | 3G" ;
                }

                holder.anotherView.setText(anotherText);
            }
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown rows and the closed spinner view are built by the same method, so the
        // prompt and the hiding rules apply to both.
        return getOfferView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return getOfferView(position, convertView, parent);
    }
}
