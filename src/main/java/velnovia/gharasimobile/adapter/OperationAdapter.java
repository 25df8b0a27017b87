/*
 * Binds operation records, each held as a string map, to list rows inside an OpsActivity, which
 * the constructor requires by casting the context. getView builds a title and an Arabic summary
 * from optional fields, alternates the row background, picks a status icon, and tags the delete
 * and edit buttons with strings such as "del_17" and "edit_17_3". The shared clickListener splits
 * these tags on "_" to decide whether to confirm and post a delete to android/delete or to open
 * OperationActivity. The title, summary and message views open DetailActivity or ChatActivity with
 * the item's opitem_id, and print opens WebActivity1 on a signed URL. Binding row 0 also writes
 * that row's posted date into the activity's dateText.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.ChatActivity;
import velnovia.gharasimobile.DetailActivity;
import velnovia.gharasimobile.OperationActivity;
import velnovia.gharasimobile.OpsActivity;
import velnovia.gharasimobile.R;
import velnovia.gharasimobile.WebActivity1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class OperationAdapter extends ArrayAdapter<HashMap<String, String>> {

    ArrayList<HashMap<String, String>> items = null;
    private Context context;
    private int layoutRes;
    /**
     * The context cast to OpsActivity; getView writes into its dateText field.
     */
    private OpsActivity opsActivity;

    public OperationAdapter(Context context, int layoutRes,
                            ArrayList<HashMap<String, String>> items) {
        super(context, layoutRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        opsActivity = (OpsActivity) context;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final HashMap<String, String> item = items.get(position);

        OperationHolder holder;

        // A row is inflated and its holder built only when there is no recycled view; otherwise
        // the holder comes from the row's tag.
        if (convertView == null) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);
            }
            holder = new OperationHolder();

            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.spans = (TextView) convertView.findViewById(R.id.item_spans);
            holder.actions = (LinearLayout) convertView
                    .findViewById(R.id.linactions);
            holder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.imgdeleteItem);
            holder.editButton = (ImageView) convertView
                    .findViewById(R.id.imgeditItem);
            holder.messageButton = (ImageView) convertView
                    .findViewById(R.id.imgmsgItem);
            holder.printButton = (ImageView) convertView
                    .findViewById(R.id.imgprintItem);

            holder.eventStatus = (TextView) convertView
                    .findViewById(R.id.txteventimgm);
            holder.checkStatusButton = (Button) convertView.findViewById(R.id.btncheckstatus);

            convertView.setTag(holder);
        } else {
            holder = (OperationHolder) convertView.getTag();
        }
        final String title;

        // The title is a non-empty operation_name, or else opitem_name_op, or else "". When
        // operation_name is present but empty, the title is "" without falling back to
        // opitem_name_op.
        if (item.containsKey("operation_name")
                && item.get("operation_name") != null) {
            if (!item.get("operation_name").toString().equals("")
                    && item.get("operation_name").toString() != null)
                title = item.get("operation_name").toString();
            else
                title = "";
        } else
            if (item.containsKey("opitem_name_op")
                    && item.get("opitem_name_op") != null)
                title = item.get("opitem_name_op").toString();
            else
                title = "";
        holder.title.setText(title);
        String typeoperation = item.get("opitem_typeoperation") != null ? item
                .get("opitem_typeoperation").toString() : "";

        // opitem_id must hold an integer: a missing value becomes "", which Integer.parseInt
        // rejects with a NumberFormatException.
        String itemId = item.get("opitem_id") != null ? item.get("opitem_id").toString() : "";
        int opitem_id = Integer.parseInt(itemId);

        final String string_typeop;

        // Only type codes "1" and "2" get a label; any other code leaves the label empty, so no
        // type segment is added to the summary.
        if (typeoperation.equals("1")) {
            string_typeop = "شريحة";
        } else if (typeoperation.equals("2")) {
            string_typeop = "برمجة";
        } else {
            string_typeop = "";
        }

        String opitem_name = item.get("opitem_name") != null ? item
                .get("opitem_name").toString() : "";
        String opitem_number_sim = item.get("opitem_number_sim") != null ? item
                .get("opitem_number_sim").toString() : "";
        String opitem_number_reg = item.get("opitem_number_reg") != null ? item
                .get("opitem_number_reg").toString() : "";
        String opitem_date_issue = item.get("opitem_date_issue") != null ? item
                .get("opitem_date_issue").toString() : "";
        String opitem_tel = item.get("opitem_tel") != null ? item.get(
                "opitem_tel").toString() : "";

        // "1" maps to the ready label and any other value to the not-ready label; a missing key
        // gives "", so the readiness segment is skipped.
        String isDone = item.get("opitem_isDone") != null ? (item.get(
                "opitem_isDone").toString().equals("1") ? "جاهز" : "غير جاهز") : "";
        String isSeen = item.get("opitem_isSeen") != null ? (item.get(
                "opitem_isSeen").toString().equals("1") ? "ملغي" : "مقيد") : "";

        String price = item.get("opitem_price") != null ? item
                .get("opitem_price").toString() : "";
        String another = item.get("opitem_anothersum") != null ? item
                .get("opitem_anothersum").toString() : "";

        String isruning = item.get("opitem_runningbyuser") != null ? item
                .get("opitem_runningbyuser").toString() : "";

        String info = "";

        // The background is set on every bind because rows are recycled: odd positions get the
        // tint and even positions get white.
        if (position % 2 == 1) {
            convertView.setBackgroundColor(Color.parseColor("#dbe6d4"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // Each non-empty field is appended with its Arabic label. For example, price "50" and type
        // "1" give " السعر: 50 النوع: شريحة ".
        if (!price.equals("") && price != null)
            info += "" + " السعر: " + price + " ";

        // An advance of "0" is treated the same as an empty one and left out.
        if (!another.equals("") && another != null && !another.equals("0"))
            info += " سلفة: " + another + " ";

        if (!string_typeop.equals("") && string_typeop != null)
            info += "النوع: " + string_typeop + " ";
        if (!opitem_name.equals("") && opitem_name != null)
            info += " الزبون: " + opitem_name + " ";
        if (!opitem_tel.equals("") && opitem_tel != null)
            info += "  التلفون: " + opitem_tel + " ";

        if (!opitem_number_reg.equals("") && opitem_number_reg != null)
            info += " رقم البطاقة: " + opitem_number_reg + " ";
        if (!opitem_number_sim.equals("") && opitem_number_sim != null)
            info += " رقم الشريحة: " + opitem_number_sim + " ";
        // The value "0000-00-00" is treated as no issue date.
        if (!opitem_date_issue.equals("") && opitem_date_issue != null
                && !opitem_date_issue.equals("0000-00-00"))
            info += " تأريخ الاصدار: " + opitem_date_issue + " ";

        if (!isDone.equals("") && isDone != null)
            info += " الجاهزية: " + isDone + " ";
        if (!isSeen.equals("") && isSeen != null) {
        }

        holder.spans.setText(info);

        // The row position is stored as the delete button's view id, and the clickListener reads
        // it back as position_del.
        holder.deleteButton.setId(position);
        holder.deleteButton.setTag("del_" + itemId);
        // The item must contain opitem_operation_id, because toString is called on it directly;
        // its value becomes the third part of the edit tag.
        holder.editButton.setTag("edit_" + itemId + "_"
                + item.get("opitem_operation_id").toString());
        holder.messageButton.setTag("msg_" + itemId);
        holder.printButton.setTag("print_" + itemId);

        // Only delete and edit go through the shared clickListener; the other views get their own
        // listeners below.
        holder.deleteButton.setOnClickListener(clickListener);
        holder.editButton.setOnClickListener(clickListener);

        // The button is tagged with the numeric item id; no listener is set on it here.
        holder.checkStatusButton.setTag(opitem_id);
        String pattern = "E" + "\u066C" + " MMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String posted = sdf.format(ApiUtil
                .parseDate(item.get("opitem_date_posted")));
        // The single activity field shows the date of the list's first row.
        if (position == 0)
            opsActivity.dateText.setText(posted);


        // A done item shows the done icon regardless of the seen flag; seen takes precedence over
        // running state otherwise. Only a seen item shows the status-check button.
        holder.checkStatusButton.setVisibility(View.GONE);
        // opitem_isDone and opitem_isSeen must both be present, because equals is called on them
        // directly. For example, isDone "0", isSeen "0" and runningbyuser "0" give the queued
        // icon, while a runningbyuser of "5" gives the running icon.
        if (item.get("opitem_isDone").equals("1")) {
            holder.eventStatus.setBackgroundResource(R.drawable.ic_true_done);
        } else {
            if (item.get("opitem_isSeen").equals("1")) {
                holder.eventStatus.setBackgroundResource(R.drawable.ic_true_ban);
                holder.checkStatusButton.setVisibility(View.VISIBLE);
            } else if (isruning.equals("0")) {
                holder.eventStatus.setBackgroundResource(R.drawable.ic_true_que);
            } else if (item.get("opitem_isDone").equals("0")
                    && !item.get("opitem_isSeen").equals("1")) {
                holder.eventStatus
                        .setBackgroundResource(R.drawable.ic_true_running);
            } else {
                holder.eventStatus.setBackgroundResource(R.drawable.ic_true_que);
            }
        }

        holder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("listData", item);
                intent.putExtra("opitem_id", item.get("opitem_id").toString());
                intent.setClass(context, DetailActivity.class);

                context.startActivity(intent);

            }
        });

        // The chat screen receives the item id and the title computed above.
        holder.messageButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("opitem_id", item.get("opitem_id").toString());
                intent.putExtra("operation_name", title);
                intent.setClass(context, ChatActivity.class);
                context.startActivity(intent);
            }
        });

        // The whole item map is passed as listData, together with its id.
        holder.spans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("listData", item);
                intent.putExtra("opitem_id", item.get("opitem_id").toString());
                intent.setClass(context, DetailActivity.class);

                context.startActivity(intent);

            }
        });

        // The title opens the same detail screen but passes only the id.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("opitem_id", item.get("opitem_id").toString());
                intent.setClass(context, DetailActivity.class);
                context.startActivity(intent);

            }
        });

        holder.printButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The client id and the stored token both come from ApiUtil.getClientInfo for this
                // context.
                String cid = ApiUtil.getClientInfo(context).get(
                        "client_id");
                String token = ApiUtil.getClientInfo(context).get(
                        "token");

                // The print page is opened with a token signed by a random key
                String key = ApiUtil.randomAlphaNumeric(8);
                // The token is md5 of key + stored token + item id. For example, a key of
                // "a1b2c3d4" with item id "17" hashes "a1b2c3d4" + token + "17", and the same key
                // travels in the query as key, next to cid and id.
                token = ApiUtil.md5(key + token + item.get("opitem_id"));
                String url = ApiUtil.baseUrl
                        + "App/printsends?cid="
                        + cid
                        + "&token="
                        + token
                        + "&key="
                        + key
                        + "&id="
                        + item.get("opitem_id");
                Intent intent = new Intent();
                intent.setClass(context, WebActivity1.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });
        // The row's own view id is the numeric item id.
        convertView.setId(opitem_id);
        return convertView;
    }

    /**
     * Reads the view's tag as type_id or type_id_operation; split[1] always exists for the tags
     * set in getView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            String[] split = String.valueOf(view.getTag()).split("_");

            String tag = split[0];
            final String id = split[1];

            if (tag.equals("del")) {
                // The row position stored as the view id in getView.
                final int position = view.getId();
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        HashMap<String, String> postData = new HashMap<String, String>();
                                        postData.put("client_id", ApiUtil
                                                .getClientInfo(context).get(
                                                        "client_id"));
                                        postData.put("key", ApiUtil.apiKey);
                                        postData.put("opitem_id", id);
                                        // The position is sent along with the id to a ServerTask
                                        // tagged "deleteitem"; this listener does not change the
                                        // items list itself.
                                        postData.put("position_del",
                                                String.valueOf(position));

                                        String[] pair = ApiUtil.makePair(
                                                "android/delete", "POST");
                                        ServerTask task = new ServerTask(
                                                context, postData, null,
                                                null, "deleteitem");

                                        task.execute(pair);
                                    }
                                }).setNegativeButton("الغاء", null).show();
            }

            // split[2] is present only in edit tags and is passed on as op_id.
            if (tag.equals("edit")) {
                Intent intent = new Intent();
                intent.setClass(context, OperationActivity.class);
                intent.putExtra("opitem_id", id);
                intent.putExtra("op_id", split[2]);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    private static class OperationHolder {
        public TextView title;
        public TextView spans;
        public LinearLayout actions;
        public ImageView deleteButton;
        public ImageView editButton;
        public ImageView messageButton;
        public ImageView printButton;
        public TextView eventStatus;
        public Button checkStatusButton;
    }
}
