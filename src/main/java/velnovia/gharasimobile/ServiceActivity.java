/*
 * Shows a service's operations in a grid and opens the matching screen when one is tapped.
 * onCreate reads the service name and id list from the intent extras and calls loadOps, whose
 * reply reaches onResponse. onResponse copies each row into a string map and passes the list to
 * showItems. showItems either saves the rows to the local table or asks the server again when the
 * row count doesn't match the requested ids, then fills parallel arrays and the grid adapter. The
 * click handler uses the tapped position to index those arrays and items, and picks the target
 * activity from the row's servtype.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.NoteAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.wifi.KabinaWifi;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a service's operations as a grid; requestedIds is the comma-separated id list passed in by the
 * caller.
 */
public class ServiceActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Both come from the intent extras and stay "" when none are given.
     */
    String serviceName = "",requestedIds="";
    public TextView errorText;
    public GridView gridView;
    ArrayList<HashMap<String, String>> items;
    private String[] resArgs;
    private DbHelper dbHelper;
    /**
     * Parallel arrays, one slot per row in list order, so grid position indexes all of them and
     * items alike.
     */
    String[] names,fields,ids,colors,icons,backColors;
    /**
     * A one-shot flag sent as "isserver"; loadOps sends its current value and then resets it to
     * "0".
     */
    private String serverFlag = "0";

    public void showError(String error){
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(String result, String process, String... args) {
        String errors = "";
        // Kept so showItems can tell from the first argument whether to save the rows locally.
        resArgs = args;
        try {
            JSONObject json = new JSONObject(result);

            String success = json.getString("success");
            String error = json.getString("error");
            errors = error;

            // Requires a non-empty success, an empty error and the "getops" tag before parsing
            // rows.
            if (!success.equals("") && error.equals("") && process.equals("getops")){

                JSONArray jsonArray = json.getJSONArray("data");


                ArrayList<HashMap<String, String>> opsList = new ArrayList<HashMap<String, String>>();

                for (int index = 0; index < jsonArray.length(); index++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject noteObj = jsonArray.getJSONObject(index);

                    // Every field is stored as a string, including servtype, which the click
                    // handler reads later.
                    Iterator<String> keysIterator = noteObj.keys();
                    while(keysIterator.hasNext()) {
                        String keyStr = keysIterator.next();

                        String keyvalue = null;
                        try {
                            keyvalue = noteObj.get(keyStr).toString();
                            map.put(keyStr, keyvalue);
                        } catch (JSONException e) {

                        }
                    }

                    opsList.add(map);
                }

                showItems(opsList);

            }

        } catch (Exception e) {
            errors = "خطأ اثناء قراءة البيانات";
        }
        if (!errors.equals("")) {
            showError(errors);
        }
    }

    /**
     * An empty list still replaces items but leaves the grid and arrays untouched.
     */
    public void showItems(ArrayList<HashMap<String, String>> list){
        this.items = list;
        if(list.size()>0){
            // A first argument of "0" saves the rows to the opsAction table and closes the helper.
            if (resArgs != null && resArgs[0].equals("0")) {
                dbHelper.saveTable(dbHelper.opsAction, list);
                dbHelper.close();
            }else{
                // reload from the server when the count differs from the requested ids
                String[] idArr = requestedIds.split(",");
                // Example: requestedIds "4,7,9" gives 3 ids, and 2 returned rows force a server reload. An
                // empty requestedIds splits to one element.
                if(list.size()!=idArr.length){
                    // The reload goes out while the current rows are still drawn below; its reply
                    // runs through showItems again.
                    serverFlag = "1";
                    loadOps(requestedIds);
                }
            }

            Resources res = getResources();
            res.getString(R.color.colorBasemain2);
            res.getString(R.color.backs);

            // Sized to the list each time, so stale entries from a previous list are dropped.
            names = new String[list.size()];
            fields = new String[list.size()];
            ids = new String[list.size()];
            colors = new String[list.size()];
            icons = new String[list.size()];
            backColors = new String[list.size()];

            int idx = 0;
            for (HashMap<String, String> item: list) {
                // A row lacking a key leaves null in that slot.
                names[idx] = item.get("operation_name");
                fields[idx] = item.get("operation_fields");
                ids[idx] = item.get("operation_id");
                colors[idx] = item.get("operation_color");
                icons[idx] = item.get("operation_icon");
                backColors[idx] = item.get("back_color");

                idx++;
            }

            final NoteAdapter adapter = new NoteAdapter(this,R.layout.item_group_new,names,colors,icons,backColors,list);
            gridView.setAdapter(adapter);

        }

    }

    /**
     * Sends the comma-separated ids with the current server flag under the "getops" tag.
     */
    public void loadOps(String ids){

        HashMap<String,String> map = new HashMap<>();
        map.put("ids",ids);
        map.put("isservices","1");
        map.put("isserver",serverFlag);
        // Reset right after it is put into the request, so only this request carries a "1".
        serverFlag = "0";

        String[] pair = ApiUtil.makePair("android/getOps","POST");
        ServerTask task =new ServerTask(this,map,null,null,"getops");

        task.resultListener = this;
        task.execute(pair);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        // Without extras, serviceName and requestedIds keep their empty defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, requestedIds stays "" and the title is not set.
            serviceName = (String) extras.get("name");
            requestedIds = (String) extras.get("ids");
            setTitle(serviceName);
        }

        dbHelper = new DbHelper(this);

        errorText = (TextView) findViewById(R.id.txt_error_notes);
        gridView = (GridView) findViewById(R.id.gridview);

        // Routes on servtype; a null or unknown value falls through to OperationActivity, and the
        // op_id, op_name and op_fields extras go to every target.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("op_id", ids[position]);
                intent.putExtra("op_name", names[position]);
                intent.putExtra("op_fields", fields[position]);

                String servtype = items.get(position).get("servtype");

                if(servtype!=null && servtype.equals("yem")) {
                    intent.setClass(ServiceActivity.this, PaidActivity.class);

                }else if(servtype!=null && servtype.equals("adslwline")) {
                    intent.setClass(ServiceActivity.this, AdslActivity.class);
                }else if(servtype!=null && servtype.equals("transferin")) {
                    intent.setClass(ServiceActivity.this, TransferActivity.class);

                }else if(servtype!=null && servtype.equals("kabinawifi")) {
                    intent.setClass(ServiceActivity.this, KabinaWifi.class);
                }else if(servtype!=null && servtype.equals("mywifinets")) {
                    intent.setClass(ServiceActivity.this, MyWifiNetsActivity.class);
                }else if(servtype!=null && servtype.equals("khazna")) {
                    intent.setClass(ServiceActivity.this, KhaznaActivity.class);
                }else if(servtype!=null&&!servtype.equals("")&& servtype.equals(ApiUtil.getGeneralPref(ServiceActivity.this,"op_send_money"))) {
                    intent.setClass(ServiceActivity.this, MsendActivity.class);
                }else if(servtype!=null && servtype.equals("bankargam")) {
                    intent.setClass(ServiceActivity.this, BankArgamActivity.class);
                }else {
                    intent.setClass(ServiceActivity.this, OperationActivity.class);
                }

                startActivity(intent);
            }

        });


        ApiUtil.setupActionBar(this,serviceName,"ops");

        // The first load goes out with serverFlag "0".
        loadOps(requestedIds);
    }

    /**
     * Forces the next request to carry isserver "1".
     */
    public void refreshMyData(){
        serverFlag = "1";
        loadOps(requestedIds);
    }


}
