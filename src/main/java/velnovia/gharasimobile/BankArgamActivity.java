/*
 * Loads the card services on start, draws each as a tappable text row, and on a tap asks for that
 * service's units, drawing them as name and price rows in a second list. Each request goes through
 * ServerTask with this activity as its listener, and onResponse dispatches by action to
 * showServices or showUnits. Rows are saved to the local bank tables only when the reply's first
 * extra is "0". A one-shot server flag lets a refresh ask for both lists with isserver set to "1".
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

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
 * Card bank screen ("بنك الكروت"): the card services (getbanksrvs) and, for the one tapped, its
 * units (getbankunits). Both lists are cached in DbHelper's bank tables; the units are read back
 * by the request's action and service_id. ServerTask routes its replies to the listener and then
 * to its generic branch; the action bar refresh uses action "bankargam".
 */
public class BankArgamActivity extends AppCompatActivity implements ResponseListener {

    private LinearLayout servicesLayout, unitsLayout;
    /**
     * Each load reads and resets serverFlag, so only the request right after refreshMyData sends
     * "1". selectedServiceId stays "" until a service is tapped.
     */
    private String serverFlag = "0", selectedServiceId = "";
    private String[] currentArgs;
    private DbHelper db;

    @Override
    public void onResponse(String response, String action, String... extra) {
        // Kept for showServices and showUnits, which save to the cache only when its first entry
        // is "0". A null extra skips the save.
        currentArgs = extra;
        String message = "";
        try {
            JSONObject json = new JSONObject(response);
            // Read only to require the key: a reply without "success" throws and ends in the
            // read-error toast below.
            json.getString("success");
            message = json.getString("error");
            if (message.equals("")) {
                if (action.equals("getbanksrvs")) {
                    showServices(ApiUtil.jsonToList(json));
                }
                if (action.equals("getbankunits")) {
                    showUnits(ApiUtil.jsonToList(json));
                }
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        if (!message.equals(""))
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showServices(ArrayList<HashMap<String, String>> data) {
        // When there are no services, the old rows stay on screen, because the views are cleared
        // only after this check. showUnits clears first, so no units leaves its list empty.
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على خدمات", Toast.LENGTH_LONG).show();
            return;
        }
        if (currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.bankServicesAction, data);
            db.close();
        }
        servicesLayout.removeAllViews();
        for (HashMap<String, String> service : data) {
            final String id = service.get("id");
            TextView textView = createItemView(service.get("name"));
            // The listener keeps the final copy of the id. Tapping stores it so that refreshMyData
            // can reload the same units.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedServiceId = id;
                    loadUnits(id);
                }
            });
            servicesLayout.addView(textView);
        }
    }

    public void showUnits(ArrayList<HashMap<String, String>> data) {
        unitsLayout.removeAllViews();
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على فئات", Toast.LENGTH_LONG).show();
            return;
        }
        if (currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.bankUnitsAction, data);
            db.close();
        }
        for (HashMap<String, String> unit : data) {
            // Each unit reads as name, dash, price, so name "A" with price "5" shows as "A - 5".
            unitsLayout.addView(createItemView(unit.get("name") + " - " + unit.get("price")));
        }
    }

    public TextView createItemView(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(18);
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        return textView;
    }

    public void loadServices() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("isserver", serverFlag);
        // Reset right after use, so a later load, such as a service tap, asks without the server
        // flag.
        serverFlag = "0";
        String[] pair = ApiUtil.makePair("android/getBankServices", "POST");
        ServerTask task = new ServerTask(this, data, null, null, "getbanksrvs");
        task.resultListener = this;
        task.execute(pair);
    }

    /**
     * The "action" and "service_id" params are what DbHelper.queryJson filters the cached units
     * by.
     */
    public void loadUnits(String serviceId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", "getbankunits");
        data.put("service_id", serviceId);
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] pair = ApiUtil.makePair("android/getBankUnits", "POST");
        ServerTask task = new ServerTask(this, data, null, null, "getbankunits");
        task.resultListener = this;
        task.execute(pair);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_argam);
        ApiUtil.setupActionBar(this, "بنك الكروت", "bankargam");
        db = new DbHelper(this);
        servicesLayout = (LinearLayout) findViewById(R.id.linservices);
        unitsLayout = (LinearLayout) findViewById(R.id.linunits);
        loadServices();
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar): the services and the
     * units shown are asked from the server again.
     */
    public void refreshMyData() {
        // loadServices resets the flag to "0", so it is set again before loadUnits. With service
        // "7" selected, both requests go out with isserver "1".
        serverFlag = "1";
        loadServices();
        if (!selectedServiceId.equals("")) {
            serverFlag = "1";
            loadUnits(selectedServiceId);
        }
    }
}
