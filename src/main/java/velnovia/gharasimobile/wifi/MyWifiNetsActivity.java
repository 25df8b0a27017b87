/*
 * onCreate asks ServerTask for the wifi networks under action getnetworks. onResponse passes a
 * reply with an empty error to showNets, which may cache the list in DbHelper and then lists the
 * client's own networks as tappable rows. serverFlag carries a refresh into exactly one request:
 * refreshMyData sets it to "1", and loadNetworks sends it as isserver and resets it to "0".
 * currentArgs keeps the latest reply's extra values so showNets can read them.
 */
package velnovia.gharasimobile.wifi;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user's own wifi networks: the rows of getnetworks whose client_id is the logged-in client.
 * ServerTask routes its replies to the listener; the action bar refresh uses action "mywifinets".
 * A tap on a network opens WifiUnitsActivity on it.
 */
public class MyWifiNetsActivity extends AppCompatActivity implements ResponseListener {

    private LinearLayout networksLayout;
    /**
     * "1" only for the one request right after a refresh. It is sent as the isserver field.
     */
    private String serverFlag = "0";
    private String[] currentArgs;
    private DbHelper db;

    @Override
    public void onResponse(String response, String action, String... extra) {
        // Stored before parsing so that showNets, called below, sees this reply's extras. A first
        // extra of "0" is what makes it save the list to the cache.
        currentArgs = extra;
        String message = "";
        try {
            JSONObject json = new JSONObject(response);
            // getString throws if success is missing, so such a reply ends in the catch and shows
            // the read-error toast.
            json.getString("success");
            message = json.getString("error");
            // Replies for any other action are only checked for an error message.
            if (message.equals("") && action.equals("getnetworks")) {
                showNets(ApiUtil.jsonToList(json));
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        if (!message.equals(""))
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same table as KabinaWifi: the whole list is cached when it came from the server, and only
     * the client's own rows are shown, as "id-name".
     */
    public void showNets(ArrayList<HashMap<String, String>> data) {
        // The && order keeps a null currentArgs from being indexed. When it is set, it needs at
        // least one element.
        if (data != null && data.size() > 0 && currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.networksAction, data);
            db.close();
        }
        // Clears the earlier rows so a reload replaces them instead of appending.
        networksLayout.removeAllViews();
        String clientId = ApiUtil.getClientInfo(this).get("client_id");
        if (data != null) {
            for (HashMap<String, String> net : data) {
                // The null check on clientId comes first, so a row without client_id is skipped.
                // With no stored client_id, no rows are shown.
                if (clientId != null && clientId.equals(net.get("client_id"))) {
                    networksLayout.addView(createItemView(net.get("id"), net.get("name")));
                }
            }
        }
        // This toast also shows when rows arrived but none belong to this client.
        if (networksLayout.getChildCount() == 0) {
            Toast.makeText(this, "لم يتم العثور على شبكات ", Toast.LENGTH_LONG).show();
        }
    }

    public TextView createItemView(final String id, final String name) {
        TextView textView = new TextView(this);
        // For example, id 12 and name Home show "12-Home".
        textView.setText(id + "-" + name);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(18);
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // WifiUnitsActivity receives the network id as "wifinetwork" and its name as
                // "name".
                intent.putExtra("wifinetwork", id);
                intent.putExtra("name", name);
                intent.setClass(MyWifiNetsActivity.this, WifiUnitsActivity.class);
                startActivity(intent);
            }
        });
        return textView;
    }

    public void loadNetworks() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("networks", "");
        data.put("isserver", serverFlag);
        // Reset at once so only this request carries the refresh flag.
        serverFlag = "0";
        String[] pair = ApiUtil.makePair("android/getWifiNetworks", "POST");
        // onResponse checks this action, getnetworks, before calling showNets.
        ServerTask task = new ServerTask(this, data, null, null, "getnetworks");
        task.resultListener = this;
        task.execute(pair);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wifi_nets);
        ApiUtil.setupActionBar(this, "شبكاتي", "mywifinets");
        db = new DbHelper(this);
        networksLayout = (LinearLayout) findViewById(R.id.linnets);
        loadNetworks();
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar).
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadNetworks();
    }
}
