/*
 * Loads the user's notes in pages from android/getDataNotes and shows them through a NotesAdapter,
 * opening the login screen instead when no one is logged in. fetchNotes posts the client id, API
 * key and lastId cursor. onResponse parses the reply and either rebuilds the list (empty cursor)
 * or appends to it, then moves the cursor to the last notes_id. The same onResponse also handles a
 * deletenote reply by removing the row at the shared selectedPosition. When the reply's first
 * argument is "0", each received page is also passed to DbHelper.saveTable.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.NotesAdapter;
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

public class NotesActivity extends AppCompatActivity implements ResponseListener {
    public ListView listView;
    public TextView errorView, loadMoreView, loadingView;
    public ArrayList<HashMap<String, String>> items;
    public NotesAdapter adapter;
    private String[] lastArgs;
    public String success="", error="";
    private DbHelper dbHelper;
    /**
     * Static and read by the deletenote branch as the index of the row to remove, so it must hold
     * that index before such a reply arrives.
     */
    public static String selectedPosition = "0";
    /**
     * Paging cursor: empty means the next reply replaces the list, otherwise it is the notes_id of
     * the last row received.
     */
    public   String lastId = "";
    /**
     * One-shot value sent as isserver: refreshMyData sets it to "1", and fetchNotes resets it to
     * "0" right after putting it in the form, so only that one request carries "1".
     */
    private String serverFlag = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        lastId = "";
        setTitle("الاشعارات");
        // The login screen is started without finishing this activity, and no views are bound or
        // fetched on this path.
        if(!ApiUtil.isLoggedIn(this)){
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }else{
            ApiUtil.setupActionBar(this, "الاشعارات", "notes");
        dbHelper = new DbHelper(this);
        selectedPosition = "0";
        listView = (ListView) findViewById(R.id.listnotes);
        errorView = (TextView) findViewById(R.id.txt_error_notes);
        loadMoreView = (TextView) findViewById(R.id.txtloadmorenotes);
        loadingView = (TextView) findViewById(R.id.txtloadnotes);
        fetchNotes("load");
        }
    }

    public void fetchNotes(String act) {
        HashMap formData = new HashMap();
        // client_id is read from ApiUtil.getClientInfo and posted with the API key on every page
        // request.
        HashMap clientInfo = ApiUtil.getClientInfo(this);
        formData.put("client_id", clientInfo.get("client_id"));
        formData.put("key", ApiUtil.apiKey);
        formData.put("load", "1");
        formData.put("lastid", lastId);
        formData.put("isserver", serverFlag);
        formData.put( "isnotedata", "1");
        serverFlag = "0";
        String[] url = ApiUtil.makePair("android/getDataNotes", "POST");
        ServerTask task = new ServerTask(this, formData, null, null, "getdatanotes");
        if (act.equals("load"))
            loadingView.setVisibility(View.VISIBLE);
        else
            loadMoreView.setVisibility(View.VISIBLE);
        task.resultListener = this;
        // executeOnExecutor exists only from Honeycomb on; older devices fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            task.execute(url);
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

            JSONObject json = new JSONObject(result);

            success = json.getString("success");
            error = json.getString("error");
            if (error.equals("")) {
            if (action.equals("getdatanotes")) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObj = data.getJSONObject(i);

                    HashMap<String, String> item = new HashMap<String, String>();

                    // notes_id is required on every row: one row without it throws, the whole page
                    // is dropped and the read-error message is shown.
                    String dataId = jsonObj.getString("notes_id");
                    Iterator<String> keys = jsonObj.keys();
                    if( i == data.length()-1)
                        lastRowId = dataId;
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
                // The cursor is tested before it is advanced, so a first load or refresh replaces
                // the list.
                if (lastId.equals(""))
                    showList(list);
                else
                    appendList(list);
                // An empty page keeps the cursor, so a later load-more does not start over.
                if (!lastRowId.equals("")) lastId = lastRowId;
            }
                // selectedPosition is parsed as an index; e.g. "3" removes the fourth row.
                // Non-numeric text, an index past the end or no adapter yet throws and ends in the
                // read-error message.
                if(action.equals("deletenote")){
                    Toast.makeText(this, success + " ", Toast.LENGTH_LONG).show();
                    int idx = Integer.parseInt(selectedPosition);
                    adapter.remove(adapter.getItem(idx));
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            // Unlike the server's own error text, this message replaces whatever error held, and
            // no stack trace is printed.
            error = "خطأ اثناء قراءة البيانات";
        }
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

    public void refreshMyData() {
     // Sets the one-shot isserver flag and clears the cursor, so the reply replaces the list.
     serverFlag = "1";
        lastId = "";
     fetchNotes("load");
    }

    public void showList(ArrayList<HashMap<String, String>> list) {
        // A page is passed to DbHelper.saveTable only when it is non-empty and the reply's first
        // argument is "0"; the helper is closed after each save.
        if (list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.dataNotesAction, list);
            dbHelper.close();
        }
        // items and the adapter share this one list object, so appendList's addAll is what the
        // adapter shows after notifyDataSetChanged.
        NotesAdapter adapter = new NotesAdapter(this, R.layout.item_adapter_note, list, this);
        items = list;
        this.adapter = adapter;
        listView.setAdapter(adapter);

        // The next page is requested with fetchNotes("loadmore"); when onLoadMore fires is decided
        // inside ScrollListener.
        listView.setOnScrollListener(new ScrollListener(){
             @Override
             public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                // load the next page
                 fetchNotes("loadmore");
            }
    });

    }
    /**
     * Needs showList to have run first, since items and adapter are only set there.
     */
    public void appendList(ArrayList<HashMap<String, String>> list) {
        // Same caching rule as showList, applied to each appended page.
        if (list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.dataNotesAction, list);
            dbHelper.close();
        }
        items.addAll(list);
        adapter.notifyDataSetChanged();

        listView.setOnScrollListener(new ScrollListener(){
            @Override
            public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                // load the next page
                fetchNotes("loadmore");
            }
        });

    }


}
