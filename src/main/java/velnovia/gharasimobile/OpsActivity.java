package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user's operations list, page by page. The list code is MainActivity's static fetchData,
 * showItems and appendItems, on this screen's list (MainActivity.listView and refreshLayout) with
 * MainActivity.lastId as the cursor. ServerTask routes its replies (except deleteitem) to the
 * listener; after a delete it resets lastId or starts this screen, and calls removeItem.
 * OperationAdapter casts its context to this class and writes dateText. The action bar refresh
 * uses action "opsdata".
 */
public class OpsActivity extends AppCompatActivity implements ResponseListener {
    /**
     * isRunning is true only between onStart and onStop.
     */
    public static boolean isRunning = false;
    /**
     * The last row's opitem_id, as MainActivity.lastId. "" (also set by ServerTask after a delete
     * from the detail screen) makes the next resume load the first page again.
     */
    public static String lastId = "";
    public TextView dateText;
    public TextView errorView;

    /**
     * Removes the row at position (a number as text) after a delete.
     */
    public static void removeItem(Context context, String position) {
        // parseInt yields an int, so remove takes it as an index, not an element. For example, "3"
        // removes the fourth row.
        MainActivity.items.remove(Integer.parseInt(position));
        MainActivity.itemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);
        ApiUtil.setupActionBar(this, "العمليات", "opsdata");
        dateText = (TextView) findViewById(R.id.txtdate);
        errorView = (TextView) findViewById(R.id.txt_error_notes);
        // MainActivity's static list views are pointed at this screen's views, so its list code
        // draws here. They stay pointed here afterwards.
        MainActivity.listView = (ListView) findViewById(R.id.listnotes);
        MainActivity.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The cursor is emptied so that the first onResume loads the first page.
        lastId = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume reloads only when the cursor is empty. Coming back from the detail screen keeps
        // the list unless a delete reset it.
        if (lastId.equals("")) {
            refreshMyData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        String error;
        try {
            JSONObject object = new JSONObject(response);
            error = object.getString("error");
            if (error.equals("")) {
                ArrayList<HashMap<String, String>> rows = ApiUtil.jsonToList(object);
                if (rows == null) {
                    rows = new ArrayList<HashMap<String, String>>();
                }
                // The cursor still holds the previous page's last id: "" means a first page.
                if (MainActivity.lastId.equals("")) {
                    MainActivity.showItems(this, rows);
                } else {
                    MainActivity.appendItems(this, rows);
                }
                // An empty page leaves the cursor as it was, so the next fetch asks from the same
                // row.
                if (rows.size() > 0) {
                    lastId = rows.get(rows.size() - 1).get("opitem_id");
                    MainActivity.lastId = lastId;
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        // The refresh indicator stops on every outcome, read errors included.
        MainActivity.refreshLayout.setRefreshing(false);
        errorView.setText(error);
        errorView.setVisibility(error.equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStatus(String status, String action) {
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar): loads the first page
     * again from the server (the list is never served from the cache).
     */
    public void refreshMyData() {
        // Both cursors are emptied before the fetch, so onResponse treats the reply as a first
        // page and replaces the list.
        lastId = "";
        MainActivity.lastId = "";
        MainActivity.refreshLayout.setRefreshing(true);
        MainActivity.fetchData(this, "load");
    }
}
