/*
 * Turns each row map into one TextView of "key: value" lines inside a recycled row layout,
 * alternating white and light grey backgrounds. The layout id passed in must contain a TextView
 * with id txtprcnt, and positions index the same list the ArrayAdapter holds.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of MyPrcntsActivity. The row keys are not known, so each row shows its entries as
 * "key: value" lines. It holds the caller's list, so notifyDataSetChanged shows added rows.
 */
public class PrcntListAdapter extends ArrayAdapter<HashMap<String, String>> {
    Context context;
    int layoutId;
    ArrayList<HashMap<String, String>> items;

    public PrcntListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        TextView textView = (TextView) row.findViewById(R.id.txtprcnt);
        HashMap<String, String> item = items.get(position);
        StringBuilder text = new StringBuilder();
        // HashMap iteration order is unspecified, so rows with the same keys may list them in
        // different orders.
        for (Map.Entry<String, String> entry : item.entrySet()) {
            // The newline goes before every entry except the first, so there is no trailing
            // newline. For example {a=1} gives "a: 1", and an empty map gives empty text.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        textView.setText(text.toString());

        // Both branches set a colour because a recycled row keeps its old background. Odd
        // positions such as 1 and 3 get the grey.
        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#f9f9f9"));
        } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return row;
    }
}
