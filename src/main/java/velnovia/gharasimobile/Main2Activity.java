/*
 * Builds the post-login home screen: a navigation drawer that shrinks and slides the content,
 * icon-font tiles, an ads ticker and a row of summary figures with the current balance. Startup
 * runs in a fixed order: onCreate checks permissions, then checkPasscode calls setupScreen either
 * at once or from the passcode dialog callback, and setupScreen redirects to login when needed,
 * wires the drawer, starts the getads and getreportcuts requests and binds the views. Replies
 * arrive in onResponse, which either fills views or turns a JSON data array into string maps for a
 * save method. The save methods share responseArgs, the extra args of the latest reply, and write
 * a DbHelper table only for a non-empty list when that array's first entry is "0". Drawer items,
 * layout click handlers and view tags each open another activity.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.image.ImageLoader;
import velnovia.gharasimobile.settings.LogoutService;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.KabinaWifi;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen after login. It also receives every ServerTask reply started here and routes
 * each one by its request code in onResponse.
 */
public class Main2Activity extends AppCompatActivity implements ResponseListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set as the support action bar in setupScreen; the drawer toggle and the navigation click
     * handler created there are both attached to it.
     */
    protected Toolbar toolbar;
    /**
     * Created in bindViews, not in onCreate, and used by every save method and the getplaces
     * branch; each of them closes it right after writing a table.
     */
    private DbHelper dbHelper;
    /**
     * Filled in onCreateOptionsMenu from ApiUtil.getClientInfo and read there for the welcome text
     * and the logo path.
     */
    public HashMap<String, String> clientData;
    public TextView welcomeText;
    /**
     * Shows a cancelable popup with the ad text and, for image paths containing "jpg", the ad
     * image loaded from ApiUtil.baseUrl. The context must be an Activity, because the cast below
     * throws ClassCastException for any other context. Only the close button records the ad as
     * seen; leaving the popup by back or by tapping outside leaves the pref empty, so the getads
     * branch of onResponse shows the same ad again on the next load.
     */
    public static void showNoteDialog(final Context context, String note, final String ad_id, String imgAd) {
        Activity activity = (Activity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = activity.getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView text = (TextView) view.findViewById(R.id.txtnotepopup);
        ImageView logtop=(ImageView) view.findViewById(R.id.logtop);

        // Only paths containing "jpg" start an image load; for any other path logtop keeps
        // whatever image its layout gives it.
        if (imgAd.contains("jpg")) {

            ImageLoader imgLoadAd = new ImageLoader(context);
            // Strips every "@" and ".." before appending to ApiUtil.baseUrl. For example,
            // "@../img/a.jpg" becomes "/img/a.jpg".
            String url = imgAd.replace("@","").replace("..","");
            // Any failure while starting the image load is ignored, so the note text still shows
            // without the picture.
            try {
                imgLoadAd.displayImage(ApiUtil.baseUrl + url, logtop);

            } catch (Exception ex) {
            }
        }
        text.setText(note);
        builder.setCancelable(true);
        builder.setView(view);
        builder.create();
        // show() builds and displays the dialog; the returned AlertDialog is kept so the close
        // button below can dismiss exactly this popup.
        final AlertDialog dialog=builder.show();

        // Looked up on the inflated popup view rather than the activity, because the button
        // belongs to the custom_popup_note layout.
        Button btnclose=(Button) view.findViewById(R.id.btnclose);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
dialog.dismiss();
                // Stores "seen" under "adid" followed by the id, for example "adid12"; once that
                // pref is non-empty, the getads branch calls ApiUtil.fetchRobotAds instead of
                // reopening this popup for that ad.
                ApiUtil.savePref(context,"adid"+ad_id,"seen");
            }
        });
    }
    private TextView treasuryText;
    private TextView phoneIcon;
    private TextView otherServiceIcon;
    private TextView transferIcon;
    private TextView simIcon;
    private TextView bulkPaidIcon;
    private TextView managerIcon;
    private Typeface iconFont;
    private TextView bankCardText;
    private TextView allOpsPriceText;
    private TextView simPriceText;
    private TextView transfersText;
    private TextView sumText;
    private TextView balanceText;
    public ImageView logoView;
    private TextView adsText;
    private TextView reportText;
    private TextView logoutText;
    private TextView insuranceText;
    private String status = "0";
    protected boolean ready = false;
    /**
     * Holds the extra args of the most recent reply; onResponse sets it before parsing, and every
     * save method reads its first entry to decide whether to write.
     */
    private String[] responseArgs;
    private ImageLoader imageLoader;
    /**
     * Gives the six tile views the icon font, a glyph string looked up by resource name through
     * ApiUtil.getStringResource, a text size of 40 (setTextSize with one argument uses sp) and 15
     * pixels of padding above and below. It reads views and iconFont that bindViews sets, so it
     * must run after those lookups, which bindViews does by calling it only at that point.
     */
    private void applyIcons()
    {
        managerIcon.setTypeface(iconFont);
        bulkPaidIcon.setTypeface(iconFont);
        simIcon.setTypeface(iconFont);
        transferIcon.setTypeface(iconFont);
        otherServiceIcon.setTypeface(iconFont);
        phoneIcon.setTypeface(iconFont);
        phoneIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_mobile"));
        otherServiceIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_th_large"));
        transferIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_usd"));
        simIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_save"));
        bulkPaidIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_wifi"));
        managerIcon.setText(ApiUtil.getStringResource(Main2Activity.this, "fa_users"));
        managerIcon.setTextSize(40);
        bulkPaidIcon.setTextSize(40);
        simIcon.setTextSize(40);
        transferIcon.setTextSize(40);
        otherServiceIcon.setTextSize(40);
        phoneIcon.setTextSize(40);
        managerIcon.setPadding(0,15,0,15);
        bulkPaidIcon.setPadding(0,15,0,15);
        simIcon.setPadding(0,15,0,15);
        transferIcon.setPadding(0,15,0,15);
        otherServiceIcon.setPadding(0,15,0,15);
        phoneIcon.setPadding(0,15,0,15);
        // The settings label mixes a glyph with plain text, so it needs the icon font as well for
        // the glyph to render as an icon.
        logoutText.setTypeface(iconFont);
        logoutText.setText(ApiUtil.getStringResource(Main2Activity.this,"fa_wrench")+" الاعدادات ");
    }
/**
 * Looks up the home views, creates the DbHelper used by the save methods, loads the icon font,
 * styles the tiles and labels, and wires the report and settings labels. setupScreen calls it
 * after loadAds has started the ads request, so the getads reply depends on adsText having been
 * assigned here before it is handled.
 */
private void bindViews()
{
    // ApiUtil.smsReceiver is a static field, so a value accepted here is what every later read of
    // ApiUtil.smsReceiver in the process sees.
    String vSmsNum = ApiUtil.getGeneralPref(this, "sms_rcvr");
    // A stored SMS receiver number replaces ApiUtil.smsReceiver only if it is non-empty and
    // contains a "7". Otherwise the existing value is kept.
    if(vSmsNum!=null&&!vSmsNum.equals("")&&vSmsNum.contains("7")) {
        ApiUtil.smsReceiver = vSmsNum;
    }

    bankCardText = (TextView) findViewById(R.id.bankcard);
    // Because it is created here, dbHelper exists only once setupScreen has reached bindViews;
    // before that the save methods have nothing to write with.
    dbHelper = new DbHelper(this);

    insuranceText = (TextView) findViewById(R.id.sumtoyou);
    logoutText = (TextView) findViewById(R.id.txtlogout);
    reportText = (TextView) findViewById(R.id.txtreport);
    adsText = (TextView) findViewById(R.id.adswidget);
    allOpsPriceText = (TextView)findViewById(R.id.priceallops);
    simPriceText =(TextView) findViewById(R.id.pricesim);
    transfersText = (TextView)findViewById(R.id.transfers);
    sumText =(TextView) findViewById(R.id.sum);
    balanceText =(TextView) findViewById(R.id.balance);

    phoneIcon=(TextView) findViewById(R.id.iconphone);
    otherServiceIcon=(TextView) findViewById(R.id.anothersrvc);
    transferIcon=(TextView) findViewById(R.id.icontransfer);
    simIcon=(TextView) findViewById(R.id.iconsim);
    bulkPaidIcon=(TextView) findViewById(R.id.iconbulkpaid);
    managerIcon=(TextView) findViewById(R.id.iconmngr);
    // Loaded from the app assets; the glyph strings set on the tiles and labels only render as
    // icons with this typeface applied.
    iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
    // Called only after all six icon views, logoutText and iconFont are set above, which
    // applyIcons needs.
    applyIcons();

    // The report label opens ReportActivity, the same screen the nav_report drawer item and
    // gotoreport open.
    reportText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Intent reportIntent = new Intent();
            reportIntent.setClass(Main2Activity.this,ReportActivity.class);
            startActivity(reportIntent);
        }
    });
    // This label opens SettingsActivity, the same target as the nav_settings drawer item.
    logoutText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Intent settingsIntent = new Intent();
            settingsIntent.setClass(Main2Activity.this,SettingsActivity.class);
            startActivity(settingsIntent);
        }
    });
    // The treasury, report and bank-card labels each join a glyph with text, so each also gets
    // iconFont.
    treasuryText = (TextView)findViewById(R.id.txtkhazna);
    treasuryText.setText(ApiUtil.getStringResource(Main2Activity.this,"fa_suitcase")+" الخزنة ");
treasuryText.setTypeface(iconFont);
    reportText.setText(ApiUtil.getStringResource(Main2Activity.this,"fa_file_text_o")+" تقرير ");
    reportText.setTypeface(iconFont);
    bankCardText.setText(ApiUtil.getStringResource(Main2Activity.this,"fa_bank")+" بنك الكروت ");
    bankCardText.setTypeface(iconFont);

}
    /**
     * Returns true only when all five permissions are already granted. Otherwise it asks for just
     * the missing ones with request code 1 and returns false at once, without waiting for the
     * user's answer, so onCreate treats that launch as not granted and closes the screen. For
     * example, with storage and phone state denied, the request holds those two names and the
     * method returns false even if the user grants both.
     */
    private boolean requestPermissions() {
        int permissionCheckStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permissionCheckReadState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        int permissionCheckInternet = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);

        int permissionCheckWifi = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);

        int permissionCheckNetState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> listPermissionsNeeded = new ArrayList<String>();
        boolean isGranted=true;

        if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCheckInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (permissionCheckReadState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionCheckWifi != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (permissionCheckNetState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {

            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            isGranted=false;
        }
        return isGranted;
    }

    /**
     * Set in setupScreen; the drawer listeners there read titleLabel and contentView on every
     * slide event.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView titleLabel;
    private View contentView;

    /**
     * Builds the screen once access is settled: close or login redirect first, then the drawer and
     * toolbar, the header title, the ads and report requests, view binding, a one-time welcome
     * alert, the fingerprint offer and the status bar color. checkPasscode calls it, either
     * directly or from the passcode dialog callback, so it can run only after the layout set in
     * onCreate exists.
     */
    public void setupScreen() {
        try {

            Bundle extras = getIntent().getExtras();

    // An "isclose" extra equal to "okis" finishes this activity before anything is built; other
    // values fall through. A non-String value fails the cast, and the catch below then lets setup
    // continue.
    if (extras != null) {
        if(extras.containsKey("isclose")) {
            String isclose = (String) extras.get("isclose");

            if (isclose.equals("okis")) {
                this.finish();
                return;
            }
        }
    }

            // Without a login the screen hands over to LoginActivity and finishes;
            // REORDER_TO_FRONT brings an existing LoginActivity in the task to the front instead
            // of starting a second one.
            if(!ApiUtil.isLoggedIn(this)) {
                final Intent loginIntent =new Intent();
                loginIntent.setClass(Main2Activity.this,LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(loginIntent);
                Main2Activity.this.finish();
                return;
            }
        }catch(Exception ex) {
            // A failure in the checks above is only logged, and setup then carries on below as if
            // the user were logged in.
            ex.printStackTrace();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // A null tint list shows the drawer menu icons in their own colors instead of the default
        // tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleLabel = (TextView) findViewById(R.id.label);
        contentView = findViewById(R.id.content);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));

        // The toggle animates the arrow icon as the drawer moves; syncState below sets the icon to
        // match whether the drawer starts open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // This toggle and the sliding-content listener added below are registered separately, so
        // both receive each drawer event.
        drawerLayout.setDrawerListener(toggle);

        toggle.syncState();

        // Replaces the click handler the toggle put on the toolbar, so a tap on the navigation
        // icon opens or closes navigationView directly.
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
        // A scrim color of 0 is fully transparent, so the content is not dimmed while it shrinks
        // beside the drawer.
        drawerLayout.setScrimColor(0);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                titleLabel.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // The title label is visible whenever the drawer is at least partly open and
                // hidden at offset 0; onDrawerClosed hides it as well.
                if(slideOffset>0)
                titleLabel.setVisibility(View.VISIBLE);
                else
                    titleLabel.setVisibility(View.GONE);

                // Shrink the content and shift it along with the sliding drawer
                float slideX = drawerView.getWidth() * slideOffset;

                float moveFactor = (0.3f * slideOffset);

                // Scale falls linearly from 1 when closed to 0.7 when fully open.
                float contentScale = 1 - (0.3f * slideOffset);

                    contentView.setScaleX(contentScale);
                    contentView.setScaleY(contentScale);
                    // Worked example: drawer width 600, content width 1000 and offset 0.5 give
                    // slideX 300, moveFactor 0.15, scale 0.85 and translationX 300 - 150/2 = 225.
                    // At offset 1 the content is scaled to 0.7 and moved 600 - 150 = 450.
                    contentView.setTranslationX(slideX - ((moveFactor * contentView.getWidth())) / 2);

            }
        });

        // The action bar title joins client_name and client_id with " | ", for example "Store |
        // 42"; "newhome" is passed to ApiUtil.setupActionBar along with it.
        String client_id = ApiUtil.getClientInfo(this).get("client_id");
        ApiUtil.setupActionBar(this, ApiUtil.getClientInfo(this).get("client_name") + " | "+client_id, "newhome");

    // Starts the ads request before bindViews runs; its reply sets adsText, which is assigned in
    // bindViews.
    loadAds(this);
    bindViews();

        // Requests the summary figures; the getreportcuts branch of onResponse fills the five
        // summary labels and the balance from the reply.
        getReport();

        // The alert shows while the isfirstnewhome pref is empty; saving "yes" right after keeps
        // it from appearing on later launches.
        if(ApiUtil.getGeneralPref(this,"isfirstnewhome").equals(""))
        {

            ApiUtil.showAlert(this, "مرحباً بك في النافذة الجديدة!", "للانتقال للنافذة السابقة انقر ايقونة النسخة الكاملة في هذه النافذة!");
            ApiUtil.savePref(this,"isfirstnewhome","yes");
        }
        // Runs after the screen is built and reads the login extras still on the launching intent.
        setupFingerprint();
        applyStatusBarColor();

    }

    /**
     * Posts to android/getAds with isserver set to "1" under request code "getads". The reply sets
     * the ad ticker, may open showNoteDialog for the last ad in the list, and is then passed to
     * ApiUtil.saveServerSettings.
     */
    public void loadAds(Context context) {
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("isserver", "1");
        ServerTask task;
        String[] pair = ApiUtil.makePair("android/getAds", "POST");
        task = new ServerTask(this, hashMap, null, null, "getads");
        // Setting resultListener to this activity is what routes the reply into onResponse.
        task.resultListener = this;
        task.execute(pair);

    }
    /**
     * Keeps args in responseArgs, parses result as JSON and reads both success and error with
     * getString, which throws when either key is missing. Data branches run only when success is
     * non-empty and error is empty; each request code matches at most one branch, since all the
     * codes differ. The logout branch sits outside that check and runs for any parsed reply with
     * that code. Any exception replaces error with a read-error message, and a non-empty error
     * ends in a short toast.
     */
    @Override
    public void onResponse(String result, String request_code, String... args) {
     // Stored before parsing so the save methods called below see the args of this very reply.
     this.responseArgs=args;
         String error = "";
        try {
            JSONObject obj = new JSONObject(result);

            String success = obj.getString("success");
            error = obj.getString("error");

            // A reply with success "1" and error "" enters the branches; an empty success or any
            // error text skips them, and that error text is then toasted at the end.
            if (!success.equals("") && error.equals("")) {

                // Each object in the data array becomes one map of key to string value, for
                // example {"id":5,"name":"x"} becomes id="5", name="x"; nested objects or arrays
                // become their JSON text. The same loop is repeated in most branches below.
                if (request_code.equals("getadslwliner")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> items = new ArrayList<>();
                    HashMap<String, String> mapClass;
                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key, jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.adslWlinerAction when the shared save rule passes.
                    saveAdslOffers(items);
                }

                // equals is case-sensitive, so the sender must use exactly "getOpsGroups" with
                // these capitals for this branch to run.
                if (request_code.equals("getOpsGroups")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> items = new ArrayList<>();
                    HashMap<String, String> mapClass;
                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key, jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.opsMainAction by saveOpsGroups, which defines the save
                    // rule the other save methods repeat.
                    saveOpsGroups(items);
                }


                if (request_code.equals("getmobile")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.mobileAction when the shared save rule passes.
                    saveMobile(items);
                }

                // ApiUtil.jsonToList builds the item list from the whole reply here, instead of
                // the inline loop used by the other branches.
                if (request_code.equals("getbanksrvs")) {

                    ArrayList<HashMap<String,String>> items = ApiUtil.jsonToList(obj);
                    saveBankServices(items);
                }

                if (request_code.equals("getbankunits")) {

                    // Bank units are built the same way as bank services and written to
                    // dbHelper.bankUnitsAction.
                    ArrayList<HashMap<String,String>> items = ApiUtil.jsonToList(obj);
                    saveBankUnits(items);
                }

                if (request_code.equals("getsaba")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.sabaAction when the shared save rule passes.
                    saveSaba(items);

                }

                if (request_code.equals("getwhy")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.whyAction when the shared save rule passes.
                    saveReasons(items);

                }
                if (request_code.equals("getmtnoffers")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.mtnOffersAction when the shared save rule passes.
                    saveMtnOffers(items);

                }

                if (request_code.equals("getmtn")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.mtnAction when the shared save rule passes.
                    saveMtn(items);

                }
                if (request_code.equals("getcity")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Both calls receive the same list; each one checks the save rule on its own
                    // and closes dbHelper after writing.
                    saveCities(items);

                    saveCityOptions(items);

                }

                if (request_code.equals("gettransfers")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.transfersAction when the shared save rule passes.
                    saveTransfers(items);

                }

                if (request_code.equals("gettransport")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.transportAction when the shared save rule passes.
                    saveTransport(items);

                }

                if (request_code.equals("getgroups")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                            }
                        items.add(mapClass);
                    }

                    // Written to dbHelper.groupsAction when the shared save rule passes.
                    saveGroups(items);

                }

                if (request_code.equals("getcurrency")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.currencyAction when the shared save rule passes.
                    saveCurrency(items);

                }

                if (request_code.equals("getwifiunits")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.wifiUnitsAction when the shared save rule passes.
                    saveWifiUnits(items);

                }

                if (request_code.equals("getsabaoffers")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written under the literal table name "getsabaoffers" when the shared save
                    // rule passes.
                    saveSabaOffers(items);

                }

                if (request_code.equals("getnetworks")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                    }

                    // Written to dbHelper.networksAction when the shared save rule passes.
                    saveNetworks(items);

                }

                // Besides the map list, each item's nine customer_ fields are read with getString,
                // which throws when one is missing. Such a failure stops the loop with earlier
                // customers already passed to ApiUtil.saveCustomerInfo and the places table left
                // unwritten.
                if (request_code.equals("getplaces")) {

                    JSONArray arr = obj.getJSONArray("data");
                    ArrayList<HashMap<String,String>> items = new ArrayList<>();
                    HashMap<String,String> mapClass ;
                    for (int i = 0; i < arr.length(); i++)
                    {

                        JSONObject jObj = arr.getJSONObject(i);
                        mapClass = new HashMap<>();

                        Iterator<String> keys = jObj.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            try {
                                mapClass.put(key,jObj.get(key).toString());
                            }
                            catch(JSONException e) {
                            }
                        }
                        items.add(mapClass);

                        String customerId = jObj.getString("customer_id");
                        String customerName  = jObj.getString("customer_name");
                        String customerEname  = jObj.getString("customer_ename");
                        String customerAddress  = jObj.getString("customer_address");
                        String customerTel  = jObj.getString("customer_tel");
                        String customerNote  = jObj.getString("customer_note");
                        String customerInfo  = jObj.getString("customer_info");
                        String customerTerms  = jObj.getString("customer_terms");
                        String customerBank  = jObj.getString("customer_bank");
                        // Joins customer_name, customer_address, customer_ename and customer_tel
                        // with single spaces, for example "A B C D".
                        String customerDet  = customerName+" "+customerAddress+" "+customerEname+" "+customerTel;
                        ApiUtil.saveCustomerInfo(this,customerId,customerDet,customerName,customerTel,customerAddress,customerNote,customerEname,customerInfo,customerTerms,customerBank);

                    }

                    // The places table is written inline with the same rule the save methods use:
                    // a non-empty list, responseArgs present and its first entry "0".
                    if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
                        dbHelper.saveTable(dbHelper.placesAction, items);
                        dbHelper.close();

                    }
                }

                // org.json get throws JSONException for a missing key, so a reply lacking any of
                // the six keys used here keeps the labels set so far and ends in the read-error
                // toast.
                if (request_code.equals("getreportcuts")) {
                    if(obj.get("balance")!=null) {

                        // Each label is a caption on the first line and the figure on the second.
                        allOpsPriceText.setText("تحصيلات" +"\n" + obj.get("priceallops").toString() );
                        simPriceText.setText("شرائح" +"\n" + obj.get("pricesim").toString());
                        transfersText.setText("تحويلات" +"\n" + obj.get("dailymustyou").toString());
                        sumText.setText("الاجمالي" +"\n" + obj.get("summust").toString());
                        insuranceText.setText("التأمينات" +"\n" + obj.get("sumtoyou").toString());
                        // The balance text ends with a glyph, so this view also gets iconFont.
                        balanceText.setText("الرصيد الحالي " +"\n" + obj.get("balance").toString()+" ريال   "+ApiUtil.getStringResource(Main2Activity.this,"fa_signal"));
                        balanceText.setTypeface(iconFont);

                    }
                }

                // Appends each ad_text followed by "@ ", so ads "A" and "B" give "A@ B@ ". Only
                // the last ad in the array is checked for a popup: if its "adid" pref is empty the
                // popup opens, otherwise ApiUtil.fetchRobotAds runs instead. An empty array also
                // calls fetchRobotAds and leaves the ticker text empty.
                if (request_code.equals("getads")) {
                    JSONArray arr = obj.getJSONArray("data");
                    String ads = "";
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = arr.getJSONObject(i);
                        HashMap<String, String> mapClass = new HashMap<>();
                        String ad = jObj.getString("ad_text");
                        ads+=ad+"@ ";
                        if(i==arr.length()-1)
                        {
                            String ad_id =jObj.get("ad_id").toString();
                            String imgAd =jObj.get("path_img").toString();
                            if(ApiUtil.getGeneralPref(this,"adid"+ad_id).equals(""))
                                showNoteDialog(this,ad,ad_id,imgAd);
                            else
                ApiUtil.fetchRobotAds(this);
                        }
                    }

                    if(arr.length()<=0) {
                        ApiUtil.fetchRobotAds(this);
                    }
                    adsText.setText(ads);
                    // A TextView runs a marquee only while selected, so this starts the scroll
                    // when the layout sets marquee ellipsizing.
                    adsText.setSelected(true);
                    // The same reply also carries server settings, which
                    // ApiUtil.saveServerSettings stores after the ticker is set.
                    ApiUtil.saveServerSettings(obj,this);
                }

                if (request_code.equals("getrad")) {
                    // The whole reply object is handed to ApiUtil.showAd.
                    ApiUtil.showAd(this, obj);

                }
            }

            // Runs for any parsed logout reply, whatever success holds: it toasts error, clears
            // the "name_shared" preferences and replaces this screen with LoginActivity. A
            // non-empty error is toasted a second time, briefly, by the check at the end.
            if (request_code.equals("logout")) {
                Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
                //Remove All Shared Preferences
                ApiUtil.prefs = getSharedPreferences("name_shared", MODE_PRIVATE);
                SharedPreferences.Editor editor = ApiUtil.prefs.edit();
                editor.clear();
                editor.apply();
                final Intent loginIntent =new Intent();
                loginIntent.setClass(Main2Activity.this,LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(loginIntent);
                Main2Activity.this.finish();

               }

        } catch (Exception ex) {
            // Overwrites any server error text, so parse failures and missing fields all show this
            // one message.
            error = "خطأ اثناء قراءة البيانات";
            ex.printStackTrace();
        }

        if (!error.equals("")) {

            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Writes items to dbHelper.opsMainAction and closes the helper, but only for a non-empty list
     * and a reply whose first arg is "0". A null responseArgs skips the save, and an empty args
     * array makes responseArgs[0] throw, which the catch in onResponse reports as a read error.
     */
    public void saveOpsGroups(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.opsMainAction, items);
            dbHelper.close();

        }
    }

    /**
     * Maps each drawer item id to the activity it opens; ids not listed do nothing. It always
     * returns true, which marks the tapped item as handled and shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_ops) {
            final Intent opsIntent =new Intent();
            opsIntent.setClass(Main2Activity.this,OpsActivity.class);
            startActivity(opsIntent);
        }

        else if (id == R.id.nav_profile) {
            final Intent profIntent =new Intent();
            profIntent.setClass(Main2Activity.this,EditProfile.class);
            startActivity(profIntent);
        }

        else  if(id==R.id.nav_exit)
        {
            // Unlike the other items, this starts no activity here and leaves logging out to
            // ApiUtil.logout.
            ApiUtil.logout(Main2Activity.this);
        }  else if(id==R.id.nav_report)
        {
            final Intent reportIntent =new Intent();
            reportIntent.setClass(Main2Activity.this,ReportActivity.class);
            startActivity(reportIntent);
        }
        else if(id==R.id.nav_about)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,AbountActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_notes)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,NotesActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_update)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,UpdateActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_place)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,PlaceActivity.class);
            startActivity(intent);
        }

        else if(id==R.id.nav_manage)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,InfoBank.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_info)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,InfoActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_verify)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,NumberDevice.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_device)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,ProductsActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_web)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,WebAccessActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_daily)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,DailyActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_paids)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,PaidsActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_web1)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,WebActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_map)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,MapsActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_clients)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,ClientsActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_my_prcnt)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,MyPrcntsActivity.class);
            startActivity(intent);
        }else if(id==R.id.nav_wifi)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,MyWifiNetsActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_settings)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,SettingsActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.nav_sim)
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,SimActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        return true;
    }
    /**
     * When the "ispass_code" pref is "1", setupScreen runs only from the callback given to
     * ApiUtil.showPasscodeDialog, so nothing beyond the layout is built until that callback fires.
     * Any other value builds the screen at once.
     */
    public void checkPasscode() {

        if(ApiUtil.getGeneralPref(this,"ispass_code").equals("1")){

            LinkedHashMap<String, String> param=new LinkedHashMap<String, String>();

            ApiUtil.showPasscodeDialog(this, param, new Callable<Void>() {

                @Override
                public Void call() {

                   setupScreen();

                    return null;
                }

            });

        }else{

         setupScreen();
        }
    }
    /**
     * Same rule as saveOpsGroups, but the table is named by the literal "getsabaoffers" rather
     * than a DbHelper field.
     */
    public void saveSabaOffers(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable("getsabaoffers", items);
            dbHelper.close();

        }
    }
    /**
     * Offers a toggle dialog for fingerprint login only when the launching intent carries both
     * "un" and "up" extras, "isfinger" is still empty, fingerprint hardware exists,
     * USE_FINGERPRINT is granted, a fingerprint is enrolled and the lock screen is secure. If any
     * check fails, nothing is shown, and the offer is tried again on the next launch that carries
     * those extras.
     */
    public void setupFingerprint()
    {
        // FingerprintManager exists only from API 23, so older devices skip the whole offer.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            final Bundle extras = getIntent().getExtras();
            if(extras!=null&&extras.containsKey("un")&&(extras.containsKey("up"))&&ApiUtil.getGeneralPref(this,"isfinger").equals(""))
            {

                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                // getSystemService can return null where the fingerprint service is absent, hence
                // the null check before isHardwareDetected.
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                            && fingerprintManager.hasEnrolledFingerprints()
                            && keyguardManager.isKeyguardSecure()) {

                        Dialog dialog=new Dialog(Main2Activity.this);
                                dialog.setContentView(R.layout.conf_finger_layout);
                                ToggleButton btnswitch=(ToggleButton)dialog.findViewById(R.id.btnswitchfinger);
                                btnswitch.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Turning the toggle on stores "isfinger" as "1" and saves
                                        // the values ApiUtil.getPrefValue returns for the un/up
                                        // extras. Turning it off stores "0" and blanks both
                                        // values. Because "isfinger" is no longer empty after
                                        // either choice, the dialog is not offered again.
                                        boolean isChecked=((ToggleButton)v).isChecked();
                                        if(isChecked){

                                            ApiUtil.savePref(Main2Activity.this,"isfinger","1");
                                            String un=extras.getString("un");
                                            String up=extras.getString("up");
                           String unc=ApiUtil.getPrefValue(un,Main2Activity.this);
                            String upc=ApiUtil.getPrefValue(up,Main2Activity.this);
                                            ApiUtil.savePref(Main2Activity.this,"un",unc);
                                            ApiUtil.savePref(Main2Activity.this,"up",upc);
                                        }else{
                                            ApiUtil.savePref(Main2Activity.this,"isfinger","1");
                                            ApiUtil.savePref(Main2Activity.this,"isfinger","0");
                                            ApiUtil.savePref(Main2Activity.this,"un","");
                                            ApiUtil.savePref(Main2Activity.this,"up","");
                                        }
                                    }
                                });

                                dialog.show();

                    }
                }

            }
        }
    }
    /**
     * Writes dbHelper.currencyAction under the saveOpsGroups rule.
     */
    public void saveCurrency(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.currencyAction, items);
            dbHelper.close();

        }
    }
    /**
     * Colors the status bar with colorPrimary on API 21 and up; the translucent flag has to be
     * cleared and the system-bar-backgrounds flag set for setStatusBarColor to take effect.
     */
    public void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Writes dbHelper.transportAction under the saveOpsGroups rule.
     */
    public void saveTransport(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.transportAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.groupsAction under the saveOpsGroups rule, with the size test and the args
     * test split into two nested ifs.
     */
    public void saveGroups(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 )
        {
            if(responseArgs!=null&&responseArgs[0].equals("0")) {
                dbHelper.saveTable(dbHelper.groupsAction, items);
                dbHelper.close();
            }

        }
    }

    /**
     * Writes dbHelper.transfersAction under the saveOpsGroups rule.
     */
    public void saveTransfers(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.transfersAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.cityAction under the saveOpsGroups rule.
     */
    public void saveCities(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.cityAction, items);
            dbHelper.close();

        }
    }

    /**
     * Posts an empty parameter map to android/getreportcuts under code "getreportcuts"; onResponse
     * fills the summary labels from the reply. Called during setup and again by refreshMyData.
     */
    public void getReport()
    {

        HashMap<String, String> hashMap = new HashMap();

        String[] request = ApiUtil.makePair("android/getreportcuts", "POST");

        final ServerTask postRequest = new ServerTask(this, hashMap, null, null, "getreportcuts");
        postRequest.resultListener = this;
        postRequest.execute(request);

    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls; opens
     * BankArgamActivity.
     */
    public void gotobankargam(View view) {
        final Intent bankArgamIntent =new Intent();
        bankArgamIntent.setClass(Main2Activity.this,BankArgamActivity.class);
        startActivity(bankArgamIntent);
    }

    /**
     * Same click-handler form; opens KhaznaActivity.
     */
    public void gotokhazna(View view) {
        final Intent intent =new Intent();
        intent.setClass(Main2Activity.this,KhaznaActivity.class);
        startActivity(intent);
    }

    /**
     * Same click-handler form; opens ReportActivity, as the report label and the nav_report drawer
     * item do.
     */
    public void gotoreport(View view) {
        final Intent intent =new Intent();
        intent.setClass(Main2Activity.this,ReportActivity.class);
        startActivity(intent);
    }

    /**
     * Routes a tile tap by its view tag: phone, adsl, transfer, mngr, bulk, sim and another each
     * open one screen, and any other tag does nothing. The tag must be set, since calling toString
     * on a null tag throws NullPointerException.
     */
    public void gotowindow(View view) {
        String tag=view.getTag().toString();

        if(tag.equals("phone"))
        {
            final Intent sadadIntent =new Intent();
            sadadIntent.setClass(Main2Activity.this,SadadActivity.class);
            startActivity(sadadIntent);
        }

        else if(tag.equals("adsl"))
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,AdslActivity.class);
            startActivity(intent);
        }

        else if(tag.equals("transfer"))
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,TransferActivity.class);
            startActivity(intent);
        }

        else if(tag.equals("mngr"))
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,ClientsActivity.class);
            startActivity(intent);
        }
        else if(tag.equals("bulk"))
        {
            final Intent intent =new Intent();
            // KabinaWifi receives a fixed op_id, op_name and a comma-separated op_fields list of
            // tel, wifinetwork and wifiunit; servtype, opprice and op_detail are passed empty.
            intent.putExtra("op_id","284");
            intent.putExtra("op_name","كبينة WIFI");
            intent.putExtra("op_fields","tel,wifinetwork,wifiunit");
            intent.putExtra("servtype","");
            intent.putExtra("opprice","");
            intent.putExtra("op_detail","");
            intent.setClass(Main2Activity.this,KabinaWifi.class);
            startActivity(intent);
        }
        else if(tag.equals("sim"))
        {
            final Intent intent =new Intent();
            // ServiceActivity receives a fixed comma-separated "ids" list and a "name" extra for
            // the SIM tile.
            intent.putExtra("ids","142,143,151,152,123,156,144,208");
            intent.putExtra("name","الشرائح");
            intent.setClass(Main2Activity.this,ServiceActivity.class);
            startActivity(intent);
        }
        else if(tag.equals("another"))
        {
            final Intent intent =new Intent();
            intent.setClass(Main2Activity.this,MainActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Writes dbHelper.wifiUnitsAction under the saveOpsGroups rule.
     */
    public void saveWifiUnits(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.wifiUnitsAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.networksAction under the saveOpsGroups rule.
     */
    public void saveNetworks(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.networksAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.whyAction under the saveOpsGroups rule.
     */
    public void saveReasons(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.whyAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.mtnAction under the saveOpsGroups rule.
     */
    public void saveMtn(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null&& responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.mtnAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.mtnOffersAction under the saveOpsGroups rule.
     */
    public void saveMtnOffers(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.mtnOffersAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.sabaAction under the saveOpsGroups rule.
     */
    public void saveSaba(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.sabaAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.mobileAction under the saveOpsGroups rule.
     */
    public void saveMobile(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.mobileAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.adslWlinerAction under the saveOpsGroups rule.
     */
    public void saveAdslOffers(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.adslWlinerAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.bankUnitsAction under the saveOpsGroups rule.
     */
    public void saveBankUnits(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.bankUnitsAction, items);
            dbHelper.close();

        }
    }

    /**
     * Writes dbHelper.bankServicesAction under the saveOpsGroups rule.
     */
    public void saveBankServices(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.bankServicesAction, items);
            dbHelper.close();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
    /**
     * Sets the layout, then gates everything else on permissions. If any permission is missing, it
     * shows an alert and finishes at once; otherwise it starts LogoutService and hands over to
     * checkPasscode, which builds the screen. Because requestPermissions returns false on the
     * launch that asks, the screen is only built on a later launch once every permission is
     * granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);

if(!requestPermissions())
{
    ApiUtil.showAlert(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
    Main2Activity.this.finish();
}else{

    Intent logoutServiceIntent = new Intent(getBaseContext(), LogoutService.class);
    // LogoutService is started with the base context on each create that passes the permission
    // check.
    startService(logoutServiceIntent);
    checkPasscode();
}

    }

    /**
     * Inflates the main menu, then fills welcomeText and logoView from ApiUtil.getClientInfo when
     * those views are set. Any failure in that part is swallowed, and the method always returns
     * true, so the menu is shown either way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        try {
            clientData = ApiUtil.getClientInfo(this);
            String client_name="";
            String client_id ="";
        // client_name and client_id each fall back to an empty string when the key is absent, null
        // or empty, so the welcome text never contains "null".
        if(clientData.containsKey("client_name")&&clientData.get("client_name")!=null&&!clientData.get("client_name").equals("")&&clientData.get("client_name")!=null)
            client_name =clientData.get("client_name").toString();
        if(clientData.containsKey("client_id")&&clientData.get("client_id")!=null&&!clientData.get("client_id").equals("")&&clientData.get("client_id")!=null)
            client_id=clientData.get("client_id").toString();

        if(welcomeText!=null)

            welcomeText.setText("مرحباً "+client_name+" الرقم:"+client_id);

            // path_img may hold several paths separated by "@", and the first non-empty one is
            // used: "@/img/a.png@/img/b.png" splits into "", "/img/a.png" and "/img/b.png" and
            // picks "/img/a.png". With no path_img key or an empty value, logoView falls back to
            // the bundled logo.
            if(clientData.containsKey("path_img")&&!clientData.get("path_img").equals("")&&clientData.get("path_img")!= null) {
                String imageTxt = clientData.get("path_img");
                String[] pathImage=imageTxt.split("@");
                String imagePath="";
                for(String image:pathImage)
                {
                    if(!image.equals(""))
                    {imagePath=image;break;}
                }
                // A value made only of "@" characters yields no path, so no image load starts and
                // logoView keeps whatever it already shows.
                if(!imagePath.equals(""))
                {
                    final String url = ApiUtil.baseUrl + imagePath;
                    if (logoView != null) {
                        imageLoader.displayImage( url, logoView);

                    }
                }

            }else {
                if(logoView!=null)
                    logoView.setImageResource(R.drawable.logo);
            }

        }catch(Exception ex)
        {

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings and action_search are consumed with no action; any other item goes to
        // the superclass handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }else if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes dbHelper.cityAction under the saveOpsGroups rule.
     */
    public void saveCityOptions(ArrayList<HashMap<String, String>> items) {
        if(items.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.cityAction, items);
            dbHelper.close();

        }
    }

    /**
     * Re-requests the report figures and the ads; both replies pass through onResponse again, so
     * an ad whose popup was never closed with its button can pop up again.
     */
    public void refreshMyData(View view) {
        getReport();
        loadAds(this);
    }
}
