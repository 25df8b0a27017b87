/*
 * Shows a paged list of daily records fetched from the server. onCreate checks the login, binds
 * the views and asks for the first page. loadData posts the request on a ServerTask with this
 * activity as its listener, and onResponse turns the JSON rows into string maps. The first page,
 * when lastId is empty, gets a new adapter in showItems, and later pages are added in appendItems.
 * lastId holds the daily_id of the last row received and is sent as the cursor with the next
 * request, while isServer is sent with one request and then cleared.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DailyAdapter;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ScrollListener;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyActivity extends AppCompatActivity implements
        ResponseListener {
    private DbHelper helper;
    public ListView listView;
    public TextView errorView, loadMoreView, loadingView;
    /**
     * Extra arguments of the latest response, read by showItems and appendItems.
     */
    private String[] callbackArgs;
    public ArrayList<HashMap<String, String>> items;
    public DailyAdapter adapter;
    /**
     * success and error hold the fields of the latest response; lastId is the paging cursor, empty
     * until a non-empty page arrives and reset to empty by onCreate and refreshMyData.
     */
    public String success = "",
            error = "", lastId = "";
    /**
     * Sent as the isserver parameter: "1" for a single request after onCreate finds the stored
     * flag or refreshMyData runs, otherwise "0".
     */
    private String isServer = "0";
    /**
     * Shared static value, reset to "0" each time this screen is created after a login check.
     */
    public static String selectedId = "0";

    /**
     * An action of "load" shows the full loading indicator and any other value shows the load-more
     * indicator; onResponse hides both again.
     */
    public void loadData(String action) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("load", "1");
        param.put("lastid", lastId);
        param.put("isserver", isServer);
        param.put("isdailydata", "1");
        // Cleared right after being copied into the request, so only this request carries a forced
        // value and later page loads send "0".
        isServer = "0";
        String[] pair = ApiUtil.makePair("android/getDataDaily", "POST");
        ServerTask reqTask = new ServerTask(DailyActivity.this, param,
                null, null, "getdatadaily");
        if (action.equals("load"))
            loadingView.setVisibility(View.VISIBLE);
        else
            loadMoreView.setVisibility(View.VISIBLE);
        // Registers this activity's onResponse for this request; it is assigned before the task is
        // started.
        reqTask.resultListener = this;
        // On Honeycomb and later the task runs on the shared thread pool, so it can run alongside
        // other AsyncTasks; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            reqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
        } else {
            reqTask.execute(pair);
        }
    }

    @Override
    public void onResponse(String result, String type, String... args) {

        callbackArgs = args;
        try {
            // Any parse failure, including a missing success, error, data or daily_id field, jumps
            // to the catch below, which replaces error with a fixed message.
            JSONObject obj = new JSONObject(result);
            String successValue = obj.getString("success");
            String errorValue = obj.getString("error");
            success = successValue;
            error = errorValue;
            // Rows are read only when the server reported no error and the response belongs to the
            // daily-data request.
            if (error.equals("") && type.equals("getdatadaily")) {

                JSONArray data = obj.getJSONArray("data");
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                String tmpId = "";
                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // After the loop tmpId holds the daily_id of the last row, which becomes the
                    // cursor for the next page.
                    tmpId = row.getString("daily_id");

                    Iterator<String> keys = row.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // Each field is stored as its string form, so numbers and nested JSON
                            // become text.
                            map.put(key, row.get(key).toString());

                        } catch (JSONException e) {
                            // Skip values that cannot be read
                        }

                    }
                    // Add the hash map to the list
                    list.add(map);
                }
                // An empty lastId means a first page, as after onCreate or refreshMyData, so the
                // list is replaced; otherwise rows are added to the end. Example: a first response
                // whose last daily_id is "40" calls showItems and sets lastId to "40"; the next
                // scroll request sends lastid=40 and its rows go to appendItems.
                if (lastId.equals(""))
                    showItems(list);
                else
                    appendItems(list);
                // An empty data array leaves tmpId as "", and lastId keeps the last page's id.
                if (!tmpId.equals("")) lastId = tmpId;
            }

        } catch (Exception exc) {
            error = "خطأ اثناء قراءة البيانات";
            exc.printStackTrace();
        }
        // Both branches hide the two progress indicators after every response; only an error shows
        // errorView and a toast.
        if (!error.equals("")) {

            Toast.makeText(DailyActivity.this, error + " ", Toast.LENGTH_LONG)
                    .show();
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
            loadMoreView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.GONE);
            loadMoreView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new DailyAdapter on this list and keeps both in items and adapter, which
     * appendItems later extends; any earlier list is dropped.
     */
    public void showItems(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0
                && (callbackArgs != null && callbackArgs[0].equals("0"))) {

        }
        DailyAdapter adapter = new DailyAdapter(this,
                R.layout.item_adapter_daily_paid, list);
        this.items = list;
        this.adapter = adapter;
        listView.setAdapter(adapter);
        // Each scroll callback asks for the next page using the current lastId.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                loadData("loadmore");
            }
        });
    }

    /**
     * Relies on showItems having run first, since items and adapter come from it; this holds
     * because lastId becomes non-empty only after a first page has been shown.
     */
    public void appendItems(ArrayList<HashMap<String, String>> list) {

        if (list.size() > 0
                && (callbackArgs != null && callbackArgs[0].equals("0"))) {

        }
        // items is the list handed to the adapter in showItems, so adding to it and notifying the
        // adapter shows the new rows.
        items.addAll(list);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                loadData("loadmore");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        // Starts with an empty cursor so the first response replaces the list.
        lastId = "";
        setTitle("اليوميات");
        ApiUtil.setupActionBar(this, "اليوميات", "daily");
        // Without a login, the login screen is started and no views are bound or data requested;
        // this activity itself is not finished.
        if (!ApiUtil.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            helper = new DbHelper(this);

            selectedId = "0";
            listView = (ListView) findViewById(R.id.listnotes);

            errorView = (TextView) findViewById(R.id.txt_error_notes);
            loadMoreView = (TextView) findViewById(R.id.txtloadmorenotes);
            loadingView = (TextView) findViewById(R.id.txtloadnotes);
            // A stored flag of "1" makes the first request send isserver=1; the flag is cleared at
            // once so it applies to this one load only.
            if (ApiUtil.getGeneralPref(DailyActivity.this, "dailyisserver")
                    .equals("1")) {
                isServer = "1";
                ApiUtil.savePref(DailyActivity.this, "dailyisserver", "");
            }
            loadData("load");
        }
    }

    /**
     * Forces one server-side request and clears the cursor, so the response rebuilds the list from
     * the first page through showItems.
     */
    public void refreshMyData() {

        isServer = "1";
        lastId = "";
        loadData("load");
    }
}
