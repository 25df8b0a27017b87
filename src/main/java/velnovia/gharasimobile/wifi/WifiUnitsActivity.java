/*
 * Shows the price units of one wifi network. onCreate reads the network id and title from the
 * intent, then loadUnits posts a getwifiunits request through ServerTask with this screen as its
 * result listener. onResponse checks the reply's error text and passes the rows to showUnits,
 * which may cache them and then fills the layout with one text row per unit. serverFlag is shared
 * by refreshMyData and loadUnits, so only the request made by a refresh carries isserver "1".
 */
package velnovia.gharasimobile.wifi;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Units of a wifi network (extras wifinetwork and name, from MyWifiNetsActivity). ServerTask routes
 * its replies to the listener; the action bar refresh uses action "wifiunits".
 */
public class WifiUnitsActivity extends AppCompatActivity implements ResponseListener {

    /**
     * unitsLayout is set in onCreate before the first load, since every reply reaches showUnits
     * through it.
     */
    private LinearLayout unitsLayout;
    /**
     * networkId stays "" when the intent has no extras; serverFlag is "1" only between
     * refreshMyData and the next loadUnits.
     */
    private String serverFlag = "0", networkId = "";
    /**
     * The extras of the latest reply, kept so showUnits can decide whether to write the rows to
     * the cache.
     */
    private String[] currentArgs;
    private DbHelper db;

    @Override
    public void onResponse(String response, String action, String... extra) {
        // Stored before parsing so that showUnits, called below, sees the extras of this same
        // reply.
        currentArgs = extra;
        String message = "";
        try {
            JSONObject json = new JSONObject(response);
            // A reply without a success key throws here, so it ends in the read-error toast just
            // like malformed JSON.
            json.getString("success");
            message = json.getString("error");
            // Rows are shown only when error is empty; any other error text becomes the toast
            // below instead.
            if (message.equals("") && action.equals("getwifiunits")) {
                showUnits(ApiUtil.jsonToList(json));
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        if (!message.equals(""))
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One "name - price" row per unit. Server data goes to the same cache table as KabinaWifi's,
     * which is read back by network_id.
     */
    public void showUnits(ArrayList<HashMap<String, String>> data) {
        // Cleared first so a refresh replaces the rows instead of appending them; an empty reply
        // therefore leaves the screen blank.
        unitsLayout.removeAllViews();
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على فئات في هذه الشبكة", Toast.LENGTH_LONG).show();
            return;
        }
        // Only a reply whose first extra is "0" is written to the cache table, and the helper is
        // closed right after the write.
        if (currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.wifiUnitsAction, data);
            db.close();
        }
        for (HashMap<String, String> unit : data) {
            TextView textView = new TextView(this);
            // Missing keys print as "null" in the row text rather than failing.
            textView.setText(unit.get("name") + " - " + unit.get("price"));
            textView.setPadding(20, 20, 20, 20);
            textView.setTextSize(18);
            textView.setTextColor(ContextCompat.getColor(this, R.color.black));
            unitsLayout.addView(textView);
        }
    }

    public void loadUnits() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("isserver", serverFlag);
        // Reset right after use: a refresh sends "1" once, and every later load sends "0" again.
        serverFlag = "0";
        data.put("wifinetwork", networkId);
        String[] pair = ApiUtil.makePair("android/getWifiUnits", "POST");
        ServerTask task = new ServerTask(this, data, null, null, "getwifiunits");
        task.resultListener = this;
        task.execute(pair);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and db and unitsLayout must exist before
        // loadUnits, because the reply goes on to showUnits.
        setContentView(R.layout.activity_wifi_units);
        String title = "فئات الشبكة";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            networkId = extras.getString("wifinetwork", "");
            title = extras.getString("name", title);
        }
        ApiUtil.setupActionBar(this, title, "wifiunits");
        db = new DbHelper(this);
        unitsLayout = (LinearLayout) findViewById(R.id.linunits);
        loadUnits();
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar).
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadUnits();
    }
}
