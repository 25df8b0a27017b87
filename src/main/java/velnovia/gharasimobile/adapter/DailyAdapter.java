/*
 * Renders journal entries as striped rows with a date, a title, an amount, a note, and a print
 * button that opens a printable voucher in WebActivity1. getView inflates a row and caches its
 * views only when no recycled row is given, then rebinds every field and a new click listener from
 * the item at that position. The print listener builds a signed URL from the stored client id and
 * token, a random key and the entry id.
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

public class DailyAdapter extends ArrayAdapter<HashMap<String, String>> {
    Context context;
    int layoutId;
    ArrayList<HashMap<String, String>> items = null;

    public DailyAdapter(Context context,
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

            String daily_id = item.get("daily_id")!=null ? item.get("daily_id") :  "";
            String title = "";
            String daily_toyou = "";
            // A non-empty daily_toyou other than "0" marks a credit entry. It sets the credit
            // label, the amount, and the title with the entry id, so only credit entries get a
            // title.
            if (item.get("daily_toyou") !=null && ! item.get("daily_toyou").isEmpty() && ! item.get("daily_toyou").equals("0")) {
                daily_toyou = "لكم:" + item.get("daily_toyou") + ". ";
                title = "سند قيد دائن رقم " + daily_id;
                amount = item.get("daily_toyou");
            }
            String daily_mustyou = "";
            // This check runs after the credit case, so when both values are set the debit amount
            // wins; for example, daily_toyou 500 and daily_mustyou 200 show 200.
            if (item.get("daily_mustyou") !=null && ! item.get("daily_mustyou").isEmpty() && ! item.get("daily_mustyou").equals("0")) {
                daily_mustyou = "عليكم:" + item.get("daily_mustyou") + ". ";
                amount = item.get("daily_mustyou");

            }
            String daily_note = "";
            if (item.get("daily_note")!=null && ! item.get("daily_note").isEmpty()) {
                daily_note = "البيان:" + item.get("daily_note") + ". ";
            }

            String daily_date = item.get("daily_date") !=null && ! item.get("daily_date").isEmpty() ? item.get("daily_date") : "";
            String description = daily_toyou +  daily_mustyou +  daily_note;
            holder.dateView.setText(daily_date);
            holder.titleView.setText(title);
            // With neither value set, amount stays "" and the label shows no number.
            holder.amountView.setText("المبلغ: "+amount+" ريال يمني ");

        // Both branches write endView, so a recycled row never shows the previous entry's note.
        if( item.get("daily_note") != null && ! item.get("daily_note").equals("")) {
            holder.endView.setText("البيان: " + item.get("daily_note"));
        } else {
            holder.endView.setText("");
        }

        // A new listener is attached on every bind, so the click uses this position's item and not
        // the item the recycled row first showed.
        holder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cid = ApiUtil.getClientInfo(context).get("client_id");
                String token = ApiUtil.getClientInfo(context).get("token");
                String randomkey = ApiUtil.randomAlphaNumeric(8);

                // The sent token is the MD5 of the random key, the stored token and the entry id,
                // joined in that order. The key and the id go into the URL beside it, with
                // type=daily.
                String newtoken = ApiUtil.md5(randomkey+token+ item.get("daily_id"));
                String url = ApiUtil.baseUrl+"App/printsends?cid="+cid+"&token="+newtoken+"&key="+randomkey+"&id="+ item.get("daily_id")+"&type=daily";
                Intent webIntent = new Intent();
                webIntent.setClass(context, WebActivity1.class);
                webIntent.putExtra("url", url);
                context.startActivity(webIntent);
            }
        });

        // Odd positions are tinted and even ones white, reset on every bind for recycled rows.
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
