/*
 * Shows the signed-in user's rows, fetched page by page from android/getMyPrcnts, and opens
 * LoginActivity instead when no one is logged in. onCreate binds the views and calls fetchPrcnts,
 * which posts the lastId cursor on a ServerTask whose reply comes back to onResponse. onResponse
 * turns each JSON row into a string map and hands the page to showList when lastId is empty, or to
 * appendList otherwise. Only after that does it move lastId to the last row's id. refreshMyData
 * clears the cursor so the next reply rebuilds the list from the top.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.PrcntListAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ScrollListener;

import android.content.Intent;
import android.os.AsyncTask;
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

public class MyPrcntsActivity extends AppCompatActivity implements ResponseListener {
    public ListView listView;
    public TextView errorView, loadMoreView, loadingView;
    public ArrayList<HashMap<String, String>> items;
    public PrcntListAdapter adapter;
    /**
     * Extra arguments from the most recent ServerTask reply; showList and appendList test its
     * first element.
     */
    private String[] lastArgs;
    public String success="", error="";
    private DbHelper dbHelper;
    /**
     * Static, so every instance shares it; onCreate resets it to "0".
     */
    public static String selectedPosition = "0";
    /**
     * Paging cursor: empty means the next reply starts a fresh list, otherwise it holds the id of
     * the last row received and is posted as lastid.
     */
    public   String lastId = "";
    private String serverFlag = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_prcnts);
        lastId = "";
        setTitle("عمولاتي");
        ApiUtil.setupActionBar(this, "عمولاتي", "myprcnts");
       // The login screen is started without finishing this activity, and no views are bound, so
       // no fetch happens on this path.
       if(!ApiUtil.isLoggedIn(this)){
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }else{
        dbHelper = new DbHelper(this);
        selectedPosition = "0";
        listView = (ListView) findViewById(R.id.listnotes);
        errorView = (TextView) findViewById(R.id.txt_error_notes);
        loadMoreView = (TextView) findViewById(R.id.txtloadmorenotes);
        loadingView = (TextView) findViewById(R.id.txtloadnotes);
        fetchPrcnts("load");
        }
    }

    /**
     * act "load" shows the full loading text and any other value shows the load-more text;
     * onResponse hides both again whatever the outcome.
     */
    public void fetchPrcnts(String act) {
        HashMap<String, String> formData = new HashMap<String, String>();

        formData.put("load", "1");
        formData.put("lastid", lastId);
        formData.put("isserver", "1");
        serverFlag = "0";
        String[] url = ApiUtil.makePair("android/getMyPrcnts", "POST");
        // getdatadailym is the action tag that onResponse matches before parsing the data array.
        ServerTask task = new ServerTask(this, formData, null, null, "getdatadailym");
        if (act.equals("load"))
            loadingView.setVisibility(View.VISIBLE);
        else
            loadMoreView.setVisibility(View.VISIBLE);
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onResponse(String result, String action, String... args) {
        lastArgs = args;
        String lastRowId = "";
        try {

            // Both success and error keys must be present: a missing key throws JSONException,
            // which the catch below turns into the generic read-error message.
            JSONObject json = new JSONObject(result);

            success = json.getString("success");
            error = json.getString("error");
            if (error.equals("")) {
                if (action.equals("getdatadailym")) {
                    JSONArray data = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObj = data.getJSONObject(i);

                        HashMap<String, String> item = new HashMap<String, String>();

                        String dataId = jsonObj.getString("id");
                        Iterator<String> keys = jsonObj.keys();
                    // Only the final element's id is kept; e.g. rows with ids 12, 15, 18 leave
                    // lastRowId as 18, the cursor for the next page.
                    if( i == data.length()-1)
                            lastRowId = dataId;
                        // Every key becomes a string entry, so numbers and nested objects are
                        // stored as their toString text.
                        while( keys.hasNext() ){
                            String key = keys.next();
                            try {
                                item.put(key,jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // skip values that cannot be read
                            }

                        }
                        list.add(item);
                    }

                    // lastId is tested before it is advanced, so an empty cursor (first load or
                    // refresh) replaces the list instead of extending it.
                    if (lastId.equals(""))
                        showList(list);
                    else
                        appendList(list);
                 // An empty page leaves lastRowId empty, and the cursor stays on the last page.
                 if (!lastRowId.equals("")) lastId = lastRowId;

                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Runs after success and failure alike, so the progress texts are always hidden once a
        // reply is handled.
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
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
     * Clearing lastId first makes the reply go through showList, replacing the list rather than
     * appending to it.
     */
    public void refreshMyData() {
        lastId = "";
        fetchPrcnts("load");
    }

    public void showList(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {

        }
        // The list and adapter are kept in fields so appendList can add to that same list and
        // notify that same adapter.
        PrcntListAdapter adapter = new PrcntListAdapter(this, R.layout.item_prcnt, list);
        items = list;
        this.adapter = adapter;
        listView.setAdapter(adapter);

        // The next page is requested with fetchPrcnts("loadmore"); when onLoadMore fires is
        // decided inside ScrollListener.
        listView.setOnScrollListener(new ScrollListener(){
            @Override
            public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                // load the next page
                fetchPrcnts("loadmore");
            }
        });

    }
    /**
     * Needs showList to have run first, since items and adapter are only set there.
     */
    public void appendList(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {

        }
        items.addAll(list);
        adapter.notifyDataSetChanged();

        // A new listener is installed after each appended page.
        listView.setOnScrollListener(new ScrollListener(){
            @Override
            public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                // load the next page
                fetchPrcnts("loadmore");
            }
        });

    }


}
