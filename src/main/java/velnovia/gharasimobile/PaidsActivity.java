/*
 * Shows a paged list of payment records fetched from the server, with the first page replacing the
 * list and later pages appended when the list is scrolled. loadPaids posts the current lastId
 * cursor as a request tagged "getdatadaily", and onResponse turns each returned row into a string
 * map. It then passes the rows to showList when lastId is still empty, or to appendList otherwise,
 * and afterwards moves lastId to the page's last paids_id. The same response path hides the
 * loading indicators and shows any error. refreshMyData clears the cursor so the next response
 * rebuilds the list from scratch.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.PaymentAdapter;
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

public class PaidsActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Static, so it is shared across instances of this activity; onCreate sets it back to "0" each
     * time the screen is built.
     */
    public static String lastStatus = "0";
    /**
     * success and error hold the last response's fields; lastId is the paging cursor sent as
     * "lastid", and "" means the next response starts a new list.
     */
    public String success = "",error = "",lastId = "";
    private String isServer = "1";
    /**
     * The list showList hands to the adapter; appendList grows this same list object and then
     * notifies the adapter.
     */
    public ArrayList<HashMap<String, String>> items;
    public TextView errorText, loadMoreText, loadText;
    public ListView listView;
    /**
     * Extra arguments of the most recent response, kept for showList and appendList.
     */
    private String[] resArgs;
    private DbHelper dbHelper;
    public PaymentAdapter adapter;

    /**
     * status "load" shows the first-load indicator and any other value shows the load-more one;
     * onResponse hides both whichever path it takes.
     */
    public void loadPaids(String status){
        HashMap<String,String> map = new HashMap<>();
        map.put("load","1");
        map.put("lastid",lastId);
        map.put("isserver",isServer);
        map.put("isdailydata","1");

        String[] pair = ApiUtil.makePair("android/getDataPaids","POST");

        // The "getdatadaily" tag is what onResponse checks before treating the reply as list data.
        ServerTask task =new ServerTask(PaidsActivity.this,map,null,null,"getdatadaily");
        if(status.equals("load")){
            loadText.setVisibility(View.VISIBLE);
        }else{
            loadMoreText.setVisibility(View.VISIBLE);
        }
        task.resultListener = PaidsActivity.this;
        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
        // this request run alongside other tasks; older versions only have execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
        } else {
            task.execute(pair);
        }

    }

    @Override
    public void onResponse(String result, String process, String... args) {

        resArgs = args;
        try {
            JSONObject json = new JSONObject(result);

            // getString throws when either key is absent, which drops to the outer catch and
            // reports the generic read error instead of showing rows.
            String successValue = json.getString("success");
            String errorValue = json.getString("error");
            success = successValue;
            error = errorValue;


            // Only an empty error plus the matching tag loads rows; any other reply just reaches
            // the error display below.
            if (error.equals("") && process.equals("getdatadaily")){
                JSONArray jsonArray = json.getJSONArray("data");

                ArrayList<HashMap<String, String>> lstDaily = new ArrayList<HashMap<String, String>>();
                String lastidNote = "";
                for (int index = 0; index < jsonArray.length(); index++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject noteObj = jsonArray.getJSONObject(index);
                    // Read before the key loop, so a row without paids_id throws and abandons the
                    // whole page through the outer catch.
                    String paidsId = noteObj.getString("paids_id");
                    Iterator<String> keysIterator = noteObj.keys();
                    while(keysIterator.hasNext()) {
                        String keyStr = keysIterator.next();

                        try {
                            // Every field is stored as its string form, so numbers and nested
                            // values reach the adapter as text.
                            map.put(keyStr, noteObj.get(keyStr).toString());
                        } catch (JSONException e) {

                        }
                    }

                    lstDaily.add(map);
                    // Only the last row's id is kept as the cursor; with an empty data array
                    // lastidNote stays "" and lastId keeps the last page's id.
                    if(index == jsonArray.length() - 1){
                        lastidNote = paidsId;
                    }
                }


                if(lastId.equals("")) {
                    showList(lstDaily);
                }else{
                    appendList(lstDaily);
                }

                if (!lastidNote.equals("")) lastId = lastidNote;
            }

        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!error.equals("")) {
            Toast.makeText(PaidsActivity.this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            loadMoreText.setVisibility(View.GONE);
            loadText.setVisibility(View.GONE);
        }else{
            errorText.setVisibility(View.GONE);
            loadMoreText.setVisibility(View.GONE);
            loadText.setVisibility(View.GONE);

        }
    }

    /**
     * Builds a fresh adapter over lst, so anything shown before is replaced, and keeps both the
     * list and adapter for appendList.
     */
    public void showList(ArrayList<HashMap<String, String>> lst){

        if(lst.size()>0){
            if(resArgs!=null) {
                if (resArgs[0].equals("0")) {
                }
            }

        }
        PaymentAdapter adapter = new PaymentAdapter(this, R.layout.item_adapter_daily_paid, lst);
        this.items = lst;
        this.adapter = adapter;
        listView.setAdapter(adapter);

        // Each scroll callback requests another page with the current lastId.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                loadPaids("loadmore");
            }
        });

    }

    public void appendList(ArrayList<HashMap<String, String>> lst){

        if(lst.size()>0){
            if(resArgs!=null) {
                if (resArgs[0].equals("0")) {
                }
            }

        }
        this.items.addAll(lst);
        this.adapter.notifyDataSetChanged();

        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                loadPaids("loadmore");
            }
        });

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);

        lastId = "";

        ApiUtil.setupActionBar(this,"تأميناتي","paids");

        //قراءة حالة الدخول
        if(!ApiUtil.isLoggedIn(this)){
            // Without a login the login screen is brought forward and no views are bound, so no
            // request is made from here.
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }else {

            dbHelper = new DbHelper(this);
            lastStatus = "0";
            listView = (ListView) findViewById(R.id.listnotes);
            errorText = (TextView) findViewById(R.id.txt_error_notes);
            loadMoreText = (TextView) findViewById(R.id.txtloadmorenotes);
            loadText = (TextView) findViewById(R.id.txtloadnotes);

            // The flag is consumed once: it is cleared right after being read, so only the next
            // creation sees it.
            if (ApiUtil.getGeneralPref(this, "dailyisserver").equals("1")) {
                isServer = "1";
                ApiUtil.savePref(this, "dailyisserver", "");
            }
            loadPaids("load");
        }
    }

    /**
     * Resetting lastId makes the coming response go through showList and replace the list rather
     * than append to it.
     */
    public void refreshMyData(){
        isServer = "1";
        lastId = "";
        loadPaids("load");
    }

}
