/*
 * Binds each client record, a map of string fields such as "name_f", "tel" and "active", to a list
 * row with a trade name, a contact line, an avatar or initial letter, and a set of action buttons.
 * getView reuses the ClientViewHolder kept in a recycled row's tag, then refills every view from
 * the record at that position. Each button gets a tag string that packs the client fields it
 * needs, separated by "@", so a click handler can read the client from the clicked view alone.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.image.ImageLoader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ClientAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {

    private Context context;
    private int layoutId;
    private ArrayList<LinkedHashMap<String, String>> items;
    private String selection;
    /**
     * Built once in the constructor from the same context, and used for the avatar of every row.
     */
    ImageLoader imageLoader;

    public ClientAdapter(Context context, int layoutId, ArrayList<LinkedHashMap<String, String>> items, String selection) {
        super(context, layoutId, items);
        this.selection = "-1";
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        this.selection = selection;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ClientViewHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are cached in a holder in the row's tag, which lets later binds skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            holder = new ClientViewHolder();
            holder.nameView = (TextView)row.findViewById(R.id.tradename);
            holder.descView = (TextView)row.findViewById(R.id.desc);
            holder.imageView = (ImageView)row.findViewById(R.id.roundedImageView);
            holder.initialView = (TextView) row.findViewById(R.id.icon);
            holder.setDeviceButton = (Button)row.findViewById(R.id.setdevicebtn);
            holder.activateButton = (Button)row.findViewById(R.id.activatebtn);
            holder.resetPassButton = (Button)row.findViewById(R.id.rstpassbtn);
            holder.infoButton = (Button)row.findViewById(R.id.infobtn);
            holder.unactivateButton = (Button)row.findViewById(R.id.unactivatebtn);
            holder.transferButton = (Button)row.findViewById(R.id.btntransf);
            holder.reportButton = (Button)row.findViewById(R.id.btnreport);
            row.setTag(holder);

        } else {
            holder = (ClientViewHolder) row.getTag();
        }

            holder.nameView.setText(items.get(position).get("name_f")); // الاسم التجاري
            holder.descView.setText(items.get(position).get("name")+ " "+"الموبايل: " + items.get(position).get("tel"));

            // لجلب الصورة الشخصية
            String path_img = items.get(position).get("path_img");
            String name = items.get(position).get("name");
            String name_f = items.get(position).get("name_f");
            // The initial is the first character of the trade name, so name_f must be present and
            // non-empty; an empty string makes substring throw.
            String icon = name_f.substring(0,1);
            String client_id = items.get(position).get("client_id");
            String tel = items.get(position).get("tel");
            String email = items.get(position).get("email");
            String notes = items.get(position).get("notes");
            String active = items.get(position).get("active");
            String device_number = items.get(position).get("device_number");

            // Only the exact value "1" reads as active in the info text.
            String status_w = (active.equals("1") ? "فعال" : "غير فعال");

            holder.infoButton.setTag("رقم الحساب: "+ client_id+"@الاسم الرباعي: "+ name+"@الاسم التجاري: "+ name_f+"@ الموبايل: "+ tel +"@اسم الدخول: "+email+"@العنوان: "+notes +"@الحالة: "+ status_w +"@ارقام الاجهزة المصرحة:"+ device_number);
            holder.initialView.setText(icon);
            holder.setDeviceButton.setTag(name+"@"+client_id+"@"+device_number);
            // These two tags differ only in their suffix, so a shared handler can tell the actions
            // apart; for example, client 12 with active "0" gives "12@0@act" and "12@0@unact".
            holder.activateButton.setTag(client_id+"@"+active+"@act");
            holder.unactivateButton.setTag(client_id+"@"+active+"@unact");
            holder.resetPassButton.setTag(client_id);
            holder.transferButton.setTag(client_id);
            holder.reportButton.setTag(client_id+"@"+name+"/ "+name_f);

            // Exactly one toggle button is shown: "0" shows activate and any other value shows
            // unactivate. Both visibilities are set each time because a recycled row may hold the
            // opposite state.
            if(active.equals("0"))
            {
                holder.activateButton.setVisibility(View.VISIBLE);
                holder.unactivateButton.setVisibility(View.GONE);
            }
            else {

                holder.activateButton.setVisibility(View.GONE);
                holder.unactivateButton.setVisibility(View.VISIBLE);

            }


            // path_img must be non-null. Only paths that contain "jpg" are loaded, and empty or
            // other paths fall back to the initial letter. Every branch sets both views, so a
            // recycled row never keeps the previous client's picture.
            if( ! path_img.equals(""))
            {
                if(path_img.contains("jpg")) {
                    // Removing "@" and then ".." turns "@../uploads/a.jpg" into "/uploads/a.jpg",
                    // which is appended to ApiUtil.baseUrl.
                    path_img = path_img.replace("@", "");
                    path_img = path_img.replace("..", "");
                    imageLoader.displayImage(ApiUtil.baseUrl+ path_img, holder.imageView);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.initialView.setVisibility(View.GONE);
                }
                else
                {
                    holder.imageView.setVisibility(View.GONE);
                    holder.initialView.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.imageView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
            }


        // Odd positions are light grey and even ones white. The colour is reset on every bind
        // because recycled rows move between positions.
        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#f9f9f9"));  } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        return row;
    }

    /**
     * Cached child views of one inflated row, stored in the row tag and read back when the row is
     * recycled.
     */
    private class ClientViewHolder {
        private TextView nameView;
        private TextView descView;
        private ImageView imageView;
        private TextView initialView;

        private Button setDeviceButton;
        private Button activateButton;
        private Button resetPassButton;
        private Button infoButton;
        private Button unactivateButton;
        private Button transferButton;
        private Button reportButton;

    }
}
