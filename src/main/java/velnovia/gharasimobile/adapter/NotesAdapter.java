/*
 * Shows client notifications as striped rows with a date, text and a delete icon. Tapping the text
 * can open a related item, and tapping the icon asks for confirmation and then deletes the
 * notification on the server. getView binds each field from the map at that position and treats
 * missing keys as empty strings. The delete runs a ServerTask tagged "deletenote" whose
 * resultListener is the NotesActivity passed to the constructor. The row position is recorded both
 * in the request as position_del and in NotesActivity.selectedPosition.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.DetailActivity;
import velnovia.gharasimobile.NotesActivity;
import velnovia.gharasimobile.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesAdapter extends ArrayAdapter<HashMap<String, String>> {
    Context context;
    int layoutId;
    ArrayList<HashMap<String, String>> items = null;
    /**
     * Set as the delete task's resultListener, so it receives the server's answer.
     */
    public NotesActivity activity;

    public NotesAdapter(Context context,
                          int layoutResourceId, ArrayList<HashMap<String, String>> items, NotesActivity activity) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutId = layoutResourceId;
        this.items = items;

        this.activity = activity;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        final HashMap<String, String> map =  items.get(position);

        // Only new rows are inflated and get a holder; recycled rows reuse the holder from their
        // tag.
        if (convertView == null) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutId, parent, false);

            }
            holder = new ViewHolder();
            holder.dateView = (TextView)row.findViewById(R.id.datenote);
            holder.noteView = (TextView)row.findViewById(R.id.textnote);
            holder.deleteIcon = (ImageView)row.findViewById(R.id.imgdeletenote);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        if(map.get("notes_id") !=null)
        {
            String notes_id =  map.get("notes_id").toString();
        }
        String nc_id = map.get("nc_id") !=null? map.get("nc_id").toString() : "" ;

        String notes_text = map.get("notes_text") !=null? map.get("notes_text").toString() : ""  ;

        String notes_date = map.get("notes_date_posted") !=null? map.get("notes_date_posted").toString() : "";

        String notes_type = map.get("notes_type") !=null? map.get("notes_type").toString() : "";
        String notes_ids = map.get("notes_ids") !=null? map.get("notes_ids").toString() : "";


        String isreadbyclient = map.get("nc_isreadbyclient")!=null? map.get("nc_isreadbyclient").toString() : "" ;


        holder.dateView.setText(notes_date);
        holder.noteView.setText(notes_text);

        if (position % 2 == 1) {
            row.setBackgroundColor(Color.parseColor("#FFE5EDED"));  } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // The position is stored in the icon's tag and read back at click time, so a recycled icon
        // always reports the row it currently shows.
        holder.deleteIcon.setTag(position);
        final String type = notes_type;
        final String ids =  notes_ids;
        holder.noteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only notes of type "4" whose notes_ids is a non-empty number open
                // DetailActivity, which receives that id as opitem_id. Other taps do nothing.
                if(type.equals("4") && !ids.equals("") && ApiUtil.isNumeric(ids))
                {
                    Intent intent = new Intent();
                    intent.setClass(context, DetailActivity.class);
                    intent.putExtra("opitem_id",ids);
                    context.startActivity(intent);
                }
            }
        });

        // A final copy lets the dialog callback, which runs later, read this row's nc_id.
        final String nc_id_del = nc_id;
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Parses back the Integer that was put into the tag at bind time.
                final int pos = Integer.parseInt(view.getTag().toString());

                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف الاشعار")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف الاشعار؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {


                                HashMap<String, String> request = null;
                                request = new HashMap<>();
                                // The request carries the client id from the stored client info,
                                // the api key, the note's nc_id and its position, and is posted to
                                // android/deleteNote.
                                request.put("client_id", ApiUtil.getClientInfo(context).get("client_id"));
                                request.put("key",ApiUtil.apiKey);
                                request.put("nc_id", nc_id_del);

                                request.put("position_del", String.valueOf(pos));

                                // This is set before the task starts, so the value is already in
                                // place when any result reaches the listener.
                                NotesActivity.selectedPosition = String.valueOf(pos);
                                final String[] pair= ApiUtil.makePair("android/deleteNote","POST");
                                ServerTask serverTask = new ServerTask(context,request, null, null, "deletenote");
                                serverTask.resultListener = activity;
                                // From Honeycomb on, plain execute runs AsyncTasks one at a time
                                // on a serial executor. The thread pool lets this delete run
                                // beside other pending tasks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
                                } else {
                                    serverTask.execute(pair);
                                }

                            }
                        })
                        .setNegativeButton("الغاء", null)
                        .show();

            }
        });

        return row;
    }

    public static class ViewHolder {
        public TextView dateView;
        public TextView noteView;
        public ImageView deleteIcon;

    }
}
