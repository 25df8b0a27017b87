/*
 * Asks the server for the manager's clients with an empty search, turns the reply's data array
 * into ordered string maps and hands them to ClientAdapter. Activating or deactivating a client
 * sends android/mngrClient and, on success, toasts the server's message and reloads the list.
 * Every reply ends by showing its error text under the list and in a toast, or by hiding the error
 * view when there is none.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ClientAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager's clients (points and branches) in ClientAdapter rows. The row buttons call the
 * handlers below through android:onClick in item_client, each reading the tag ClientAdapter gave
 * its button. The devices, password and transfer buttons have no handler.
 */
public class ClientsActivity extends AppCompatActivity implements ResponseListener {
    public ListView listView;
    public TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        setTitle("النقاط والفروع");
        listView = (ListView) findViewById(R.id.listclients);
        errorView = (TextView) findViewById(R.id.txt_error_notes);
        loadClients();
    }

    public void loadClients() {
        HashMap<String, String> params = new HashMap<>();
        // No search text is given on any load, including the reload after an activation.
        params.put("txtsearch", "");
        String[] pair = ApiUtil.makePair("android/getMeClients", "POST");
        ServerTask task = new ServerTask(this, params, null, null, "getmeclients");
        task.resultListener = this;
        task.execute(pair);
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        String error;
        try {
            JSONObject json = new JSONObject(response);
            error = json.getString("error");
            if (error.equals("") && action.equals("getmeclients")) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    // LinkedHashMap keeps the keys in the order keys() returns them. Each value is
                    // turned into text, so numbers become their digits and a JSON null becomes
                    // "null".
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    Iterator<String> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, row.get(key).toString());
                    }
                    list.add(map);
                }
                listView.setAdapter(new ClientAdapter(this, R.layout.item_client, list, ""));
            }
            // An activation changed the client, so the list is loaded again to show it.
            if (error.equals("") && action.equals("mngrclient")) {
                Toast.makeText(this, json.getString("success"), Toast.LENGTH_SHORT).show();
                loadClients();
            }
        } catch (JSONException e) {
            // A reply that is not JSON, lacks "error" or, for the list, lacks "data" lands here,
            // so the read-error text is what gets shown.
            error = "خطأ اثناء قراءة البيانات";
        }
        errorView.setText(error);
        // Hidden when the reply had no error, so a successful reload clears an earlier message.
        errorView.setVisibility(error.equals("") ? View.GONE : View.VISIBLE);
        if (!error.equals(""))
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /** infobtn: its tag holds the client's details joined by "@". */
    public void showInfo(View v) {
        // Each "@"-separated part becomes its own line, so the tag "a@b@c" shows as three lines.
        ApiUtil.showAlert(this, "بيانات العميل", TextUtils.join("\n", v.getTag().toString().split("@")));
    }

    /** btnreport: "client_id@name/ name_f", the extras ReportActivity reads. */
    public void showReport(View v) {
        // The tag needs at least two parts, or parts[1] throws. parts[0] becomes childid and
        // parts[1] becomes childname.
        String[] parts = v.getTag().toString().split("@");
        Intent intent = new Intent();
        intent.setClass(this, ReportActivity.class);
        intent.putExtra("childid", parts[0]);
        intent.putExtra("childname", parts[1]);
        startActivity(intent);
    }

    /** activatebtn and unactivatebtn: "client_id@active@act" or "client_id@active@unact". */
    public void activate(View v) {
        // The middle part is not sent; only parts[2] (the act or unact word) and the client id go
        // out. So "12@1@unact" sends act=unact and childid=12.
        String[] parts = v.getTag().toString().split("@");
        HashMap<String, String> params = new HashMap<>();
        params.put("act", parts[2]);
        params.put("childid", parts[0]);
        String[] pair = ApiUtil.makePair("android/mngrClient", "POST");
        ServerTask task = new ServerTask(this, params, null, null, "mngrclient");
        task.resultListener = this;
        task.execute(pair);
    }
}
