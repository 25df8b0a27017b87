/*
 * Runs the app's home screen: a grid of service groups, a navigation drawer, and a set of
 * reference lists fetched from the server at start-up and on refresh. Each load method builds a
 * POST parameter map, hands it to a ServerTask tagged with a mode string, and names this activity
 * as the task's result listener. onResponse then parses the JSON reply, turns its data array into
 * a list of string maps, and passes it to the code for that mode, which mostly stores it in a
 * DbHelper table. Most load methods copy serverFlag into the request and then reset it to "0", so
 * a caller that wants "isserver" sent as "1" sets it right before each call. Static fields hold a
 * paged list and its filter values, which fetchData, showItems and appendItems share with the
 * activity that owns that list.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.NoteAdapter;
import velnovia.gharasimobile.adapter.OperationAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ScrollListener;
import velnovia.gharasimobile.image.ImageLoader;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.KabinaWifi;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own server replies through ResponseListener and drawer taps through
 * OnNavigationItemSelectedListener.
 */
public class MainActivity extends AppCompatActivity implements ResponseListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Grid of service groups; setGroups gives it its adapter and initViews gives it a click
     * handler that reads the parallel arrays below by cell position.
     */
    public GridView groupGrid;
    /**
     * Status line above the grid; showError fills it and hides it when the text is empty, and
     * tapping it calls loadGroups again.
     */
    public TextView errorNotes;
    /**
     * Parallel arrays rebuilt by setGroups from one list, so index i in each describes grid cell
     * i; for example groupIds[2] and rowIds[2] both belong to the third cell.
     */
    String[] groupNames, rowIds, groupIds;
    String[] groupColors, groupIcons, backColors;
    /**
     * Last list handed to setGroups; the grid click handler searches it by a cell's rowIds value
     * to find that cell's "group_network" type.
     */
    private ArrayList<HashMap<String, String>> groups;
    /**
     * Local store created in initViews; each set method writes one table through saveTable and
     * then calls close on it.
     */
    private DbHelper loader;
    /**
     * Extra arguments of the most recent reply, kept by onResponse; rows are saved locally only
     * when this is non-null and its first element is "0".
     */
    private String[] callArgs;
    private FloatingActionButton refreshButton;
    /**
     * Client details read in onCreateOptionsMenu to fill the drawer header.
     */
    public HashMap<String, String> clientInfo;
    /**
     * Created in initViews and used in onCreateOptionsMenu to load the client picture into
     * clientImage.
     */
    public ImageLoader imageLoader;
    public ImageView clientImage;
    public TextView clientNameText;
    public String pendingFilter = "", pendingValue = "";
    /**
     * showItems and appendItems use listView and refreshLayout with no null check, so both must be
     * assigned before either method is called.
     */
    public static ListView listView;
    /**
     * Backing list of the shown adapter; appendItems adds to it in place, so it and itemAdapter
     * must come from the same showItems call.
     */
    public static ArrayList<HashMap<String, String>> items;
    public static OperationAdapter itemAdapter;
    public static TextView errorText, runBackText, loadMoreText;
    /**
     * Set in onCreate after initViews and loadPlaces have run.
     */
    public static Context appContext;
    /**
     * fetchData sends each of these as a request field (lastId as "lastid", isActive as
     * "isactive", and so on); they are static and keep their last values between fetches, so
     * callers set them before each fetch.
     */
    public static String lastId = "", operationId = "", isActive = "";
    /**
     * versionNumber starts as "0" and onCreate replaces it with the installed version code in the
     * signed-in branch; fetchData sends it as "numberversion".
     */
    public static String isSeen = "", typeOperation = "", versionNumber = "0";
    /**
     * showItems calls setRefreshing(false) on this after a new adapter is set.
     */
    public static SwipeRefreshLayout refreshLayout;
    /**
     * True between onStart and onStop of a MainActivity.
     */
    public static boolean isRunning = false;
    /**
     * Date range sent by fetchData as "datefrom" and "dateto"; empty strings are sent as they are.
     */
    public static String dateFrom = "", dateTo = "";
    /**
     * Banner text; onCreate calls setSelected(true) on it, which a TextView needs before a marquee
     * set up in the layout will scroll.
     */
    public static TextView adsText;

    // Sent as "isserver" with the next request, then reset to "0"
    private String serverFlag = "0";


    /**
     * Starts UpdateActivity; the intent sets no FLAG_ACTIVITY_NEW_TASK, which Android requires
     * when the context is not an Activity, so pass an Activity.
     */
    public static void openUpdate(Context cont) {
        Intent up = new Intent();
        up.setClass(cont, UpdateActivity.class);
        cont.startActivity(up);
    }

    /**
     * Builds the paged data request from the static filter fields (lastId, isActive, isSeen,
     * operationId, typeOperation, dateFrom, dateTo, versionNumber). Callers set these fields
     * before calling. The context (OpsActivity, whose list this is) is the task's result listener,
     * and the mode string ("loadmore" from the scroll listeners) is passed on to ServerTask.
     */
    public static void fetchData(Context context, String mode) {
        HashMap<String, String> map = new HashMap<String, String>();
        // client_id comes from the stored client details; the other fields come straight from the
        // static filter fields as they are at call time.
        HashMap<String, String> clientData = ApiUtil.getClientInfo(context);
        map.put("client_id", clientData.get("client_id"));
        map.put("lastid", lastId);
        map.put("isactive", isActive);
        map.put("isseen", isSeen);
        map.put("operation_id", operationId);
        map.put("typeoperation", typeOperation);
        map.put("key", ApiUtil.apiKey);
        map.put("numberversion", versionNumber);
        map.put("datefrom", dateFrom);
        map.put("dateto", dateTo);
        // The endpoint path and HTTP method travel as the task's execute arguments, built by
        // makePair.
        String[] sets = ApiUtil.makePair("android/getData", "POST");
        ServerTask task = new ServerTask(context, map, null, null, mode);
        // The cast throws ClassCastException unless the context implements ResponseListener, so
        // only a listening activity may call fetchData.
        task.resultListener = (ResponseListener) context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.execute(sets);
        } else
            task.execute(sets);
    }


    /**
     * The context must be an Activity, because its layout inflater builds the dialog, and must be
     * a MainActivity when the message contains "refresh" or "update", because of the cast at the
     * end.
     */
    public static void showNoteDialog(final Context c, String message, final String id) {
        Activity acti = (Activity) c;
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater inflater = acti.getLayoutInflater();
        View back = inflater.inflate(R.layout.custom_popup_note, null);
        TextView titleText = (TextView) back.findViewById(R.id.txtnotepopup);
        titleText.setText(message);
        builder.setCancelable(true);
        builder.setView(back);
        builder.create();
        // The dialog returned by show() is the one the close button dismisses.
        final AlertDialog dia = builder.show();
        Button okButton = (Button) back.findViewById(R.id.btnclose);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
                // Marks the note as seen under "adid" plus its id; for example id 42 stores "seen"
                // under the key "adid42".
                ApiUtil.savePref(c, "adid" + id, "seen");
            }
        });
        // The reload starts as soon as the dialog opens, not when it is closed; a message such as
        // "please update now" triggers it because it contains "update".
        if (message.contains("refresh") || message.contains("update"))
            ((MainActivity) acti).reloadAll();
    }

    /**
     * Replaces the whole list: a new adapter over workList becomes the static items and
     * itemAdapter pair that appendItems later extends.
     */
    public static void showItems(final Context context, ArrayList<HashMap<String, String>> workList) {
        OperationAdapter adapt = new OperationAdapter(context, R.layout.item_data_gallery, workList);
        items = workList;
        itemAdapter = adapt;
        listView.setAdapter(adapt);
        // Stops the pull-to-refresh spinner once the new page is on screen.
        refreshLayout.setRefreshing(false);
        // When the listener reports the end of the list is near, the next page is requested in
        // "loadmore" mode, using whatever the static filter fields hold at that moment.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int firstVisible, int totalCount) {
                fetchData(context, "loadmore");
            }
        });
    }

    /**
     * Adds a further page to the list set up by showItems; called first, it throws
     * NullPointerException because items and itemAdapter are still null.
     */
    public static void appendItems(final Context context,
                                   ArrayList<HashMap<String, String>> workList) {
        // Adds to the adapter's own backing list, so notifyDataSetChanged is enough and the
        // adapter does not have to be replaced.
        items.addAll(workList);
        itemAdapter.notifyDataSetChanged();
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int firstVisible, int totalCount) {
                fetchData(context, "loadmore");
            }
        });
    }

    /**
     * Requests the tariff types; onResponse handles the "gettypetarif" mode and puts a placeholder
     * row before the server rows.
     */
    private void loadTariffTypes() {
        HashMap<String, String> pairs = new HashMap<String, String>();
        // The flag is copied into the map before it is reset, so a "1" set by reloadAll is sent
        // once and the next load sends "0" unless its caller sets it again.
        pairs.put("isserver", serverFlag);
        serverFlag = "0";
        pairs.put("dorefresh", "yes");
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        pairs.put("client_id", clientData.get("client_id"));
        pairs.put("key", ApiUtil.apiKey);
        String[] sets = ApiUtil.makePair("android/getTypesTarif", "POST");
        ServerTask request = new ServerTask(this, pairs, null, null, "gettypetarif");
        request.resultListener = this;
        // THREAD_POOL_EXECUTOR lets this request run alongside others, while plain execute() tasks
        // such as loadGroups and loadPlaces run one after another on AsyncTask's default serial
        // executor; replies can therefore arrive in any order.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sets);
    }

    /**
     * Must run before any load call, because the set methods use loader and showError uses
     * errorNotes; onCreate calls it before loadPlaces for that reason.
     */
    private void initViews() {
        refreshButton = (FloatingActionButton) findViewById(R.id.refreshd);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshMyData does not use its View argument, so null is passed.
                refreshMyData(null);
            }
        });
        loader = new DbHelper(this);
        errorNotes = (TextView) findViewById(R.id.txt_error_notes);
        errorNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status line retries the group load; loadGroups first puts a loading
                // text there.
                loadGroups();
            }
        });
        groupGrid = (GridView) findViewById(R.id.gridview);
        groupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The chosen cell's group ids and name go to the target activity as the "ids" and
                // "name" extras.
                Intent intent = new Intent();
                intent.putExtra("ids", groupIds[position]);
                intent.putExtra("name", groupNames[position]);
                // Looks up the cell's network type by its row id; a missing row gives "0", which
                // matches no branch and opens ServiceActivity.
                String type = findGroupValue(groups, rowIds[position], "group_network");
                // Branches are tried top to bottom and the first match wins: "adslwline" opens
                // AdslActivity, while "171" and any unlisted type open ServiceActivity. The
                // send-money branch matches a type equal to the stored "op_send_money" preference
                // only if no earlier branch matched; if that preference held "yem", PaidActivity
                // would open instead.
                if (type != null && type.equals("yem"))
                    intent.setClass(MainActivity.this, PaidActivity.class);
                else if (type != null && type.equals("adslwline"))
                    intent.setClass(MainActivity.this, AdslActivity.class);
                else if (type != null && type.equals("transferin"))
                    intent.setClass(MainActivity.this, TransferActivity.class);
                else if (type != null && type.equals("150"))
                    intent.setClass(MainActivity.this, SadadActivity.class);
                else if (type != null && type.equals("171"))
                    intent.setClass(MainActivity.this, ServiceActivity.class);
                else if (type != null && type.equals("kabinawifi"))
                    intent.setClass(MainActivity.this, KabinaWifi.class);
                else if (type != null && type.equals("mywifinets"))
                    intent.setClass(MainActivity.this, MyWifiNetsActivity.class);
                else if (type != null && type.equals("khazna"))
                    intent.setClass(MainActivity.this, KhaznaActivity.class);
                else if (type != null && !type.equals("") && type.equals(ApiUtil.getGeneralPref(MainActivity.this, "op_send_money")))
                    intent.setClass(MainActivity.this, MsendActivity.class);
                else if (type != null && type.equals("bankargam"))
                    intent.setClass(MainActivity.this, BankArgamActivity.class);
                else
                    intent.setClass(MainActivity.this, ServiceActivity.class);
                startActivity(intent);
            }
        });
        errorText = (TextView) findViewById(R.id.txt_main_error);
        runBackText = (TextView) findViewById(R.id.txtrunback);
        loadMoreText = (TextView) findViewById(R.id.txtloadmore);
        imageLoader = new ImageLoader(this);
    }

    /**
     * Returns true only when all five permissions are already granted; otherwise it asks for just
     * the missing ones with request code 1 and returns false, and onCreate then finishes without
     * waiting for the user's answer.
     */
    private boolean ensurePermissions() {
        // Collect the permissions that are not granted yet and request them
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionPhone = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        int permissionInternet = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        int permissionWifiState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE);
        int permissionNetSate = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> listPermissionsNeeded = new ArrayList<String>();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.INTERNET);
        }
        if (permissionPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionWifiState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (permissionNetSate != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }
        boolean result = true;
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            result = false;
        }
        return result;
    }

    /**
     * Linear search for the first row whose "id" equals key, returning that row's colVal value.
     * Returns "0" when mp is null, empty or has no match, and null when the matched row has no
     * colVal entry; every row needs an "id" key, since calling equals on a missing one throws.
     */
    public String findGroupValue(ArrayList<HashMap<String, String>> mp, String key, String colVal) {
        if (mp != null && mp.size() > 0) {
            for (int i = 0; i < mp.size(); i++) {
                if (mp.get(i).get("id").equals(key))
                    return mp.get(i).get(colVal);
            }
        }
        return "0";
    }

    /**
     * Shows a toast, then re-requests seventeen reference lists; each reply comes back through
     * onResponse under its own mode.
     */
    public void reloadAll() {
        Toast.makeText(this, "جاري تحديث البيانات، الرجاء الانتظار قليلاً", Toast.LENGTH_SHORT).show();
        // Each load method copies serverFlag into its request and then resets it to "0", so the
        // flag is set to "1" again before every call; without that, only loadGroups would send
        // "1". loadTransfers neither reads nor resets the flag.
        serverFlag = "1";
        loadGroups();
        serverFlag = "1";
        loadPlaces();
        serverFlag = "1";
        loadOpsGroups();
        serverFlag = "1";
        loadMtnOffers();
        serverFlag = "1";
        loadMtnUnits();
        serverFlag = "1";
        loadWhy();
        serverFlag = "1";
        loadMobileUnits();
        serverFlag = "1";
        loadSabaUnits();
        serverFlag = "1";
        loadTariffTypes();
        serverFlag = "1";
        loadWifiNetworks();
        serverFlag = "1";
        loadWifiUnits();
        serverFlag = "1";
        loadCurrency();
        serverFlag = "1";
        loadTransfers();
        serverFlag = "1";
        loadSabaOffers();
        serverFlag = "1";
        loadCity();
        serverFlag = "1";
        loadTransport();
        serverFlag = "1";
        loadAdslWLiner();
    }

    /**
     * onResponse calls this after every reply, so the loading text from loadGroups is cleared by
     * the first error-free reply of any mode.
     */
    public void showError(String error) {
        errorNotes.setText(error);
        if (error.isEmpty())
            errorNotes.setVisibility(View.GONE);
        else
            errorNotes.setVisibility(View.VISIBLE);
    }


    /**
     * Parsing runs only when "success" is non-empty and "error" is empty; then the reply's "data"
     * array becomes one string map per element and goes to the code for the given mode. Any
     * exception in parsing or saving ends in the catch, which replaces the message with a fixed
     * read-error text.
     */
    @Override
    public void onResponse(String result, String mode, String... args) {
        String message = "";
        // Kept for the set methods, which test callArgs[0] to decide whether to save; an empty
        // args array makes that test throw, and the catch below turns this into the read-error
        // message.
        callArgs = args;
        try {
            JSONObject receivedObject = new JSONObject(result);
            // getString throws when "success" or "error" is absent, so such a reply shows the
            // read-error message; a non-string value is returned as text, for example a numeric
            // success of 1 becomes "1".
            String code = receivedObject.getString("success");
            message = receivedObject.getString("error");
            // Example: {"success":"1","error":""} is processed; {"success":"1","error":"bad key"}
            // skips every branch and shows "bad key"; {"success":"","error":""} does nothing and
            // clears the status line.
            if (!code.equals("") && message.equals("")) {
                // The mode tests are separate ifs, but mode holds a single value, so at most one
                // branch runs; a mode with no branch runs none, and the status line is simply
                // cleared.
                if (mode.equals("getadslwliner")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Every key of the element is kept; toString turns nested arrays or
                        // objects into their JSON text, a number such as 5 into "5", and a JSON
                        // null into the string "null".
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                // A JSONException on one key skips only that key; the rest of the
                                // row is still kept.
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setAdslWLiner(groupsHolders);
                }
                if (mode.equals("getOpsGroups")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setOpsGroups(groupsHolders);
                }
                // Tariff types are copied field by field, keeping only tarif_name and tarif_id; an
                // element missing either field throws, and the whole reply ends in the read-error
                // message.
                if (mode.equals("gettypetarif")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    // The placeholder row with tarif_id "no" always comes first; with two tariffs
                    // in data the list holds three rows.
                    HashMap<String, String> select = new HashMap<String, String>();
                    select.put("tarif_name", "اختر نوع الباقة");
                    select.put("tarif_id", "no");
                    groupsHolders.add(select);
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject entry = array.getJSONObject(i);
                        String tarifName = entry.getString("tarif_name");
                        String tarifId = entry.getString("tarif_id");
                        map.put("tarif_name", tarifName);
                        map.put("tarif_id", tarifId);
                        groupsHolders.add(map);
                    }
                    // The placeholder keeps the size above zero, so an empty data array still
                    // passes a one-row list to saveTable when callArgs[0] is "0".
                    if (groupsHolders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
                        loader.saveTable(loader.tarifTypeAction, groupsHolders);
                        loader.close();
                    }
                }
                if (mode.equals("getmobile")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setMobileUnits(groupsHolders);
                }
                if (mode.equals("getsaba")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setSabaUnits(groupsHolders);
                }
                if (mode.equals("getwhy")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setWhyUnits(groupsHolders);
                }
                if (mode.equals("getmtnoffers")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setMtnOffers(groupsHolders);
                }
                if (mode.equals("getmtn")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setMtnUnits(groupsHolders);
                }
                if (mode.equals("getcity")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    // City rows go through both setCities and setCityNames, and each writes to
                    // cityAction under the same callArgs test.
                    setCities(groupsHolders);
                    setCityNames(groupsHolders);
                }
                if (mode.equals("gettransfers")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setTransfers(groupsHolders);
                }
                if (mode.equals("gettransport")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setTransports(groupsHolders);
                }
                if (mode.equals("getcurrency")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setCurrencies(groupsHolders);
                }
                if (mode.equals("getwifiunits")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setWifiUnits(groupsHolders);
                }
                if (mode.equals("getsabaoffers")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setSabaOffers(groupsHolders);
                }
                if (mode.equals("getnetworks")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    setWifiNetworks(groupsHolders);
                }
                if (mode.equals("getgroups")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);
                    }
                    // Besides saving, setGroups rebuilds the grid from these rows.
                    setGroups(groupsHolders);
                }
                // Places rows are kept as maps and are also used to store customer details through
                // saveCustomerInfo, one call per element, before the list is saved.
                if (mode.equals("getplaces")) {
                    JSONArray array = receivedObject.getJSONArray("data");
                    ArrayList<HashMap<String, String>> groupsHolders = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myObject = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iterator = myObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                map.put(key, myObject.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        groupsHolders.add(map);

                        // Unlike the generic copy, these getString calls need all nine customer
                        // fields; one missing field in any element throws, after earlier elements
                        // have already had their details stored.
                        String cid = myObject.getString("customer_id");
                        String cname = myObject.getString("customer_name");
                        String cename = myObject.getString("customer_ename");
                        String cadd = myObject.getString("customer_address");
                        String ctel = myObject.getString("customer_tel");
                        String cmnote = myObject.getString("customer_note");
                        String cinfo = myObject.getString("customer_info");
                        String cterm = myObject.getString("customer_terms");
                        String cbank = myObject.getString("customer_bank");
                        // The second argument joins name, address, English name and phone with
                        // single spaces; for example name "A", address "B", English name "C" and
                        // phone "1" give "A B C 1".
                        ApiUtil.saveCustomerInfo(this, cid, cname + " " +
                                cadd + " " + cename + " " + ctel, cname, ctel, cadd, cmnote, cename, cinfo, cterm, cbank);
                    }
                    // Same save rule as the set methods, written inline: a non-empty list and
                    // callArgs[0] equal to "0".
                    if (groupsHolders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
                        loader.saveTable(loader.placesAction, groupsHolders);
                        loader.close();
                    }
                }
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        // Shows the server's "error" text or the read-error text, or clears the line when the
        // message is empty.
        if (!message.equals(""))
            showError(message);
        else
            showError("");
    }

    /**
     * Every set method follows one rule: save the rows to its DbHelper table only if the list is
     * non-empty and the reply's first extra argument is "0", then close the helper. An empty list
     * leaves the stored table alone.
     */
    public void setOpsGroups(ArrayList<HashMap<String, String>> groupsHolders) {
        if (groupsHolders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.opsAction, groupsHolders);
            loader.close();
        }
    }


    /**
     * Opens the screen for the tapped drawer item; an id with no branch only closes the drawer,
     * and true is returned in every case, which marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_ops) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, OpsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, EditProfile.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            // Logout is left to ApiUtil; the drawer is still closed afterwards.
            ApiUtil.logout(this);
        } else if (id == R.id.nav_report) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ReportActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, AbountActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_notes) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, NotesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_update) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, UpdateActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_place) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, PlaceActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_manage) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, InfoBank.class);
            startActivity(intent);
        } else if (id == R.id.nav_info) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, InfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_verify) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, NumberDevice.class);
            startActivity(intent);
        } else if (id == R.id.nav_device) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ProductsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_web) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, WebAccessActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_daily) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, DailyActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_web1) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, WebActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_map) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MapsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_clients) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ClientsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_prcnt) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MyPrcntsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_paids) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, PaidsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setAction(android.content.Intent.ACTION_SEND);
            // The shared text names the app and includes its store page address, built from
            // getPackageName().
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "حمل تطبيق " + getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName());
            intent.setType("text/plain");
            startActivity(intent);
        } else if (id == R.id.nav_wifi) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MyWifiNetsActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Requests the ADSL list with plain execute(), so it waits behind other serial tasks such as
     * the groups and places loads.
     */
    public void loadAdslWLiner() {
        HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getAdslwLiner", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getadslwliner");
        task.resultListener = this;
        task.execute(params);
    }

    /**
     * Unlike the other loads it always sends isserver "1", resets serverFlag without reading it,
     * and sets no resultListener on the task; it is also the only request here that sends the
     * stored "session" value.
     */
    public void loadAds(final Context context) {
        final HashMap<String, String> pairs = new HashMap();
        final HashMap<String, String> clientData = ApiUtil.getClientInfo(context);
        pairs.put("client_id", clientData.get("client_id"));
        pairs.put("session", clientData.get("session"));
        pairs.put("isserver", "1");
        serverFlag = "0";
        final String[] sets = ApiUtil.makePair("android/getAds", "POST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ServerTask(context, pairs, null, null, "getads").execute(sets);
        } else
            new ServerTask(context, pairs, null, null, "getads").execute(sets);
    }

    /**
     * Uses the literal "getsabaoffers" as the table name, where the other set methods pass a
     * DbHelper field.
     */
    public void setSabaOffers(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable("getsabaoffers", holders);
            loader.close();
        }
    }

    /**
     * Sends "ids" as empty and "isservices" as "1"; the reply mode "getOpsGroups" is matched
     * exactly by onResponse, capital letters included.
     */
    public void loadOpsGroups() {
        HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("ids", "");
        myData.put("isservices", "1");
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getOps", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getOpsGroups");
        task.resultListener = this;
        task.execute(params);
    }

    public void setCurrencies(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.currencyAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id with the flag; the reply is stored by setSabaOffers.
     */
    public void loadSabaOffers() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getSabaOffers", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getsabaoffers");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setTransports(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.transportAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id and the API key; the reply mode is "getwhy" and setWhyUnits stores it.
     */
    public void loadWhy() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("key", ApiUtil.apiKey);
        final String[] params = ApiUtil.makePair("android/getWhyUnits", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getwhy");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setTransfers(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.transfersAction, holders);
            loader.close();
        }
    }

    /**
     * Sends only the flag and "dorefresh"; setWifiNetworks stores the reply.
     */
    public void loadWifiNetworks() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getWifiNetworks", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getnetworks");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setCities(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.cityAction, holders);
            loader.close();
        }
    }

    /**
     * Sends an empty "wifinetwork" field along with the flag; setWifiUnits stores the reply.
     */
    public void loadWifiUnits() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        myData.put("wifinetwork", "");
        final String[] params = ApiUtil.makePair("android/getWifiUnits", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getwifiunits");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setCityNames(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.cityAction, holders);
            loader.close();
        }
    }

    /**
     * Reply mode "getcurrency", stored by setCurrencies.
     */
    public void loadCurrency() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getCurrency", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getcurrency");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setWifiNetworks(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.networksAction, holders);
            loader.close();
        }
    }

    /**
     * Reply mode "gettransport", stored by setTransports.
     */
    public void loadTransport() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getTransport", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "gettransport");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setWifiUnits(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.wifiUnitsAction, holders);
            loader.close();
        }
    }

    /**
     * Sends only "dorefresh"; it neither reads nor resets serverFlag, so its request carries no
     * "isserver" field.
     */
    public void loadTransfers() {
        HashMap<String, String> myData = new HashMap<String, String>();
        final String[] params = ApiUtil.makePair("android/getTransfers", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "gettransfers");
        task.resultListener = this;
        myData.put("dorefresh", "yes");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setWhyUnits(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.whyAction, holders);
            loader.close();
        }
    }

    /**
     * Reply mode "getcity", stored twice through setCities and setCityNames.
     */
    public void loadCity() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        final String[] params = ApiUtil.makePair("android/getCity", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getcity");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setMtnUnits(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.mtnAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id and the API key; the reply mode is "getmtn" and setMtnUnits stores it.
     */
    public void loadMtnUnits() {
        HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("key", ApiUtil.apiKey);
        final String[] params = ApiUtil.makePair("android/getMtnUnits", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getmtn");
        task.resultListener = this;
        myData.put("dorefresh", "yes");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setMtnOffers(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.mtnOffersAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id and the API key; the reply mode is "getmtnoffers".
     */
    public void loadMtnOffers() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("key", ApiUtil.apiKey);
        final String[] params = ApiUtil.makePair("android/getMtnOffers", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getmtnoffers");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setSabaUnits(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.sabaAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id and the API key; the reply mode is "getsaba".
     */
    public void loadSabaUnits() {
        HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("key", ApiUtil.apiKey);
        final String[] params = ApiUtil.makePair("android/getSabaUnits", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getsaba");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setMobileUnits(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.mobileAction, holders);
            loader.close();
        }
    }

    /**
     * Sends client_id and the API key; the reply mode is "getmobile".
     */
    public void loadMobileUnits() {
        HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        myData.put("dorefresh", "yes");
        HashMap<String, String> clientData = ApiUtil.getClientInfo(this);
        myData.put("client_id", clientData.get("client_id"));
        myData.put("key", ApiUtil.apiKey);
        final String[] params = ApiUtil.makePair("android/getMobileUnits", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getmobile");
        task.resultListener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setAdslWLiner(ArrayList<HashMap<String, String>> holders) {
        if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
            loader.saveTable(loader.adslWlinerAction, holders);
            loader.close();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes the drawer when it is open.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
        finish();
    }

    /**
     * Opens a WhatsApp chat to ApiUtil.defaultValue with a greeting. The account number and name
     * are added only when client_id is non-empty. If client_id is missing, or starting the
     * activity fails, the catch shows the "WhatsApp not installed" toast.
     */
    public void onClickWhatsApp(View view) {
        PackageManager pm = getPackageManager();
        try {
            String phoneNumberWithCountryCode = ApiUtil.defaultValue;
            String clientId = ApiUtil.getClientInfo(this).get("client_id");
            String clientName = ApiUtil.getClientInfo(this).get("client_name");
            String message = "مرحباً " + getResources().getString(R.string.app_name);
            if (!clientId.equals("")) {
                message += "أنا عميل لديكم، بياناتي كالتالي:\n";
                message += "رقم حسابي: " + clientId;
                message += "\nالاسم: " + clientName;
            }
            // ACTION_SENDTO with an smsto: address and the package set to WhatsApp opens a chat
            // with that number; the chooser adds a title that names the app.
            Uri uri = Uri.parse("smsto:" + phoneNumberWithCountryCode);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(intent, "مراسلة الإدارة في " + getResources().getString(R.string.app_name)));
        } catch (Exception e) {
            Toast.makeText(this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Permissions are checked before anything else, views and the places load come next, and only
     * then is the intent checked for close, login or the signed-in setup. All setup after the
     * permission check sits in a try with an empty catch, so an exception at any step silently
     * skips every step after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A false result means a permission request is already on screen; the alert is shown and
        // the activity finishes at once.
        if (!ensurePermissions()) {
            ApiUtil.showAlert(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة " +
                    "الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
        } else {
            try {

                initViews();
                // loadPlaces runs before the login check, so it is also sent when no one is signed
                // in.
                loadPlaces();

                adsText = (TextView) findViewById(R.id.adswidget);
                adsText.setSelected(true);
                appContext = this;
                Bundle extras = getIntent().getExtras();
                Boolean ok = false;
                // An "isclose" extra equal to "okis" finishes the activity at once; the cast
                // assumes the extra was stored as a String.
                if (extras != null && extras.containsKey("isclose") &&
                        ((String) extras.get("isclose")).equals("okis")) {
                    finish();
                    ok = true;
                } else if (!ApiUtil.isLoggedIn(this)) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    try {
                        // versionCode becomes versionNumber for fetchData; if the lookup fails,
                        // the earlier value, "0" at start, remains.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionNumber = String.valueOf(pInfo.versionCode);
                    } catch (Exception e) {
                    }

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);
                    final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawer.setDrawerListener(toggle);
                    toggle.syncState();
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                    View headerView = navigationView.getHeaderView(0);
                    clientImage = (ImageView) headerView.findViewById(R.id.imgclient);
                    clientNameText = (TextView) headerView.findViewById(R.id.lbltoDisplayNameClient);
                    navigationView.setNavigationItemSelectedListener(this);
                    // Only a client whose "ismngr" value is "1" gets the clients item made
                    // visible.
                    String isManager = ApiUtil.getClientInfo(this).get("ismngr");
                    if (isManager.equals("1")) {
                        MenuItem m = navigationView.getMenu().findItem(R.id.nav_clients);
                        m.setVisible(true);
                    }
                    String clid = ApiUtil.getClientInfo(this).get("client_id");
                    setTitle("الخدمات رقم الحساب: " + clid);
                    // First loads for the signed-in user; the groups request shows the loading
                    // text in the status line until a reply arrives.
                    loadGroups();
                    loadAds(this);
                    // The fingerprint offer needs API 23 or later, the "un" and "up" extras, and
                    // an "isfinger" preference that is still empty, since the switch below always
                    // stores "1" or "0".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final Bundle extr = getIntent().getExtras();
                        if (extr != null && extr.containsKey("un") && extr.containsKey("up") &&
                                ApiUtil.getGeneralPref(this, "isfinger").equals("")) {
                            final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            final FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                            // Also needs fingerprint hardware and the USE_FINGERPRINT permission;
                            // fm is null-checked before use.
                            if (fm != null && fm.isHardwareDetected() && ActivityCompat
                                    .checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // The dialog appears only when at least one fingerprint is
                                // enrolled and the lock screen is secured.
                                if (fm.hasEnrolledFingerprints() && km.isKeyguardSecure()) {
                                    final Dialog dialog = new Dialog(this);
                                    dialog.setContentView(R.layout.conf_finger_layout);
                                    final ToggleButton btnswitchfinger = (ToggleButton) dialog.findViewById(R.id.btnswitchfinger);
                                    btnswitchfinger.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Turning the switch on saves "isfinger" as "1" and
                                            // stores the values that ApiUtil.getPrefValue returns
                                            // for the passed "un" and "up". Turning it off saves
                                            // "0" and clears both.
                                            if (btnswitchfinger.isChecked()) {
                                                ApiUtil.savePref(MainActivity.this, "isfinger", "1");
                                                String un = extr.getString("un");
                                                String up = extr.getString("up");
                                                un = ApiUtil.getPrefValue(un, MainActivity.this);
                                                up = ApiUtil.getPrefValue(up, MainActivity.this);
                                                ApiUtil.savePref(MainActivity.this, "un", un);
                                                ApiUtil.savePref(MainActivity.this, "up", up);
                                            } else {
                                                ApiUtil.savePref(MainActivity.this, "isfinger", "0");
                                                ApiUtil.savePref(MainActivity.this, "un", "");
                                                ApiUtil.savePref(MainActivity.this, "up", "");
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Besides inflating the menu, it fills the drawer header with the client's name, id and
     * picture each time the options menu is created; a missing or empty name or id shows as blank
     * text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        try {
            clientInfo = ApiUtil.getClientInfo(this);
            String clientName = "";
            if (clientInfo.containsKey("client_name") && clientInfo.get
                    ("client_name") != null && !clientInfo.get("client_name").equals("") &&
                    !clientInfo.get("client_name").equals(null))
                clientName = clientInfo.get("client_name").toString();
            String clientId = "";
            if (clientInfo.containsKey("client_id") && clientInfo.get
                    ("client_id") != null && !clientInfo.get("client_id").equals("") &&
                    !clientInfo.get("client_id").equals(null))
                clientId = clientInfo.get("client_id").toString();
            // clientNameText and clientImage stay null when onCreate did not reach the signed-in
            // branch, hence these checks.
            if (clientNameText != null)
                clientNameText.setText("مرحباً " + clientName + " الرقم:" + clientId);
            if (clientInfo.containsKey("path_img") && !clientInfo.get
                    ("path_img").equals("") && !clientInfo.get("path_img").equals(null)) {
                String imagePath = "";
                String images[] = clientInfo.get("path_img").split("@");
                for (String image : images) {
                    if (!image.equals("")) {
                        imagePath = image;
                        break;
                    }
                }
                if (!imagePath.equals("")) {
                    String url = ApiUtil.baseUrl + imagePath;
                    if (clientImage != null)
                        imageLoader.displayImage(url, clientImage);
                }
            } else if (clientImage != null)
                clientImage.setImageResource(R.drawable.logo);

        } catch (Exception ex) {
        }
        return true;
    }


    /**
     * The settings and search items are consumed with no action; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        } else if(id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and cleared in onStop.
        isRunning = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        isRunning = false;
    }

    /**
     * Requests the places list with the API key and the current flag; onResponse stores customer
     * details from each element.
     */
    public void loadPlaces() {
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("key", ApiUtil.apiKey);
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        final String[] params = ApiUtil.makePair("android/getPlaces", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getplaces");
        task.resultListener = this;
        task.execute(params);
    }

    /**
     * Keeps holders for click lookups, saves them under the usual rule, and rebuilds the grid from
     * them.
     */
    public void setGroups(ArrayList<HashMap<String, String>> holders) {
        groups = holders;
        // An empty list replaces groups but leaves the arrays and the grid's adapter as they were,
        // so tapping an old cell finds no row, gets "0" and opens ServiceActivity.
        if (holders.size() > 0) {
            if (holders.size() > 0 && callArgs != null && callArgs[0].equals("0")) {
                loader.saveTable(loader.groupsAction, holders);
                loader.close();
            }
            // The six arrays are sized and filled in list order, which matches the adapter's
            // positions; a missing key leaves a null entry at that index.
            groupNames = new String[holders.size()];
            rowIds = new String[holders.size()];
            groupIds = new String[holders.size()];
            groupColors = new String[holders.size()];
            groupIcons = new String[holders.size()];
            backColors = new String[holders.size()];
            int i = 0;
            for (HashMap<String, String> map : holders) {
                groupNames[i] = map.get("group_name");
                rowIds[i] = map.get("id");
                groupIds[i] = map.get("group_ids");
                groupColors[i] = map.get("group_color");
                groupIcons[i] = map.get("group_icon");
                backColors[i] = map.get("back_color");
                ++i;
            }
            // The adapter gets the arrays and the full rows; the grid's click handler reads the
            // same arrays by position.
            NoteAdapter adapter = new NoteAdapter(this, R.layout.item_group_new, groupNames, groupColors, groupIcons, backColors, holders);
            groupGrid.setAdapter(adapter);
        }
    }

    public void loadGroups() {
            // Puts a loading text in the status line, which the next error-free reply of any mode
            // clears.
            showError("جاري التحميل...");
        final HashMap<String, String> myData = new HashMap<String, String>();
        myData.put("isserver", serverFlag);
        serverFlag = "0";
        final String[] params = ApiUtil.makePair("android/getOpsGroup", "POST");
        ServerTask task = new ServerTask(this, myData, null, null, "getgroups");
        task.resultListener = this;
        task.execute(params);

    }

    /**
     * Refresh handler: groups and places are sent with isserver "1", while loadAds always sends
     * "1" and resets the flag itself.
     */
    public void refreshMyData(View view) {
        serverFlag = "1";
        loadGroups();
        serverFlag = "1";
        loadPlaces();
        serverFlag = "1";
        loadAds(this);
    }
}
