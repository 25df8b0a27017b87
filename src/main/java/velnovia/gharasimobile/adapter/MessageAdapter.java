/*
 * Binds chat messages, each held as a string map, to list rows and reuses inflated rows through a
 * MessageHolder kept in the row tag. getView fills the text and date, shows a pending or sent icon
 * depending on whether msg_id is set, and shows a read mark on the client's own seen messages. It
 * puts the bubble on the right with in_message_bg when type equals "c_" plus msg_from, and on the
 * left otherwise. Clicking the bubble opens a dialog whose delete action posts client_id, key and
 * msg_id to android/delMsg through a ServerTask, then removes the row from the messages list and
 * refreshes the adapter.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * Must be an Activity, because getView casts it to get its LayoutInflater.
     */
    Context context;
    int layoutRes;
    /**
     * Each bubble click replaces this dialog, and the cancel and delete listeners dismiss
     * whichever dialog the field holds at that moment.
     */
    public Dialog dialog;
    /**
     * The same list object handed to ArrayAdapter, so removing an entry from it in the delete
     * handler also changes the adapter's count.
     */
    ArrayList<HashMap<String, String>> messages = null;

    public MessageAdapter(Context context, int layoutRes,
                          ArrayList<HashMap<String, String>> messages) {
        super(context, layoutRes, messages);
        this.context = context;
        this.layoutRes = layoutRes;
        this.messages = messages;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MessageHolder holder;

        HashMap<String, String> message = messages.get(position);

        // A row is inflated and its views are looked up only when there is no recycled view; a
        // recycled row brings its cached holder from the tag.
        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
            }
            holder = new MessageHolder();

            holder.text = (TextView) row.findViewById(R.id.singlmsgchat);
            holder.date = (TextView) row.findViewById(R.id.singldmsgchat);
            holder.errorMsg = (TextView) row.findViewById(R.id.singlerrormsg);
            holder.container = (LinearLayout) row
                    .findViewById(R.id.contentWithBackground);
            holder.errorDate = (TextView) row.findViewById(R.id.singlerrormsgd);
            row.setTag(holder);
        } else {
            holder = (MessageHolder) row.getTag();
        }

        holder.text.setText(message.get("msg_text").toString());
        holder.date.setText(message.get("msg_date_posted").toString());
        String owner = message.get("type").toString();
        String from = message.get("msg_from").toString();

        // A missing or empty msg_id becomes "0", which marks the message as not yet sent and is
        // also the value parsed into id below.
        final String msgId = message.get("msg_id") != null
                && !message.get("msg_id").equals("") ? message
                .get("msg_id").toString() : "0";

        String isseen = message.get("isseen").toString();

        // msg_id must hold an integer; the parsed value becomes the view id of the delete button
        // in the dialog.
        int id = Integer.parseInt(msgId);

        if (msgId.equals("0")) {
            holder.errorMsg.setBackgroundResource(R.drawable.ic_send_pinding);
        } else {
            holder.errorMsg.setBackgroundResource(R.drawable.ic_true);
        }
        // The read mark is shown only for the client's own message when isseen is "1"; other rows
        // clear it, since a recycled row may still carry it.
        if (owner.equals("c_"
                + ApiUtil.getClientInfo(context).get("client_id")
                .toString()) && isseen.equals("1")) {
            holder.errorDate.setBackgroundResource(R.drawable.ic_true);
        } else {
            holder.errorDate.setBackgroundResource(0);
        }

        // For example, type "c_42" with msg_from "42" is right-aligned with in_message_bg, and any
        // other pair is left-aligned with out_message_bg.
        if (owner.equals("c_" + from)) {
            holder.container.setBackgroundResource(R.drawable.in_message_bg);
            holder.container.setGravity(Gravity.RIGHT);

            // New LayoutParams are set on every bind, so a recycled row never keeps the alignment
            // of the message it showed before.
            LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.RIGHT;

            holder.container.setLayoutParams(layoutParams);
        } else {
            holder.container.setBackgroundResource(R.drawable.out_message_bg);
            holder.container.setGravity(Gravity.LEFT);

            LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.LEFT;

            holder.container.setLayoutParams(layoutParams);
        }

        // The listener is set again on every bind, so it captures this row's position and msgId
        // rather than those of the row's earlier message.
        holder.container
                .setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog = new Dialog(context);
                        dialog.setContentView(R.layout.item_dialog_chat);

                        TextView msgdel = (TextView) dialog
                                .findViewById(R.id.delmsgchat);

                        TextView cancel = (TextView) dialog
                                .findViewById(R.id.cancelmsgchat);

                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        msgdel.setId(id);

                        msgdel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HashMap<String, String> postData = new HashMap<String, String>();
                                postData.put("client_id", ApiUtil
                                        .getClientInfo(context).get(
                                                "client_id"));
                                postData.put("key", ApiUtil.apiKey);
                                postData.put("msg_id", msgId);

                                String[] pair = ApiUtil.makePair(
                                        "android/delMsg", "POST");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    ServerTask task = new ServerTask(context,
                                            postData, null, null, "delmsg");
                                    task.execute(pair);
                                } else {
                                    ServerTask task = new ServerTask(context,
                                            postData, null, null, "delmsg");
                                    task.execute(pair);
                                }
                                // The row is removed by the position captured at bind time, right
                                // after the task is started and without waiting for its result;
                                // notifyDataSetChanged then rebinds the rows under their new
                                // positions.
                                messages.remove(position);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    }
                });
        return row;
    }

    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    private static class MessageHolder {
        public TextView text;
        public TextView date;
        public TextView errorMsg;
        public LinearLayout container;
        public TextView errorDate;
    }

}
