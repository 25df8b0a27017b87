/*
 * Renders payment records as striped rows with a date, an amount and a note, plus a print button
 * that opens a printable receipt in WebActivity1 through a signed URL. getView inflates a row and
 * caches its child views only when no recycled row is given, then rebinds every field and a new
 * click listener for the item at that position. It follows the same pattern as DailyAdapter but
 * reads the paids_ keys and sends type=paids.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.WebActivity1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentAdapter extends ArrayAdapter<HashMap<String, String>> {
    Context context;
    int layoutId;
    ArrayList<HashMap<String, String>> items = null;

    public PaymentAdapter(Context context,
                        int layoutResourceId, ArrayList<HashMap<String, String>> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        HashMap<String, String> item =  items.get(position);


        String amount = "";

        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);

            }
            holder = new ViewHolder();
            holder.dateView = (TextView)row.findViewById(R.id.datetime);
            holder.titleView = (TextView)row.findViewById(R.id.title);
            holder.printButton = (Button)row.findViewById(R.id.print);
            holder.endView = (TextView)row.findViewById(R.id.payan);
            holder.amountView = (TextView)row.findViewById(R.id.amount);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        String paids_id = item.get("paids_id")!=null ? item.get("paids_id") :  "";
        // The amount is used as stored, with no zero check; a missing paids_amount appears as the
        // text "null" after concatenation.
        amount = item.get("paids_amount");

        String paids_note = "";
        if (item.get("paids_note") !=null && ! item.get("paids_note").isEmpty()) {
            paids_note = "البيان:" + item.get("paids_note") + ". ";
        }

        String paids_date = item.get("paids_date") !=null && ! item.get("paids_date").isEmpty() ? item.get("paids_date") : "";

        holder.dateView.setText(paids_date);
        // The title is cleared on every bind, so a recycled row never shows stale text.
        holder.titleView.setText("");
        holder.amountView.setText("المبلغ: "+amount+" ريال يمني ");

        // Both branches write endView, so a recycled row does not keep the previous note.
        if( item.get("paids_note") != null && ! item.get("paids_note").equals("")) {
            holder.endView.setText("البيان: " + item.get("paids_note"));
        } else {
            holder.endView.setText("");
        }


        // Rebound on every bind, so the click reads this position's paids_id.
        holder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cid = ApiUtil.getClientInfo(context).get("client_id");
                String token = ApiUtil.getClientInfo(context).get("token");
                String randomkey = ApiUtil.randomAlphaNumeric(8);

                // The token is the MD5 of the 8-character random key, the stored token and the
                // payment id, joined in that order. The key and the id are also sent in the URL.
                String newtoken = ApiUtil.md5(randomkey+token+item.get("paids_id"));

                String url = ApiUtil.baseUrl+"App/printsends?cid="+cid+"&token="+newtoken+"&key="+randomkey+"&id="+ item.get("paids_id")+"&type=paids";
                Intent webIntent = new Intent();
                webIntent.setClass(context, WebActivity1.class);
                webIntent.putExtra("url", url);
                context.startActivity(webIntent);
            }
        });

        // Odd positions are tinted and even ones white, reset on each bind for recycled rows.
        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#FFE5EDED"));  } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }


        return row;
    }

    public static class ViewHolder {
        public TextView dateView;
        public TextView titleView;
        public Button printButton;
        public TextView endView;
        public TextView amountView;
    }
}
