/*
 * Builds the home screen a user sees after login. It starts from a permission check and an
 * optional passcode step. It then sets up a side drawer that scales the content as it slides, a
 * strip of service icons that open other screens, and a panel of report totals and balance. Each
 * ServerTask started here names this activity as resultListener. Replies are accepted only with a
 * non-empty success and an empty error, and each data array is turned into a list of string maps.
 * Most commands end in a handleX method that saves that list to localDb when the first status
 * value is "0", while getreportcuts fills the report labels and getads fills the ad line and may
 * open the note popup.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.image.ImageLoader;
import velnovia.gharasimobile.settings.LogoutService;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen shown after login. It also receives every ServerTask reply through onResponse
 * and routes each one by its command name, so one listener serves all request types started here.
 */
public class Main3Activity extends AppCompatActivity implements ResponseListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Strip holding the service icons. gotoleft and gotoright move it in steps of 800 pixels, the
     * same width addServiceIcon gives each icon.
     */
    private HorizontalScrollView scrollView;

    protected boolean initialized = false;
    private LinearLayout linearItems;
    /**
     * These labels and balanceView are written only by the getreportcuts branch of onResponse,
     * after initViews has looked them up.
     */
    private TextView priceAllOps;
    private TextView priceSim;
    private TextView transfersView;
    private TextView sumView;
    private TextView balanceView;
    /**
     * Receives every ad text from the getads reply, joined into one line.
     */
    private TextView adsView;
    private TextView refreshView;
    /**
     * Loaded from assets in initViews and used to draw the refresh label's glyph.
     */
    private Typeface iconTypeface;
    /**
     * Status values of the reply being handled, copied from onResponse's varargs before any branch
     * runs. Each handleX method and the getplaces branch save only when element 0 is "0". The
     * array therefore needs at least one element whenever a non-empty list arrives, and each new
     * reply overwrites it.
     */
    private String[] ajaxArgs;
    private String serverFlag = "0";
    protected Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View contentView;
    /**
     * Shown while the drawer is partly or fully open and hidden again when it closes.
     */
    private TextView labelView;
    /**
     * Created in initViews. Each save path in this class calls close() right after its saveTable
     * call.
     */
    private DbHelper localDb;

    /**
     * Shows a cancelable dialog with one ad's note and optional image. The context must be an
     * Activity, because it is cast to one to get a layout inflater. Only the close button writes
     * the "adid"+ad_id preference, so leaving by back press or an outside tap leaves that mark
     * unset.
     */
    public static void showNotePopup(final Context context, String note, final String ad_id, String imageString) {

        final Activity activity = (Activity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with a null parent because the dialog, not an existing view group, becomes the
        // container through setView.
        View popupView = inflater.inflate(R.layout.custom_popup_note, null);


        TextView noteView = popupView.findViewById(R.id.txtnotepopup);
        ImageView imageView = popupView.findViewById(R.id.logtop);
        // The image is loaded only when the string contains "jpg". Every "@" and every ".." is
        // removed before the path is appended to ApiUtil.baseUrl. Any exception from the loader
        // is swallowed, and the note is still shown.
        if (imageString.contains("jpg")) {
            ImageLoader imageLoader = new ImageLoader(context);
            try {
                imageString=imageString.replace("@","").replace("..","");
                imageLoader.displayImage(ApiUtil.baseUrl + imageString,imageView);

            } catch (Exception e) {

            }
        }
        noteView.setText(note);
        builder.setCancelable(true);
        builder.setView(popupView);
        builder.create();
        // show() builds and displays a dialog of its own. The instance it returns is the one the
        // close button dismisses, not the result of the create() call above.
        final AlertDialog dialog = builder.show();
        Button button = (Button) popupView.findViewById(R.id.btnclose);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Dismiss the AlertDialog
                dialog.dismiss();
                // The getads branch of onResponse reads this same key back through getGeneralPref
                // to choose between this popup and ApiUtil.fetchRobotAds.
                ApiUtil.savePref(context, "adid" + ad_id, "seen");
            }

        });


    }

    /**
     * Collects every listed permission that is not yet granted and asks for all of them in one
     * system request with request code 1. It returns false as soon as any is missing, without
     * waiting for the user's answer. For example, if only READ_PHONE_STATE is denied, the list
     * holds that single entry, the request is sent and false comes back, so onCreate shows its
     * alert and finishes.
     */
    private boolean checkPermissions() {


        boolean canRun = true;
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int internet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int wifiState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        int netState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> permissions = new ArrayList<>();
        if (write != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (phone != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (wifiState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (netState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!permissions.isEmpty()) {
            canRun = false;
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        }
        return canRun;
    }

    /**
     * Either sends the user to LoginActivity and ends this screen, or builds the whole home
     * screen. In the logged-in branch initViews runs before getReport and loadAds. That order
     * matters because it creates localDb and looks up the TextViews their replies write into.
     */
    public void initAfterLogin() {
        if (!ApiUtil.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            // REORDER_TO_FRONT brings an existing LoginActivity instance forward instead of
            // stacking a second one. finish() then removes this screen, so back does not return to
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            finish();
        } else {
            // StartActivity is launched on top of this screen while the rest of this branch keeps
            // building the home screen underneath it.
            startActivity(new Intent(this, StartActivity.class));
            // This id ends up in the toolbar title built below, in the form client_name + " | " +
            // client_id.
            String cli = ApiUtil.getClientInfo(this).get("client_id");

            initViews();
            getReport();
            loadAds(this);
            AlarmReceiver.schedule(this);
            drawerLayout = findViewById(R.id.drawer_layout);
            navigationView = findViewById(R.id.navigation_view);
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(this);
            toolbar = findViewById(R.id.toolbar);
            labelView = findViewById(R.id.label);
            contentView = findViewById(R.id.content);
            setSupportActionBar(toolbar);
            ApiUtil.setupActionBar(this, ApiUtil.getClientInfo(this).get("client_name") + " | " + cli, "newhome");
            toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
            // The toggle listens to the drawer and animates the arrow icon. syncState makes the
            // icon match whether the drawer is currently open or closed.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // setDrawerListener registers the toggle. The addDrawerListener call below adds a
            // second listener beside it, so both receive slide and close events.
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
            // Registered after the toggle was built, this listener handles taps on the navigation
            // icon and opens or closes the drawer directly.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                }
            });
            // A transparent scrim keeps the scaled content next to the drawer fully visible
            // instead of dimmed.
            drawerLayout.setScrimColor(Color.TRANSPARENT);

            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerClosed(View drawerView) {
                    labelView.setVisibility(View.GONE);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The label appears as soon as the drawer moves at all and hides again only at
                    // offset 0.
                    labelView.setVisibility(slideOffset > 0 ? View.VISIBLE : View.GONE);

                    // shrink the content and move it along with the drawer
                    float slideX = drawerView.getWidth() * slideOffset;
                    // At offset 1, a fully open drawer, the content is drawn at 70 percent of its
                    // size. At offset 0 it is back at full size.
                    float scaleDown = 1 - slideOffset * 0.3f;

                    contentView.setScaleX(scaleDown);
                    contentView.setScaleY(scaleDown);
                    // Scaling uses the view's default pivot at its centre, which pulls the left
                    // edge right by width * 0.3 * offset / 2. The translation subtracts that
                    // amount so the shrunk left edge sits exactly at slideX. For a 300-pixel
                    // drawer, 1000-pixel content and offset 0.5: slideX is 150 and scale is 0.85.
                    // The translation is 150 - 75 = 75, so the left edge lands at 75 + 75 = 150.
                    contentView.setTranslationX(slideX - slideOffset * 0.3f * contentView.getWidth() / 2);
                }
            });

            // setupFingerprint reads this activity's launch extras, so it only offers its dialog
            // when the intent that opened this screen carried them.
            setupFingerprint();
            setStatusBarColor();
        }
    }

    /**
     * Appends one tappable image to linearItems, so initViews must have looked that layout up
     * first. A tap compares type against fixed keys and opens the matching screen. "whater"
     * reaches a branch with no action, and any other type does nothing. The 800 by 400 size is in
     * pixels.
     */
    public void addServiceIcon(int iconResId, final String type) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(iconResId);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(800, 400));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("phone")) {
                    Intent intent = new Intent();
                    intent.setClass(Main3Activity.this, SadadActivity.class);
                    startActivity(intent);

                } else if (type.equals("adsl")) {
                    Intent intent = new Intent();
                    intent.setClass(Main3Activity.this, AdslActivity.class);
                    startActivity(intent);
                } else if (type.equals("bulk")) {
                    Intent intent = new Intent();
                    // OperationActivity receives a fixed operation description here rather than
                    // one from the server. It gets an id, an Arabic name, the comma-separated
                    // input fields, and empty service type, price and detail.
                    intent.putExtra("op_id", "156");
                    intent.putExtra("op_name", "تسديد الجملة");
                    intent.putExtra("op_fields", "tel,anothersum");
                    intent.putExtra("servtype", "");
                    intent.putExtra("opprice", "");
                    intent.putExtra("op_detail", "");
                    intent.setClass(Main3Activity.this, OperationActivity.class);
                    startActivity(intent);
                } else if (type.equals("sim")) {
                    Intent intent = new Intent();
                    // ServiceActivity receives a set of operation ids as one comma-separated
                    // string, together with the Arabic heading to show.
                    intent.putExtra("ids", "153,155,170,176,187,189,191,193,194,195,206,273,276,277,280,281");
                    intent.putExtra("name", "الشرائح");
                    intent.setClass(Main3Activity.this, ServiceActivity.class);
                    startActivity(intent);
                } else if (type.equals("transfer")) {
                    Intent intent = new Intent();

                    intent.setClass(Main3Activity.this, TransferActivity.class);
                    startActivity(intent);
                } else if (type.equals("mngr")) {
                    // The mngr icon opens the same ClientsActivity as the nav_clients drawer item.
                    Intent intent = new Intent();
                    intent.setClass(Main3Activity.this, ClientsActivity.class);

                    startActivity(intent);
                } else if (type.equals("whater")) {

                }
            }
        });
        linearItems.addView(imageView);
    }

    /**
     * Starts the getads request with isserver set to "1". Its reply is handled by the getads
     * branch of onResponse, which fills adsView and may open the note popup.
     */
    public void loadAds(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", "1");
        String[] pair = ApiUtil.makePair("android/getAds", "POST");
        // The command name given here is the text the matching branch of onResponse compares cmd
        // against.
        ServerTask task = new ServerTask(this, params, null, null, "getads");
        task.resultListener = this;
        task.execute(pair);

    }

    /**
     * Parses the reply as one JSON object. Both success and error must be present, because
     * getString throws for a missing key and the catch then shows the read-error toast. The cmd
     * tests are separate if statements, but cmd holds a single value, so at most one branch runs
     * per reply. Every data-array branch turns each element into a map of string values before
     * passing the list on.
     */
    @Override
    public void onResponse(String response, String cmd, String... status) {
        // Stored first so the handlers below can read the status without it being passed to each
        // of them.
        ajaxArgs = status;
        String err = "";
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            err = json.getString("error");
            // Returning inside the try also skips the toast after it. A reply rejected here or
            // just below shows no message, and only an exception reaches that toast.
            if (success.equals("")) {
                return;
            }
            if (!err.equals("")) {
                return;
            }

            if (cmd.equals("getadslwliner")) {

                // Each value is stored through toString. Numbers become their text, nested objects
                // or arrays become JSON text, and a JSON null becomes the string "null".
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                // The cast holds because data was created as an ArrayList, even though it is
                // declared as a List.
                handleItems((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getOpsGroups")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleOpsGroups((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getmobile")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleMobile((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getsaba")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleSaba((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getwhy")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleWhy((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getmtnoffers")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleMtnOffers((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getmtn")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleMtn((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getcity")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                // Both handlers receive the same list object.
                handleCities((ArrayList<HashMap<String, String>>) data);
                handleCityDetails((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("gettransfers")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleTransfers((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("gettransport")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleTransport((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getgroups")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleGroups((ArrayList<HashMap<String, String>>) data);

            }

            if (cmd.equals("getcurrency")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleCurrency((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getwifiunits")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleWifiUnits((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getsabaoffers")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleSabaOffers((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getnetworks")) {
                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                }
                handleNetworks((ArrayList<HashMap<String, String>>) data);

            }
            if (cmd.equals("getplaces")) {


                JSONArray array = json.getJSONArray("data");
                List<HashMap<String, String>> data = new ArrayList<>();
                // Besides building the list, this loop saves each place's customer fields one
                // element at a time through saveCustomerInfo. Every getString throws if its key is
                // missing, which ends the whole reply in the catch. Customers saved for earlier
                // elements stay saved, but the table save after the loop is skipped.
                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = array.getJSONObject(i);


                    HashMap<String, String> map = new HashMap<>();
                    Iterator<?> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            map.put(key, object.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    data.add(map);
                    String customer_id = object.getString("customer_id");
                    String customer_name = object.getString("customer_name");
                    String customer_ename = object.getString("customer_ename");
                    String customer_address = object.getString("customer_address");
                    String customer_tel = object.getString("customer_tel");
                    String customer_note = object.getString("customer_note");
                    String customer_info = object.getString("customer_info");
                    String customer_terms = object.getString("customer_terms");
                    String customer_bank = object.getString("customer_bank");
                    // The second argument joins name, address, English name and telephone with
                    // single spaces. Name N, address A, English name E and telephone T give "N A E
                    // T".
                    ApiUtil.saveCustomerInfo(this, customer_id, customer_name + " " + customer_address + " " + customer_ename + " " + customer_tel, customer_name, customer_tel, customer_address, customer_note, customer_ename, customer_info, customer_terms, customer_bank);

                }
                // This is the same gate the handleX methods use: a non-empty list, a status array,
                // and "0" as its first value.
                if (data.size() > 0) {
                    if (ajaxArgs != null) {
                        if (ajaxArgs[0].equals("0")) {
                            localDb.saveTable(localDb.placesAction, (ArrayList<HashMap<String, String>>) data);
                            localDb.close();
                        }
                    }
                }
            }
            // json.get throws instead of returning null when a key is missing. A reply without
            // balance goes straight to the catch and shows the read-error toast. A missing total
            // throws inside the body, after any labels above it were already set.
            if (cmd.equals("getreportcuts") && json.get("balance") != null) {
                // Each label puts the server value first and an Arabic caption after a vertical
                // bar. The balance label puts its caption on its own line above the amount and a
                // currency word after it.
                priceAllOps.setText(json.get("priceallops").toString() + " | تحصيلات ");
                priceSim.setText(json.get("pricesim").toString() + " | شرائح ");
                transfersView.setText(json.get("dailymustyou").toString() + " | تحويلات ");
                sumView.setText(json.get("summust").toString() + " | الاجمالي");
                balanceView.setText("الرصيد الحالي \n" + json.get("balance").toString() + " ريال ");
            }
            if (cmd.equals("getads")) {
                JSONArray array = json.getJSONArray("data");
                String adsText = "";
                // Every ad text is joined into one line, each followed by "@ ". Two ads A and B
                // give "A@ B@ ". Only the last ad in the array is considered for the popup.
                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = array.getJSONObject(i);


                    HashMap<String, String> map = new HashMap<>();
                    String ad_text = object.getString("ad_text");
                    adsText += ad_text + "@ ";
                    if (i == array.length() - 1) {

                        String ad_id = object.get("ad_id").toString();
                        String ad_img = object.get("path_img").toString();
                        // An empty mark leads to the popup, and a stored one leads to
                        // ApiUtil.fetchRobotAds. The popup's close button is what writes "seen"
                        // under this key.
                        String seenMark = ApiUtil.getGeneralPref(this, "adid" + ad_id);
                        if (seenMark.equals(""))
                            showNotePopup(this, ad_text, ad_id, ad_img);
                        else ApiUtil.fetchRobotAds(this);

                    }

                }
                // With an empty array the loop never runs. adsText stays empty and fetchRobotAds
                // runs in place of any popup.
                if (array.length() <= 0) {
                    ApiUtil.fetchRobotAds(this);
                }
                adsView.setText(adsText);
                // Selecting the TextView lets it scroll when its layout sets marquee ellipsizing.
                adsView.setSelected(true);
                // The whole reply object, not just its data array, is passed on to
                // ApiUtil.saveServerSettings.
                ApiUtil.saveServerSettings(json, this);
            }


        } catch (Exception e) {
            // Any parse failure or missing key ends up here, and the message is shown below.
            err = "خطأ اثناء قراءة البيانات";
        }
        // A non-empty server error returns early above, and the catch replaces err with fixed
        // text. So this toast only ever shows the read-error message.
        if (!err.equals("")) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the getOpsGroups list under opsAction, but only for a non-empty list whose reply had
     * "0" as its first status. An empty list never reaches saveTable, so it cannot clear what is
     * already stored.
     */
    public void handleOpsGroups(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.opsAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Maps each drawer item id to the screen it opens. nav_exit calls ApiUtil.logout instead of
     * opening a screen, and an id with no branch only closes the drawer. Returning true tells
     * NavigationView to show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_ops) {
            Intent intent = new Intent();
            intent.setClass(this, OpsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_main) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent();
            intent.setClass(this, EditProfile.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            ApiUtil.logout(this);
        } else if (id == R.id.nav_report) {
            Intent intent = new Intent();
            intent.setClass(this, ReportActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(this, AbountActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_notes) {
            Intent intent = new Intent();
            intent.setClass(this, NotesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_update) {
            Intent intent = new Intent();
            intent.setClass(this, UpdateActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_place) {
            Intent intent = new Intent();
            intent.setClass(this, PlaceActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_manage) {
            Intent intent = new Intent();
            intent.setClass(this, InfoBank.class);
            startActivity(intent);

        } else if (id == R.id.nav_info) {
            Intent intent = new Intent();
            intent.setClass(this, InfoActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_verify) {
            Intent intent = new Intent();
            intent.setClass(this, NumberDevice.class);
            startActivity(intent);

        } else if (id == R.id.nav_device) {
            Intent intent = new Intent();
            intent.setClass(this, ProductsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_web) {
            Intent intent = new Intent();
            intent.setClass(this, WebAccessActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_daily) {
            Intent intent = new Intent();
            intent.setClass(this, DailyActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_paids) {


            Intent intent = new Intent();
            intent.setClass(this, PaidsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_web1) {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_map) {
            Intent intent = new Intent();
            intent.setClass(this, MapsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_clients) {
            Intent intent = new Intent();
            intent.setClass(this, ClientsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_my_prcnt) {
            Intent intent = new Intent();
            intent.setClass(this, MyPrcntsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_wifi) {
            Intent intent = new Intent();
            intent.setClass(this, MyWifiNetsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_sim) {
            Intent intent = new Intent();
            intent.setClass(this, SimActivity.class);
            startActivity(intent);
        }

        // The drawer is closed, so it is shut when the new screen returns.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(navigationView);

        return true;
    }

    /**
     * When the "ispass_code" preference is exactly "1", building the home screen is handed to the
     * passcode dialog as a Callable. initAfterLogin then runs only when the dialog calls it. Any
     * other value, including an empty one, builds the screen at once.
     */
    public void checkPinThenLoad() {
        String passcode = ApiUtil.getGeneralPref(this, "ispass_code");
        if (passcode.equals("1")) {
            ApiUtil.showPasscodeDialog(this, new LinkedHashMap<String, String>(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    initAfterLogin();
                    return null;
                }

            });
        } else {
            initAfterLogin();
        }
    }

    /**
     * Reached from the getsabaoffers branch. Unlike the other handlers, it passes the literal name
     * "getsabaoffers", the same text as its command, instead of a DbHelper field.
     */
    public void handleSabaOffers(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable("getsabaoffers", data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Offers a dialog for turning on fingerprint login. It acts only on API 23 and above, where
     * FingerprintManager exists. It also needs launch extras holding both "un" and "up", and it
     * runs only while the "isfinger" preference is empty. Once the toggle has stored "1" or "0",
     * that check fails and the offer is not made again.
     */
    public void setupFingerprint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {


        } else {

            final Bundle extras = getIntent().getExtras();
            // Check for empty extras
            if (extras != null) {
                if (extras.containsKey("un") && extras.containsKey("up")) {
                    String finger = ApiUtil.getGeneralPref(this, "isfinger");
                    if (finger.equals(""))
                        do {
                            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                            if (fingerprintManager == null)
                                break;
                            if (!fingerprintManager.isHardwareDetected())
                                break;
                            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                                    != PackageManager.PERMISSION_GRANTED))
                                break;
                            if (!fingerprintManager.hasEnrolledFingerprints())
                                break;
                            if (!keyguardManager.isKeyguardSecure())
                                break;
                            Dialog fingerDialog = new Dialog(this);
                            fingerDialog.setContentView(R.layout.conf_finger_layout);
                            ToggleButton switchView = (ToggleButton) fingerDialog.findViewById
                                    (R.id.btnswitchfinger);
                            switchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Switching on stores "1" plus the values ApiUtil.getPrefValue
                                    // derives from the "un" and "up" extras. Switching off leaves
                                    // "isfinger" at "0" and blanks both stored values.
                                    boolean checked = ((ToggleButton) v).isChecked();
                                    if (checked) {
                                        ApiUtil.savePref(Main3Activity.this, "isfinger", "1");
                                        String un = extras.getString("un");
                                        String up = extras.getString("up");
                                        String eun = ApiUtil.getPrefValue(un, Main3Activity.this);
                                        String eup = ApiUtil.getPrefValue(up, Main3Activity.this);
                                        ApiUtil.savePref(Main3Activity.this, "un", eun);
                                        ApiUtil.savePref(Main3Activity.this, "up", eup);

                                    } else {
                                        ApiUtil.savePref(Main3Activity.this, "isfinger", "1");
                                        ApiUtil.savePref(Main3Activity.this, "isfinger", "0");
                                        ApiUtil.savePref(Main3Activity.this, "un", "");
                                        ApiUtil.savePref(Main3Activity.this, "up", "");
                                    }
                                }
                            });
                            fingerDialog.show();
                        } while (false);
                }

            }

        }

    }

    /**
     * Reached from the getcurrency branch. It saves under currencyAction with the same non-empty,
     * status "0" gate.
     */
    public void handleCurrency(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.currencyAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Window.setStatusBarColor exists from API 21, so older devices keep their default status bar.
     * The colour only shows once the translucent-status flag is cleared and the window draws its
     * system bar backgrounds, which is why both flag calls come first.
     */
    public void setStatusBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();


            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

    }

    /**
     * Reached from the gettransport branch. It saves under transportAction only when the first
     * status is "0" and the list is not empty.
     */
    public void handleTransport(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.transportAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Creates localDb and looks up every view that the report and ads replies write to, then fills
     * the icon strip. loadServiceIcons is called last because addServiceIcon needs linearItems
     * already set.
     */
    public void initViews() {
        localDb = new DbHelper(this);
        adsView = (TextView) findViewById(R.id.adswidget);
        // The font file must be in the app's assets. createFromAsset throws if it cannot be
        // loaded, which would stop initViews before the icons are added.
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        priceAllOps = (TextView) findViewById(R.id.priceallops);
        priceSim = (TextView) findViewById(R.id.pricesim);
        transfersView = (TextView) findViewById(R.id.transfers);
        sumView = (TextView) findViewById(R.id.sum);
        balanceView = (TextView) findViewById(R.id.balance);
        linearItems = (LinearLayout) findViewById(R.id.linitems);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrolle);

        refreshView = (TextView) findViewById(R.id.refresh);
        refreshView.setTypeface(iconTypeface);

        // The label is a glyph string from resources, drawn with the icon font set just above,
        // followed by an Arabic word.
        refreshView.setText(ApiUtil.getStringResource(this, "fa_refresh") + " تحديث ");

        // setTextSize with a single argument is measured in scaled pixels.
        refreshView.setTextSize(30);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This label reloads only the report totals. refreshMyData reloads the ads as
                // well.
                getReport();
            }
        });
        loadServiceIcons();
    }

    /**
     * Reached from the getgroups branch. It saves under groupsAction when the list is non-empty
     * and the first status is "0".
     */
    public void handleGroups(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (data.size() > 0) {
                if (ajaxArgs != null) {
                    if (ajaxArgs[0].equals("0")) {
                        localDb.saveTable(localDb.groupsAction, data);
                        localDb.close();
                    }
                }
            }
        }

    }

    /**
     * A LinkedHashMap keeps insertion order, so the seven icons are added to the strip in exactly
     * this order. Each key is also the type string that addServiceIcon's click handler compares
     * against.
     */
    public void loadServiceIcons() {

        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("phone", R.drawable.phone);
        map.put("adsl", R.drawable.adsl);
        map.put("bulk", R.drawable.bulk);
        map.put("sim", R.drawable.sim);
        map.put("transfer", R.drawable.transfer);
        map.put("mngr", R.drawable.mngr);
        map.put("whater", R.drawable.whater);

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String k = entry.getKey();
            Integer v = entry.getValue();
            addServiceIcon(v, k);
        }

    }

    /**
     * Reached from the gettransfers branch. It saves under transfersAction with the same gate as
     * the other handlers.
     */
    public void handleTransfers(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.transfersAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getcity branch. It saves under cityAction, the same target
     * handleCityDetails writes to with the same list.
     */
    public void handleCities(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.cityAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Requests the report totals with no parameters. The getreportcuts branch of onResponse writes
     * the reply into the four total labels and the balance label. It is called from
     * initAfterLogin, the refresh label and refreshMyData.
     */
    public void getReport() {
        HashMap<String, String> params = new HashMap<String, String>();
        String[] pair = ApiUtil.makePair("android/getreportcuts", "POST");
        ServerTask task = new ServerTask(this, params, null, null, "getreportcuts");
        task.resultListener = this;
        task.execute(pair);
    }

    /**
     * A public method with one View parameter has the shape a layout's android:onClick attribute
     * needs. It opens SadadActivity, the same screen as the phone icon.
     */
    public void gotocabina(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SadadActivity.class);
        startActivity(intent);
    }

    public void gotoleft(View view) {
        // Steps back by one 800-pixel icon. HorizontalScrollView clamps scrollTo, so from 1200
        // this goes to 400, and from 300 it stops at 0.
        int x = scrollView.getScrollX() - 800;
        scrollView.scrollTo(x, 0);
    }

    public void gotoright(View view) {
        // Steps forward by one icon width. Past the end, the scroll view clamps x to its largest
        // valid offset.
        int x = scrollView.getScrollX() + 800;
        scrollView.scrollTo(x, 0);
    }

    /**
     * Called in the getcity branch right after handleCities with the same list. It saves under
     * cityAction through the same gate.
     */
    public void handleCityDetails(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.cityAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getnetworks branch. It saves under networksAction with the same gate.
     */
    public void handleNetworks(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.networksAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getwifiunits branch. It saves under wifiUnitsAction with the same gate.
     */
    public void handleWifiUnits(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.wifiUnitsAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getwhy branch. It saves under whyAction with the same gate.
     */
    public void handleWhy(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.whyAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getmtn branch. It saves under mtnAction with the same gate.
     */
    public void handleMtn(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.mtnAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getmtnoffers branch. It saves under mtnOffersAction with the same gate.
     */
    public void handleMtnOffers(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.mtnOffersAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getsaba branch. It saves under sabaAction with the same gate.
     */
    public void handleSaba(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.sabaAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Reached from the getmobile branch. It saves under mobileAction with the same gate.
     */
    public void handleMobile(ArrayList<HashMap<String, String>> data) {

        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.mobileAction, data);
                    localDb.close();
                }
            }
        }

    }

    /**
     * Sets the layout before anything else because initViews later looks up views in it. Without
     * every permission it shows an alert and finishes. With them it starts LogoutService and goes
     * on through checkPinThenLoad into initAfterLogin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);

        if (!checkPermissions()) {
            ApiUtil.showAlert(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
        } else {
            startService(new Intent(getBaseContext(), LogoutService.class));
            checkPinThenLoad();
        }
    }

    /**
     * The settings and search ids are consumed by returning true and trigger nothing else. Any
     * other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }


        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached from the getadslwliner branch. It saves under adslWlinerAction with the same
     * non-empty, status "0" gate.
     */
    public void handleItems(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0) {
            if (ajaxArgs != null) {
                if (ajaxArgs[0].equals("0")) {
                    localDb.saveTable(localDb.adslWlinerAction, data);
                    localDb.close();
                }
            }
        }
    }

    /**
     * Reloads both the report and the ads. Its single View parameter fits a layout onClick
     * attribute.
     */
    public void refreshMyData(View view) {
        getReport();
        loadAds(this);
    }

}
