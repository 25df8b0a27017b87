/*
 * Static helpers shared by the app's activities for preference storage, session restore,
 * formatting and parsing, popups and dialogs, notifications, location updates and runtime
 * permissions. Two SharedPreferences files are in play: the general file written by savePref and
 * read by getGeneralPref, and "name_shared", written by saveClientSession and read by
 * getClientInfo. The static prefs field is pointed at "name_shared" by several methods. The dialog
 * helpers take a Callable that runs only once the user confirms, and showPasscodeDialog first
 * checks the six-digit entry against the stored "pass_code" preference. Server requests go through
 * ServerTask with the two-element path and method array built by makePair, and many helpers cast
 * their Context to Activity, so they need an Activity.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.AdslActivity;
import velnovia.gharasimobile.BankArgamActivity;
import velnovia.gharasimobile.ChatActivity;
import velnovia.gharasimobile.DailyActivity;
import velnovia.gharasimobile.DetailActivity;
import velnovia.gharasimobile.Main3Activity;
import velnovia.gharasimobile.MapsActivity;
import velnovia.gharasimobile.MsendActivity;
import velnovia.gharasimobile.NotesActivity;
import velnovia.gharasimobile.OperationActivity;
import velnovia.gharasimobile.OpsActivity;
import velnovia.gharasimobile.PaidActivity;
import velnovia.gharasimobile.PaidsActivity;
import velnovia.gharasimobile.R;
import velnovia.gharasimobile.ReportActivity;
import velnovia.gharasimobile.SadadActivity;
import velnovia.gharasimobile.ServiceActivity;
import velnovia.gharasimobile.TransferActivity;
import velnovia.gharasimobile.image.ImageLoader;
import velnovia.gharasimobile.settings.SettingsActivity;
import velnovia.gharasimobile.wifi.KabinaWifi;
import velnovia.gharasimobile.wifi.MyWifiNetsActivity;
import velnovia.gharasimobile.wifi.WifiCardsActivity;
import velnovia.gharasimobile.wifi.WifiGallaryActivity;
import velnovia.gharasimobile.wifi.WifiUnitsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the public static fields double as
 * process-wide settings that any class can read or reassign.
 */
public class ApiUtil {

    /**
     * Endpoint and identity settings; public and non-final, so their values hold only until some
     * class reassigns them.
     */
    static public String baseUrl     = "https://app.example/";
    static public String brandName   = "fore";
    static public String apiKey      = "YOUR_API_KEY";
    /**
     * Empty until restoreClientSession finds a stored customer key and copies it here.
     */
    static public String clientId    = "";


    /**
     * Keys in the general prefs file under which saveCustomerInfo stores the customer id and name
     * and restoreClientSession reads them back.
     */
    static public String customerKeyPref            = "customer_key";
    static public String customerNamePref         =   "customer_name";

    /**
     * Set together with clientId by restoreClientSession; it keeps its old value when no customer
     * key is stored.
     */
    static public String customerName     ="";
    /**
     * Keys in the general prefs file for the customer fields written by saveCustomerInfo;
     * getTermsPref reads cachedTermsKey.
     */
    static public String cachedNameKey    = "c_name_shared";
    static public String cachedEnameKey   = "c_ename_shared";
    static public String cachedTelKey     = "c_tel_shared";
    static public String cachedAddressKey = "c_address_shared";
    static public String cachedNoteKey    = "c_note_shared";
    static public String cachedInfoKey    = "c_info_shared";
    static public String cachedTermsKey   = "c_terms_shared";
    static public String cachedActiveKey   = "c_active_feu";

    /**
     * Updated only by saveServerSettings, and only when the server's sms_rcvr value is non-empty
     * and contains the character '7'; otherwise it keeps its previous value.
     */
    static public String smsReceiver = "";

    /**
     * Null until saveClientSession, restoreClientSession, getTermsPref or getClientInfo assigns it
     * the "name_shared" file.
     */
    static public SharedPreferences prefs;

    static public String defaultValue = "";



    /**
     * Scales by 10^postions, rounds half up to a long and scales back. For example,
     * roundTo(12.3456, 2) gives 1234.56, which rounds to 1235 and returns 12.35.
     */
    public static double roundTo(double value, int postions)
    {
        // A negative count of places has no power-of-ten factor here, so it is rejected up front.
        if (postions < 0)
        {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, postions);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Scans the items in order and compares each item's toString() case-insensitively. It returns
     * the first matching position, and 0 when nothing matches, which looks the same as a match at
     * the first position.
     */
    public static int spinnerIndexOf(Spinner sp, String value) {
        int pos = 0;
        for (int i = 0; i < sp.getCount(); i++)
        if (sp.getItemAtPosition(i).toString().equalsIgnoreCase(value))
        return i;
        return pos;
    }

    /**
     * Builds count characters drawn from 26 uppercase letters and 10 digits. nextFloat() is in
     * [0,1), so the index stays within 0..35; a count of zero or less returns an empty string.
     * compressImage uses this for file names.
     */
    public static String randomAlphaNumeric(int count) {

        String ALPHA_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        while (builder.length() < count) {
            int character = (int) (random.nextFloat() * ALPHA_NUM.length());
            builder.append(ALPHA_NUM.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Returns the value saveDta stored under "dta" in the general prefs, or "" if nothing has been
     * saved.
     */
    public static String getDta(Context ctx) {


        String dta = getGeneralPref(ctx,"dta");

        return dta;
    }

    /**
     * Moves the current time by offset days, where a negative offset goes back, and formats it
     * with the given pattern in the default locale. It then maps Arabic-Indic digits to ASCII,
     * because the default locale may render them. For example, ("yyyy-MM-dd", -1) yields the
     * previous day's date with ASCII digits.
     */
    public static String formatDateOffset(String dateFormat,int offset) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        c.add(Calendar.DAY_OF_YEAR, offset);


        String converted_date = arabicToWesternDigits(df.format(new Date(c.getTimeInMillis())));

        return converted_date;

    }

    /**
     * Delegates the lookup to PrefsReader and returns whatever its read(key) returns.
     */
    public static String getPrefValue(String key, Context ctx){

        String value = "";

        PrefsReader prefsreader = new PrefsReader(ctx);
        value = prefsreader.read(key);
        return value;

    }

    public static String getDefaultText(String key, String defaultText, Context ctx){

        String result = "";

        return result;

    }

    /**
     * Treats list and values as parallel arrays: it finds search in list using equals, which is
     * case-sensitive, and returns the value at the same index. For example, "b" with {"a","b"} and
     * {"x","y"} gives "y". An absent search makes indexOf return -1, and values[-1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String translate(String search, String []list, String []values){

        String result;

        List<String> listArr = Arrays.asList(list);
        int index = listArr.indexOf(search);

        result = values[index];

        return  result;

    }

    /**
     * Formats with Locale.US so that the grouping mark is a comma and the decimal mark a point,
     * whatever the device locale. For example, 1234567.891 becomes "1,234,567.89". If formatting
     * throws, the plain toString form is returned.
     */
    public static String formatAmount(BigDecimal b){

        String convertedValue = "";
        try{

            convertedValue =  String.format(Locale.US, "%,.2f", b);

        }catch (Exception ex){

            convertedValue = b+"";

        }

        return convertedValue;

    }

    /**
     * Walks the view tree depth first. Leaf views are returned as single-element lists. A
     * ViewGroup appears in the result once before each child's subtree, and a ViewGroup with no
     * children adds nothing. showPasscodeDialog relies on every leaf being included to find its
     * keypad Buttons.
     */
    public static ArrayList<View> getAllViews (View view)
    {
        // if it is not a ViewGroup - return itself
        if (!(view instanceof ViewGroup))
        {
            ArrayList<View> result = new ArrayList<View>();
            result.add(view);
            return result;
        }

        // if it is a ViewGroup - get all children, recursively
        ArrayList<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {

            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(view);
            viewArrayList.addAll(getAllViews(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Expects the rows as an array of objects under the key "data", and turns each row into a
     * LinkedHashMap so the keys stay in the order obj.keys() yields them. Values become strings by
     * concatenation, so nested objects and arrays end up as their JSON text.
     */
    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject jso){

        ArrayList<HashMap<String, String>> ret = null;
        try{

            JSONArray array = jso.getJSONArray("data");

            // An empty "data" array leaves ret null, just as a missing key or a non-object element
            // does through the outer catch. Callers therefore have to test for null rather than
            // for an empty list.
            if (array != null && array.length()>0){

                ret = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < array.length(); i ++){

                    JSONObject obj = array.getJSONObject(i);

                    LinkedHashMap<String, String> hm = new LinkedHashMap<String, String>();

                    Iterator<String> itr = obj.keys();
                    String key = "k";
                    while(itr.hasNext()){
                        // A key whose value can't be read is skipped on its own, without losing
                        // the rest of the row.
                        try
                        {
                            key = itr.next();
                            Object o = obj.get(key);

                            if (o != null)
                                hm.put(key,o+"");
                            else
                                hm.put(key,"");

                        }catch (JSONException ex){}
                    }

                    ret.add(hm);
                }
            }

        }catch (Exception ex){
            ret = null;
        }



        return  ret;

    }

    /**
     * Hides the soft keyboard through the decor view's window token; a null activity, window or
     * decor view makes it do nothing.
     */
    public static void hideKeyboard(Activity activity) {

        if(activity!=null && activity.getWindow()!=null && activity.getWindow().getDecorView()!=null){

            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(activity.getWindow()
                    .getDecorView().getWindowToken(),
                    0);

        }
    }

    /**
     * Requires an AppCompatActivity, since the cast throws ClassCastException otherwise. When a
     * support action bar exists, its content is replaced by a horizontal row: a bell label that
     * opens NotesActivity, the centred bold title, and a refresh label. The icons are string
     * resources drawn in the icon font from assets.
     */
    public static void setupActionBar(final Activity activity, String title, final String action){

        android.support.v7.app.ActionBar ac = ((android.support.v7.app.AppCompatActivity)activity).getSupportActionBar();

        if (ac != null){

            // Zero elevation removes the action bar's shadow.
            ac.setElevation(0.0f);

            TextView tv=new TextView(activity.getApplicationContext());
            // Zero width with a weight lets the title take the row's leftover width between the
            // two icon labels, which keeps it centred.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
            tv.setLayoutParams(params);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setGravity(Gravity.CENTER);
            tv.setText(title);
            tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);


            // Passing only DISPLAY_SHOW_CUSTOM turns off the other display options, such as the
            // default title, so only the custom row shows.
            ac.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);


            LinearLayout layout = new LinearLayout(activity);
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            Typeface fontAwesomeFont = Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf");

            TextView tvReload=new TextView(activity);

            tvReload.setText(ApiUtil.getStringResource(activity, "fa_refresh")+" "+"تزامن"+" ");

            tvReload.setTypeface(fontAwesomeFont);
            tvReload.setTextColor(activity.getResources().getColor(R.color.white));
            tvReload.setTextSize(16.0f);
            // On click, the action string selects which activity class's refreshMyData runs. The
            // passed activity must be the class paired with that action, or the cast throws
            // ClassCastException at click time. "groups" and unlisted actions do nothing.
            tvReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(action.equals("groups")){
                        // nothing to refresh for groups
                    }else if(action.equals("ops")){

                        ((ServiceActivity)activity).refreshMyData();
                    }
                    else if(action.equals("submit")){

                        ((OperationActivity)activity).refreshMyData();
                    }

                    else if(action.equals("opsdata")){

                        ((OpsActivity)activity).refreshMyData();
                    }

                    else if(action.equals("daily")){

                        ((DailyActivity)activity).refreshMyData();
                    }
                    else if(action.equals("myprcnts")){

                        ((velnovia.gharasimobile.MyPrcntsActivity)activity).refreshMyData();
                    }
                    else if(action.equals("notes")){

                        ((NotesActivity)activity).refreshMyData();
                    }else if(action.equals("detail")){

                        ((DetailActivity)activity).refreshMyData();
                    }
                    else if(action.equals("paid")){

                        ((PaidActivity)activity).refreshMyData();
                    }
                    else if(action.equals("adsl")){

                        ((AdslActivity)activity).refreshMyData();
                    }
                    else if(action.equals("report")){

                        ((ReportActivity)activity).refreshMyData();
                    }
                    else if(action.equals("transfer")){

                        ((TransferActivity)activity).refreshMyData();
                    }
                    else if(action.equals("newhome")){

                        ((Main3Activity)activity).refreshMyData(null);
                    }
                    else if(action.equals("sadad")){

                        ((SadadActivity)activity).refreshMyData();
                    }
                    else if(action.equals("mywifinets")){

                        ((MyWifiNetsActivity)activity).refreshMyData();
                    }
                    else if(action.equals("cardsmynetwork")){

                        ((WifiCardsActivity)activity).refreshMyData();
                    }
                    else if(action.equals("wifigallarary")){

                        ((WifiGallaryActivity)activity).refreshMyData();
                    }
                    else if(action.equals("wifiunits")){

                        ((WifiUnitsActivity)activity).refreshMyData();
                    }
                    else if(action.equals("kabinawifi")){

                        ((KabinaWifi)activity).refreshMyData();
                    }
                    else if(action.equals("paids")){

                        ((PaidsActivity)activity).refreshMyData();
                    }
                    else if(action.equals("sendmoney")){

                        ((MsendActivity)activity).refreshMyData();
                    }
                    else if(action.equals("bankargam")){

                        ((BankArgamActivity)activity).refreshMyData();
                    }


                }
            });

            TextView tvNotes=new TextView(activity);

            tvNotes.setText(ApiUtil.getStringResource(activity, "fa_bell_o"));

            tvNotes.setTypeface(fontAwesomeFont);
            tvNotes.setTextColor(activity.getResources().getColor(R.color.white));
            tvNotes.setTextSize(16.0f);
            tvNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent();
                    intent.setClass(activity, NotesActivity.class);
                    activity.startActivity(intent);

                }
            });

            // The addView order fixes the child order: bell, then title, then refresh.
            layout.addView(tvNotes);
            layout.addView(tv);
            layout.addView(tvReload);

            ac.setCustomView(layout);


        }

    }


    /**
     * Pairs with getDta and stores the value under "dta" in the general prefs.
     */
    public static void saveDta(Context ctx, String dta){
        savePref(ctx,"dta",dta);

    }


    /**
     * Updates only when the new balance is non-empty and a cached "getbalance" JSON already
     * exists. It rewrites that JSON's "success" field with the labelled balance, saves it, and
     * shows the same text. A cached value that isn't valid JSON leaves both the cache and the
     * TextView unchanged.
     */
    public static void showBalance(Context ctx ,String balance, TextView txtBalance){

        if (balance != null && !balance.equals("")){
            String cachedBalance = getGeneralPref(ctx,"getbalance");

            if (!cachedBalance.equals("")){

                try{

                    JSONObject jso = new JSONObject(cachedBalance);
                    String finalBalance = "الرصيد المتاح: " + balance;
                    jso.put("success",finalBalance);
                    savePref(ctx,"getbalance",jso.toString());
                    txtBalance.setText(finalBalance);
                }catch (Exception ex){}
            }
        }
    }

    /**
     * Shows a single-button alert; the button's listener is empty, because AlertDialog dismisses
     * itself when the button is clicked.
     */
    public static void showAlert(Context ctx,String title, String message){

        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * opType chooses the target screen: "msg" opens chat, "op" opens detail and "notes" opens
     * notes. Any other value leaves the intent without a component. opitemId has to parse as an
     * int, and so does pinIntent when it is non-empty; otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public static void showNotification(Context ctx, String opitemId, String title, String msg, String pinIntent, String opType) {

        Intent intent = new Intent();
        if(opType.equals("msg")){

            intent.setClass(ctx, ChatActivity.class);
        }

        if(opType.equals("op")){

            intent.setClass(ctx, DetailActivity.class);
        }
        if(opType.equals("notes")){

            intent.setClass(ctx, NotesActivity.class);
        }

         intent.putExtra("opitem_id", opitemId);
        intent.putExtra("operation_name",title);
        // The request code comes from the current time truncated to int, so each call gets its own
        // PendingIntent instead of reusing an earlier one that carries old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx,(int) System.currentTimeMillis(), intent, 0);

        // notification sound resource
        Uri sound = Uri.parse("android.resource://" +ctx.getPackageName() + "/" + R.raw.notify);

        // The channel id is derived from the item id, so on API 26 and above each item gets its
        // own channel. On those versions the channel's settings, not the builder's sound and
        // priority, govern how the notification alerts.
        String CHANNEL_ID = "my_channel_id_"+opitemId;// The id of the channel.
        CharSequence name = "Notifications";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and the channel has to be created before a notification
        // is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setTicker("")
                        .setSmallIcon(R.drawable.logo)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),R.drawable.logo))
                        .setContentTitle(title)
                        .setContentText(msg)
                         .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setTicker(msg)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);



        // The notification id is the item id plus the optional pin value. For example, "40" and
        // "3" give 43, and posting again with the same id replaces the earlier notification.
        int notID;

        if(!pinIntent.equals("")){

             notID = Integer.parseInt(opitemId) + Integer.parseInt(pinIntent);
        }
        else
        {

            notID = Integer.parseInt(opitemId);

        }

        notificationManager.notify(notID, mBuilder.build());

    }

    /**
     * Writes all nine session fields to "name_shared" in one edit, which getClientInfo reads back.
     * trade_tel is stored under "client_tel". apply() makes the values visible in memory at once
     * and writes them to disk in the background.
     */
    public static void saveClientSession(Context ctx,String client_id,String client_name,String path_img,String session, String isbagat, String token, String ismngr, String trade_name, String trade_tel){


        prefs =  ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("client_id", client_id);
        editor.putString("client_name", client_name);
        editor.putString("path_img", path_img);
        editor.putString("session", session);
        editor.putString("isbagat", isbagat);
        editor.putString("token", token);
        editor.putString("ismngr", ismngr);
        editor.putString("trade_name", trade_name);
        editor.putString("client_tel", trade_tel);
        editor.apply();
    }

    /**
     * Each field is stored with its own savePref call in the general prefs file, under the keys
     * restoreClientSession and getTermsPref read. Note the pairings: chat_arword goes under the
     * address key, chat_enword under the English-name key, and chat_ennote under the info key.
     */
    public static void saveCustomerInfo(Context ctx, String chat_id, String chat_name, String chat_arname, String chat_tel, String chat_arword, String chat_arnote, String chat_enword, String chat_ennote, String chat_entips,String bank) {


        savePref(ctx, customerKeyPref, chat_id);
        savePref(ctx, customerNamePref, chat_name);
        savePref(ctx, cachedNameKey, chat_arname);
        savePref(ctx, cachedTelKey, chat_tel);
        savePref(ctx, cachedAddressKey, chat_arword);
        savePref(ctx, cachedNoteKey, chat_arnote);
        savePref(ctx, cachedEnameKey, chat_enword);
        savePref(ctx, cachedInfoKey, chat_ennote);
        savePref(ctx, cachedTermsKey, chat_entips);
        savePref(ctx, "bank", bank);
    }

    /**
     * Shows a centred popup summarising a bill and its charged amount, and runs callback when the
     * user confirms. ctx has to be an Activity. The popup is sized to the screen in pixels minus
     * 200 in width and 500 in height.
     */
    public static void showConfirmBill(final Context ctx, String service, String may, String khdma, String amount, String mobile, final Callable<Void> callback){

            amount = amount.replace("YER", "");
            final PopupWindow pwindo;
            final Activity activity = (Activity) ctx;
            hideKeyboard(activity);

            LayoutInflater inflater = activity.getLayoutInflater();

            View layout = inflater.inflate(R.layout.layout_confirm_bills,null);
            final int[] screenSize = ApiUtil.getScreenSize(ctx);

            pwindo = new PopupWindow(layout, screenSize[0] - 200, screenSize[1] -500, true);
            // display the popup in the center
            pwindo.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

            Button btnclose = (Button) layout.findViewById(R.id.btnclose);
            btnclose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pwindo.dismiss();

                }
            });

            TextView txtkhdma = (TextView) layout.findViewById(R.id.khdma);
            TextView txtItem = (TextView) layout.findViewById(R.id.item);
            TextView txtAmount = (TextView) layout.findViewById(R.id.amount);
            TextView txtPrcent = (TextView) layout.findViewById(R.id.prcnt);
            TextView txtPaid = (TextView) layout.findViewById(R.id.paid);
            TextView txtMobile = (TextView) layout.findViewById(R.id.mobile);

            txtMobile.setText(mobile);

            txtkhdma.setText(may);
            txtItem.setText(khdma);
            txtAmount.setText(amount +" ريال يمني");

            // paid starts as the bare amount text, and it stays that way unless a non-zero
            // percentage applies and parses.
            String paid = amount.replace( "YER","").replace(" ","").trim();

        // The service checks run one after another with no else, so a later match overrides an
        // earlier one. "71" meets both the saba and sabapost conditions and ends with
        // prcnt_sabapost.
        String prcnt = "0";

        if (service.equals("yem") || service.equals("77")){

            prcnt = getGeneralPref(ctx,"prcnt_yem");
        }
        if (service.equals("mtn") || service.equals("73")){

            prcnt = getGeneralPref(ctx,"prcnt_mtn");
        }
        if (service.equals("saba") || service.equals("71")){

            prcnt = getGeneralPref(ctx,"prcnt_saba");
        }

        if (service.equals("sabapost") || service.equals("71")){

            prcnt = getGeneralPref(ctx,"prcnt_sabapost");
        }
        if (service.equals("why") || service.equals("70")){

            prcnt = getGeneralPref(ctx,"prcnt_why");
        }

        if (service.equals("yemgomla")){

            prcnt = getGeneralPref(ctx,"prcnt_yem_bulk");
        }
        if (service.equals("mtngomla")){

            prcnt = getGeneralPref(ctx,"prcnt_mtn_bulk");
        }
        if (service.equals("sabagomla")){

            prcnt = getGeneralPref(ctx,"prcnt_saba_bulk");
        }

        if (service.equals("adsl")){

            prcnt = getGeneralPref(ctx,"prcnt_adsl");
        }

        if (service.equals("line")){

            prcnt = getGeneralPref(ctx,"prcnt_line");
        }

        // A preference that was never saved reads as "", which is normalised to "0" here so that
        // no multiplication happens.
        if(prcnt.equals("")){

            prcnt = "0";
        }

        if(prcnt.equals("0") || prcnt.equals(""))
        {}else
        {

            // The stored value is used as a multiplier as it stands, not divided by 100. For
            // example, an amount of "1000 YER" with "1.05" gives 1050.0. If either value fails to
            // parse, the exception is swallowed and paid keeps the bare amount.
            try{

                Double amountPaid = Double.parseDouble(paid) * Double.parseDouble(prcnt);
                amountPaid = roundTo(amountPaid,2);
                paid = String.valueOf(amountPaid);

            }catch (Exception ex){

            }

        }

        txtPrcent.setText(prcnt +" %");

        txtPaid.setText(paid +" ريال يمني");

            Button btnok = (Button) layout.findViewById(R.id.btnok);
            // With a null callback, OK does nothing. If the callback throws, the exception is
            // swallowed and the popup stays open, because dismiss runs only after call() returns.
            btnok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (callback != null) {

                    try {

                        callback.call();
                        pwindo.dismiss();

                    } catch (Exception ex) {

                    }
                }

            }
        });

            // Both buttons first get the red style; btnok is then restyled blue, so close ends up
            // red and OK ends up blue.
            GradientDrawable redButtonStyle = new GradientDrawable();
            redButtonStyle.setColor(Color.parseColor("#ef5850"));
            redButtonStyle.setCornerRadius(15);
            // Border width and color
            redButtonStyle.setStroke(2, Color.parseColor("#ffc107"));
            btnclose.setBackgroundDrawable(redButtonStyle);
            btnok.setBackgroundDrawable(redButtonStyle);

            GradientDrawable blueButtonStyle = new GradientDrawable();
            blueButtonStyle.setColor(Color.parseColor("#50b5ef"));
            blueButtonStyle.setCornerRadius(15);
            // Border width and color
            blueButtonStyle.setStroke(2, Color.parseColor("#ffc107"));
            btnok.setBackgroundDrawable(blueButtonStyle);

    }

    /**
     * Shows a full-screen, non-cancelable keypad dialog. ctx must be an Activity. A matching code
     * is put into data under "passcode" before callback runs, so the callback can read it from the
     * same map.
     */
    public static void showPasscodeDialog(final Context ctx, final LinkedHashMap<String, String> data, final Callable<Void> callback){

        try{
            ApiUtil.forceHideKeyboard(ctx);

        }catch (Exception ex){}

        Typeface fontAwesomeFont = null;
        // The icon font draws both the lock icon and the six dot indicators.
        fontAwesomeFont =Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");
        final Activity activity = (Activity) ctx;
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.item_pass_code);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        try{
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }catch (Exception ex){}



        final TextView imgPass = (TextView) dialog.findViewById(R.id.iconpass);
        final EditText passField = (EditText) dialog.findViewById(R.id.fieldpasscode);

        // Opens settings in change-passcode mode; the passcode dialog stays open underneath.
        TextView txtchangepasscode = ((TextView) dialog.findViewById(R.id.txtchangepasscode));
        txtchangepasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    Intent intent = new Intent();
                    intent.putExtra("chngpasscode","1");
                    intent.setClass(activity, SettingsActivity.class);
                    ctx.startActivity(intent);


            }
        });

        TextView btncloser = ((TextView) dialog.findViewById(R.id.btnclose));
        btncloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.cancel();

            }
        });

        imgPass.setText(getStringResource(ctx, "fa_lock"));

        imgPass.setTypeface(fontAwesomeFont);

        final TextView num1 = (TextView) dialog.findViewById(R.id.num1);
        final TextView num2 = (TextView) dialog.findViewById(R.id.num2);
        final TextView num3 = (TextView) dialog.findViewById(R.id.num3);
        final TextView num4 = (TextView) dialog.findViewById(R.id.num4);
        final TextView num5 = (TextView) dialog.findViewById(R.id.num5);
        final TextView num6 = (TextView) dialog.findViewById(R.id.num6);

        num1.setTypeface(fontAwesomeFont);
        num2.setTypeface(fontAwesomeFont);
        num3.setTypeface(fontAwesomeFont);
        num4.setTypeface(fontAwesomeFont);
        num5.setTypeface(fontAwesomeFont);
        num6.setTypeface(fontAwesomeFont);

        // Each of the six dots shows an empty circle for an unentered position and a filled circle
        // for an entered one.
        final String inactiveNTag = getStringResource(ctx,"fa_circle_thin") ;
        final String activeNTag = getStringResource(ctx,"fa_circle") ;

        num1.setText(inactiveNTag);
        num2.setText(inactiveNTag);
        num3.setText(inactiveNTag);
        num4.setText(inactiveNTag);
        num5.setText(inactiveNTag);
        num6.setText(inactiveNTag);

        final LinearLayout linNums = (LinearLayout) dialog.findViewById(R.id.linnums);
        List<View> allButtons = ApiUtil.getAllViews(linNums);

        // Each keypad Button found inside linnums gets this listener. A button's tag is either its
        // digit, "x" for backspace, or "ok".
        for (View v : allButtons) {
            if (v instanceof Button) {

                Button b = (Button) v;
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A keypad button without a tag throws NullPointerException here.
                        String bTag = view.getTag().toString();
                        String passCode = passField.getText().toString();

                        if (bTag.equals("ok")){

                            // OK is ignored until exactly six characters have been entered.
                            if (passField.getText().length() != 6) {
                                return;
                            }

                            try {

                                //make sure it's correct and not empty

                                if (callback != null) {

                                    String passcode = passField.getText().toString();
                                    String truePassCode = ApiUtil.getGeneralPref(ctx, "pass_code");

                                    // A stored code that is empty or three characters or fewer
                                    // never matches. A failure clears the entry and the dots and
                                    // shows an alert.
                                    if (truePassCode.equals("") || truePassCode.length() <= 3 || !truePassCode.equals(passcode)) {

                                        passField.setText("");

                                        num1.setText(inactiveNTag);
                                        num2.setText(inactiveNTag);
                                        num3.setText(inactiveNTag);
                                        num4.setText(inactiveNTag);
                                        num5.setText(inactiveNTag);
                                        num6.setText(inactiveNTag);

                                        ApiUtil.showAlert(ctx, "التحقق من الرمز السري", "الرمز السري غير صحيح!");
                                        return;

                                    }

                                    data.put("passcode", passField.getText().toString());
                                    // The callback runs before the dialog is cancelled, so if it
                                    // throws, the catch below swallows the exception and the
                                    // dialog stays open.
                                    callback.call();
                                    dialog.cancel();

                                }
                            } catch (Exception ex) {

                            }

                        }

                        // Backspace drops the last character and empties the dot at the old
                        // length. For example, "123" becomes "12" and num3 goes empty.
                        if (bTag.equals("x") && passCode.length() > 0){

                            passField.setText(passCode.substring(0,passCode.length() - 1));

                            switch (passCode.length()) {

                                case 1:

                                    num1.setText(inactiveNTag);

                                    break;
                                case 2:

                                    num2.setText(inactiveNTag);
                                    break;
                                case 3:

                                    num3.setText(inactiveNTag);
                                    break;
                                case 4:

                                    num4.setText(inactiveNTag);
                                    break;
                                case 5:

                                    num5.setText(inactiveNTag);
                                    break;
                                case 6:

                                    num6.setText(inactiveNTag);
                                    break;
                            }


                        }

                        // Control from the branches above continues here. After a backspace, "x"
                        // isn't appended and the switch only re-marks the dot at the new length,
                        // which is already filled. OK never reaches an append, because it returned
                        // earlier unless six characters were present.
                        String newPassCode = passField.getText().toString();

                        if(newPassCode.length() < 6){

                            if (!bTag.equals("x")){
                            passField.setText(passField.getText()+bTag);
                        }

                            // The switch fills the dot for the new length. For example, a fifth
                            // digit "7" after "1234" gives "12347" and fills num5.
                            switch (passField.getText().length()) {

                                case 1:

                                    num1.setText(activeNTag);

                                    break;
                                case 2:

                                    num2.setText(activeNTag);
                                    break;
                                case 3:

                                    num3.setText(activeNTag);
                                    break;
                                case 4:

                                    num4.setText(activeNTag);
                                    break;
                                case 5:

                                    num5.setText(activeNTag);
                                    break;
                                case 6:

                                        // The sixth digit starts verification right away, without
                                        // waiting for OK, using the same rules as the OK branch.
                                        num6.setText(activeNTag);


                                    try {

                                        //make sure it's correct and not empty

                                        if (callback != null) {

                                            String passcode = passField.getText().toString();
                                            String truePassCode = ApiUtil.getGeneralPref(ctx, "pass_code");

                                            if (!truePassCode.equals("") && truePassCode.length() > 3 && truePassCode.equals(passcode)) {

                                                data.put("passcode", passField.getText().toString());
                                                callback.call();
                                                dialog.cancel();

                                            }
                                            else {

                                                passField.setText("");

                                                num1.setText(inactiveNTag);
                                                num2.setText(inactiveNTag);
                                                num3.setText(inactiveNTag);
                                                num4.setText(inactiveNTag);
                                                num5.setText(inactiveNTag);
                                                num6.setText(inactiveNTag);

                                                ApiUtil.showAlert(ctx, "التحقق من الرمز السري", "الرمز السري غير صحيح!");

                                            }

                                        }
                                    } catch (Exception ex) {

                                    }


                                    break;
                            }


                        }

                    }
                });
            }
        }

        dialog.show();
    }

    /**
     * Builds an ad dialog from data and wires up its close, image and link actions. ctx must be an
     * Activity.
     */
    public static void showAd(final Context ctx,final JSONObject data){

        String description = "";
        String title = "";
        String url = "";
        String id = "";
        String hasImgStr = "";

        // The five fields are read in order inside one try, so the first missing key leaves that
        // field and every later one as "".
        try{

             description = data.get("description").toString();
             title = data.get("title").toString();
             url = data.get("url").toString();
             id = data.get("id").toString();
             hasImgStr = data.get("hasimg").toString();

        }catch (Exception ex){}

        final Activity activity = ((Activity)ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.ad_layout, null);

        final TextView adContent = (TextView) view.findViewById(R.id.txtad);
        final TextView titleAd = (TextView) view.findViewById(R.id.titlead);
        titleAd.setText(title);
        adContent.setText(description);

        builder.setCancelable(true);

        builder.setView(view);
        builder.create();
        final AlertDialog dialog = builder.show();

        Button btnclose = (Button) view.findViewById(R.id.btnclose);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        ImageView imgAd = (ImageView) view.findViewById(R.id.adimg);
        // The image is requested from the ad image endpoint by ad id, and only when "hasimg" is
        // exactly "1"; loader errors are swallowed.
        if (hasImgStr.equals("1")) {

            imgAd.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = new ImageLoader(ctx);
            String utl = "https://ads.example/app/displayImg?adid="+id;
            try{
                imageLoader.displayImage(utl, imgAd);
            }catch (Exception ex){}

        }

        Button gotoUrl = (Button) view.findViewById(R.id.btngotourl);


        // The link button becomes visible only for a non-empty URL that contains "http".
        if(!url.equals("")){

            if(url.contains("http")){

                gotoUrl.setVisibility(View.VISIBLE);
            }

        }

        final String adId = id;
        final String adUrl = url;

        // A click first reports the ad id to the server through a "robotadclick" ServerTask, then
        // opens the URL with ACTION_VIEW.
        gotoUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Activity mHostActivity = ((Activity)ctx);


                HashMap<String, String> data = new HashMap<String, String>();
                data.put("adid",adId);
                String []arguments = makePair("android/RobotAdClick", "POST");
                ServerTask task = new ServerTask(mHostActivity,data, null,null,"robotadclick");
                task.execute(arguments);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                ctx.startActivity(browserIntent);

            }
        });

    }

    /**
     * Undoes showLoader by removing the view from the application WindowManager. It does nothing
     * for null and swallows exceptions, for example when the view was already removed.
     */
    static public void removeLoader(Context ctx, pl.droidsonroids.gif.GifImageView loader){

        if (loader != null){

            try{

                WindowManager wm = (WindowManager)ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(loader);

            }catch (Exception ex){}
        }

    }

    /**
     * Sets the grid's height to the first item's measured height times a row count, so that a grid
     * inside a scrolling parent shows all its rows. measure(0, 0) measures with unspecified
     * bounds.
     */
    static public void setGridHeight(GridView gridView , int columnCount) {

        ListAdapter gridViewAdapter = gridView.getAdapter();

        if (gridViewAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items = gridViewAdapter.getCount();

        // The first item is inflated and measured even when the adapter reports zero items.
        View listItem = gridViewAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight();

        // items/columnCount is integer division done before widening to float. For example, 7
        // items in 3 columns gives 2, and the height becomes three item heights. A columnCount of
        // 0 with items present throws ArithmeticException.
        if (items > columnCount){
            float x = items/columnCount;

            totalHeight *= (int) (x + 1);

        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);

    }

    /**
     * Copies selected server settings into the general prefs, mapping the *_price and *_bulk keys
     * to the prcnt_* keys that showConfirmBill reads. Keys missing from the JSON keep their old
     * stored values. An exception stops the remaining copies and is swallowed.
     */
    static public void saveServerSettings(JSONObject setting, Context ctx){

        try{

            if (setting.has("sms_rcvr")){

                savePref(ctx,"sms_rcvr",setting.getString("sms_rcvr"));
                // The value is read back right after the save; apply() updates the in-memory prefs
                // at once, so the read sees the new value.
                String sms_rcvr = getGeneralPref(ctx,"sms_rcvr");


                if(sms_rcvr != null && !sms_rcvr.equals("")){
                    if(sms_rcvr.contains("7")){

                        smsReceiver = sms_rcvr;
                    }

                }

            }

            if (setting.has("op_send_money")){

                savePref(ctx,"op_send_money",setting.getString("op_send_money"));

            }

            if (setting.has("isyoug")){

                savePref(ctx,"isyoug",setting.getString("isyoug"));

            }

            if (setting.has("yem_price")){

                savePref(ctx,"prcnt_yem",setting.getString("yem_price"));

            }

            if (setting.has("mtn_price")){

                savePref(ctx,"prcnt_mtn",setting.getString("mtn_price"));

            }

            if (setting.has("saba_price")){

                savePref(ctx,"prcnt_saba",setting.getString("saba_price"));

            }

            if (setting.has("sabapost_price")){

                savePref(ctx,"prcnt_sabapost",setting.getString("sabapost_price"));

            }

            if (setting.has("why_price")){

                savePref(ctx,"prcnt_why",setting.getString("why_price"));

            }

            if (setting.has("yem_bulk")){

                savePref(ctx,"prcnt_yem_bulk",setting.getString("yem_bulk"));

            }

            if (setting.has("mtn_bulk")){

                savePref(ctx,"prcnt_mtn_bulk",setting.getString("mtn_bulk"));

            }

            if (setting.has("saba_bulk")){

                savePref(ctx,"prcnt_saba_bulk",setting.getString("saba_bulk"));

            }

            if (setting.has("adsl_price")){

                savePref(ctx,"prcnt_adsl",setting.getString("adsl_price"));

            }
            if (setting.has("line_price")){

                savePref(ctx,"prcnt_line",setting.getString("line_price"));

            }

        }catch (Exception ex){}


    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", " 12 ", "NaN" or "Infinity". A
     * null argument throws NullPointerException, which this catch does not handle.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double v = Double.parseDouble(str);
            return true;
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
    }

    /**
     * Caps the longer side at 1000 px and keeps the aspect ratio. For example, 4000x3000 becomes
     * 1000x750, 1200x1200 becomes 1000x1000, and 800x600 stays unchanged.
     */
    public static float[] scaledDimensions(Bitmap srcBmp){

        float maxImageSize = 1000;
        float width = srcBmp.getWidth();
        float height = srcBmp.getHeight();

        float finalWidth = 0;
        float finalHeight = 0;

        // check if image is within optimal size
        if(height > maxImageSize || width > maxImageSize) {

            if (width > height) {
                // landscape
                finalWidth = maxImageSize;
                finalHeight = height / width * maxImageSize;
            } else if (height > width) {
                // portrait
                finalHeight = maxImageSize;
                finalWidth = width / height * maxImageSize;
            } else {
                // square
                finalHeight = maxImageSize;
                finalWidth = maxImageSize;
            }

        }else{

            finalWidth = width;
            finalHeight = height;

        }
        return new float[]{finalWidth,finalHeight};
    }

    /**
     * Parallel to getPackageTitles: both return 14 entries, and index 0 pairs the "-1" amount with
     * the first title.
     */
    static public String [] getPackageAmounts(){

        return new String[]{"-1", "600", "700", "1200", "1500", "3000", "4500", "9000","15000","500","900","1900","3500","6000"};

    }

    /**
     * Builds the [path, HTTP method] pair that ServerTask.execute receives.
     */
    static public String[] makePair(String one,String two){
        return new String[] {one, two};
    }

    /**
     * Copies the list into a new array of the same size and order.
     */
    static public String[] toStringArray(ArrayList<String> data){

        String[] array = new String[data.size()];
        array = data.toArray(array);

        return array;
    }

    /**
     * Counts as online only when a non-empty customer key is present in the general prefs, where
     * saveCustomerInfo keeps it. In that case it also fills the static clientId and customerName.
     */
    static public Boolean restoreClientSession(Context ctx){


        // prefs is pointed at "name_shared" here, but the two lookups below read the general prefs
        // file through getGeneralPref.
        prefs =  ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        boolean isOnline = false;
        String id = getGeneralPref(ctx, customerKeyPref);

        String name = getGeneralPref(ctx, customerNamePref);

        if(id!=null && !id.equals("")){

            //has id saved
            isOnline = true;
            clientId = id;
            customerName = name;
        }

        return isOnline;
    }

    /**
     * Uses only the digits 1 to 9, so the result never contains 0. For example, count 4 yields a
     * value between 1111 and 9999.
     */
    static public String randomDigits(int count) {

        String DIGITS = "123456789";
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        while (builder.length() < count) {
            int character = (int) (random.nextFloat() * DIGITS.length());
            builder.append(DIGITS.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Resolves a string resource by name at runtime. An unknown name gives id 0, and getString(0)
     * throws Resources.NotFoundException.
     */
    static public String getStringResource(Context ctx, String name){
        final String PACKAGE_NAME = ctx.getPackageName();
        final int resID = ctx.getResources().getIdentifier(name, "string", PACKAGE_NAME);
        return ctx.getString(resID);
    }

    public static Date parseDate(String date) {

        // HH is the 24-hour field. An unparseable string returns the current time rather than
        // null.
        String inputFormat = "yyyy-MM-dd HH:mm:ss";
        // The pattern is parsed in the default locale.
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);
        Date outputDate = new Date();
        try {
            outputDate = inputParser.parse(date);
        } catch (ParseException e) {
        }
        return outputDate;
    }


    /**
     * Every general preference write goes through here. apply() updates memory immediately and
     * persists in the background, so an immediate getGeneralPref sees the new value.
     */
    static public void savePref(Context ctx, String key, String value){

        SharedPreferences shdprfs = ctx.getSharedPreferences("SHARED_PREFERENCE_APP_GENERAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shdprfs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Display labels for the package amounts, matched to getPackageAmounts by index.
     */
    static public String[] getPackageTitles(){

        return new String[]{"نوع الباقة", "600 هدايا", "700 - 200MB", "مزايا 1200", "1500 - 500MB", "3000 1GB", "4500 - 3GB", "9000 - 7GB","15000 - 12GB",
                "1X - 200MB", "1X - 500MB", "1X - 1GB", "1X - 3GB", "1X - 7GB" };

    }

    /**
     * Reads the cached terms that saveCustomerInfo stored under cachedTermsKey; it also reassigns
     * prefs.
     */
    static public String getTermsPref(Context ctx){

        prefs =  ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        String terms = getGeneralPref(ctx, cachedTermsKey);
        return terms;
    }

    /**
     * Returns "" for a missing key, never null, so callers compare against "".
     */
    static public String getGeneralPref(Context ctx,String key){

        SharedPreferences shdprfs = ctx.getSharedPreferences("SHARED_PREFERENCE_APP_GENERAL", Context.MODE_PRIVATE);
        return shdprfs.getString(key, "");
    }

    /**
     * Decodes the file, scales it to at most 1000 px a side, and writes a JPEG at quality 70 under
     * a random eight-character name. A file that can't be decoded gives a null bitmap, which then
     * fails inside scaledDimensions. Write errors are swallowed and the path is still returned.
     */
    public static String compressImage(String imageUri) {

        String filePath = imageUri;

        Bitmap bmp = BitmapFactory.decodeFile(filePath);

        File file = new File(Environment.getExternalStorageDirectory()+"/foreImages");
        if (!file.exists()) {

            new File("/sdcard/foreImages/").mkdirs();
        }

        float []dimension = scaledDimensions(bmp);

        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, Math.round(dimension[0]), Math.round(dimension[1]), false);

        String fileName = ApiUtil.randomAlphaNumeric(8);
        file = new File(file, fileName+".jpeg");

        try{

            FileOutputStream fos = new FileOutputStream(file);
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
            fos.close();

            // Both bitmaps are recycled only after a successful write, because the catch skips
            // this step.
            bmp.recycle();
            scaledBmp.recycle();


        }catch (Exception ex){

        }

        return file.getAbsolutePath();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes. The
     * unsupported-algorithm and unsupported-encoding cases are rethrown as RuntimeException.
     */
    static public String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(s.length() * 2);
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, and values below 16 get a
                // leading zero so every byte takes two hex characters. For example, 0x0a becomes
                // "0a".
                int h = aMessageDigest&0xFF;
                if(h < 16)
                    hexString.append("0");
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Posts an empty body to the logout endpoint through ServerTask; no local preference is
     * cleared here.
     */
    static public void logout(Context context){

        HashMap<String, String> data = new HashMap<String, String>();
        String []arguments = ApiUtil.makePair("android/logout", "POST");
        ServerTask task = new ServerTask(context,data, null,null,"logout");
        task.execute(arguments);
    }

    /**
     * Swallows any exception from updateLocation, including the ClassCastException raised when ctx
     * isn't a MapsActivity.
     */
    static public void tryUpdateLocation(Context context){
        try
        {

             updateLocation(context);

        } catch (Exception ex) {

        }
    }

    /**
     * Matches the whole string against one or more characters 0 to 9, since Java's \d is
     * ASCII-only by default; the optional group adds nothing. An empty string returns false.
     */
    public static boolean isDigits(String s)  {
        return s.matches("\\d+(\\d+)?");
    }

    /**
     * Replaces only the ten Arabic-Indic digit characters listed here with ASCII digits; every
     * other character passes through unchanged.
     */
    static public String arabicToWesternDigits(String txt){

        txt = txt.replace("١","1");
        txt = txt.replace("٢","2");
        txt = txt.replace("٣","3");
        txt = txt.replace("٤","4");
        txt = txt.replace("٥","5");
        txt = txt.replace("٦","6");
        txt = txt.replace("٧","7");
        txt = txt.replace("٨","8");
        txt = txt.replace("٩","9");
        txt = txt.replace("٠","0");

        return txt;

    }

    /**
     * If LocationHelper can get a location, the coordinates are saved to the general prefs first,
     * so the local copy is updated even when the upload fails. Otherwise the user is prompted to
     * enable location.
     */
    static public void updateLocation(Context ctx){

        final LocationHelper locationHelper = new LocationHelper(ctx);


        if (locationHelper.canGetLocation()) {

            double latitude = locationHelper.getLatitude();
            double longitude = locationHelper.getLongitude();

            savePref(ctx, "longitude", longitude + "");
            savePref(ctx, "latitude", latitude + "");


            HashMap<String, String> data = new HashMap<String, String>();
            data.put("longitude", longitude + "");
            data.put("latitude", latitude + "");
            String[] arguments = ApiUtil.makePair("android/updateLocation", "POST");
            ServerTask task = new ServerTask(ctx, data, null, null, "updatelocation");
            // The result listener cast means ctx must be a MapsActivity.
            task.resultListener = ((MapsActivity)ctx);

            // Running on the thread pool executor keeps this task from queueing behind ServerTasks
            // started with execute(), which use the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arguments);

        } else {

            locationHelper.promptEnableLocation();

        }

    }

    /**
     * Reads the session stored by saveClientSession. Missing fields default to "", except isbagat,
     * which defaults to "0".
     */
    static public HashMap<String, String> getClientInfo(Context ctx){

        prefs =  ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        String clientName = prefs.getString("client_name", "");
        String clientId = prefs.getString("client_id", "");

        String pathImg = prefs.getString("path_img", "");
        String session = prefs.getString("session", "");
        String isbagat = prefs.getString("isbagat", "0");
        String token = prefs.getString("token", "");
        String ismngr = prefs.getString("ismngr", "");
        String trade_name = prefs.getString("trade_name", "");
        String client_tel = prefs.getString("client_tel", "");

        HashMap<String,String> CLIENT = new HashMap<String, String>();
        CLIENT.put("client_id",clientId);
        CLIENT.put("client_name",clientName);
        CLIENT.put("path_img",pathImg);
        CLIENT.put("session",session);
        CLIENT.put("isbagat",isbagat);
        CLIENT.put("token",token);
        CLIENT.put("ismngr",ismngr);
        CLIENT.put("trade_name",trade_name);
        CLIENT.put("client_tel",client_tel);

        return CLIENT;
    }

    static public Boolean isLoggedIn(Context ctx) {

        HashMap<String, String> CLIENT = getClientInfo(ctx);
        // Logged in means client_id is non-empty and parses as a number; containsKey is true here,
        // since getClientInfo puts every key unconditionally.
        return(CLIENT.containsKey("client_id") && !CLIENT.get("client_id").equals("") && isNumeric(CLIENT.get("client_id").toString())) ? true : false;

    }

    /**
     * True when an active network is connected or connecting.
     */
    public static boolean isNetworkAvailable( Context mContext )
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Tries the telephony device id first and falls back to the secure ANDROID_ID when that is
     * null or empty. The telephony call needs the phone-state permission, and throws
     * SecurityException without it.
     */
    static public String getDeviceId(Context context){

        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

        String  deviceId = telephonyManager != null ? telephonyManager.getDeviceId() : null;

        if (deviceId == null || deviceId.length() == 0) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Returns the system's most recent scan results; no new scan is started here.
     */
    public static List<ScanResult> getWifiScanResults(Context ctx){

        WifiManager wifi = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiScanList = wifi.getScanResults();

        return wifiScanList;
    }

    /**
     * Adds a 160x160 px animated loader as an application panel attached to the activity's window,
     * which is centred and not focusable. If the window can't be added, the exception is printed
     * and null returned. Pass the result to removeLoader, which ignores null.
     */
    static public pl.droidsonroids.gif.GifImageView showLoader(Context context){


        pl.droidsonroids.gif.GifImageView loader = null;

        try{

            WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            if(wm == null) return null;

            loader = new pl.droidsonroids.gif.GifImageView(context);
            loader.setImageResource(R.drawable.loader);
            loader.setTag("loaderimg");
            int width = 160;
            int height = 160;

            loader.setLayoutParams(new ViewGroup.LayoutParams(width,height));

            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

            mParams.gravity = Gravity.CENTER;
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            // The panel window type needs the token of an attached activity window, so context
            // must be an Activity whose window is already showing.
            mParams.token = ((Activity)context).getWindow().getDecorView().getWindowToken();
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mParams.height = height;
            mParams.width = width;
            // here the image must have a transparent background.
            loader.setBackgroundColor(Color.TRANSPARENT);
            wm.addView(loader, mParams);

        }catch (Exception ex){
            ex.printStackTrace();
            loader = null;
        }

        return loader;

    }

    /**
     * Fetches ads at most once per 600000 ms, which is ten minutes. For example, a stored time of
     * 1000000 and a current time of 1500000 differ by 500000, so nothing is sent. An empty or
     * non-digit stored time forces a fetch.
     */
    static public void fetchRobotAds(Context ctx){

        String lastRad = getGeneralPref(ctx,"lastrad");
        long now = System.currentTimeMillis();

        if (lastRad.equals("") || !isDigits(lastRad) || (now - Long.parseLong(lastRad)) >= 600000) {

            // The timestamp is saved before the request is sent, so a failed request still waits
            // the full interval before the next try.
            String nowStr = now+"";
            savePref(ctx,"lastrad",nowStr);

            Activity mHostActivity = (Activity) ctx;
            HashMap<String, String> data = new HashMap<String, String>();

            data.put("trader_name", getGeneralPref(ctx, "trader_name"));

            String[] arguments = makePair("android/RobotAds", "POST");
            ServerTask task = new ServerTask(mHostActivity, data, null, null, "getrad");
            task.execute(arguments);
        }

    }

    /**
     * Returns true only if READ_CONTACTS is already granted. Otherwise it starts the permission
     * request with request code 1, shows an explanation alert, and returns false, so the caller
     * has to try again after the permission result arrives.
     */
    public static boolean requestContactsPermission(Context context){

        boolean ret = false;

        List<String> permissionsNeeded = new ArrayList<String>();
        Activity activity = (Activity) context;

        int addContactResult = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS);

        if (addContactResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (addContactResult != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            ApiUtil.showAlert(context,"اذونات","لاستخدام هذه الميزة يتطلب التطبيق صلاحية قراءة معلومات الاسماء من هاتفك");

        } else {

            ret = true;
        }


        return ret;
    }

    /**
     * Works like requestContactsPermission but for CAMERA. Both use request code 1, so a result
     * callback can't tell the two requests apart by code.
     */
    public static boolean requestCameraPermission(Context context){

        boolean ret = false;

        List<String> permissionsNeeded = new ArrayList<String>();
        Activity activity = (Activity) context;

        int cameraResult = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        if (cameraResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (cameraResult != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            ApiUtil.showAlert(context,"اذونات","لاستخدام هذه الميزة يتطلب التطبيق صلاحية التقاط الصور بواسطة الكاميرا للهاتف الخاص بك");

        } else {

            ret = true;
        }


        return ret;
    }

    /**
     * Returns the installed versionCode as a string, or "-1" when the package lookup fails.
     */
    public static String getAppVersionCode(Context context){

        String versionCode = "-1";

        try{

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
             versionCode = String.valueOf(packageInfo.versionCode);
        }catch (PackageManager.NameNotFoundException ex){

            ex.printStackTrace();

        }

        return versionCode;

    }

    /**
     * ctx must be an Activity. The window token comes from the focused view, or from a new
     * detached View when nothing has focus.
     */
    public static void forceHideKeyboard(Context ctx){

        Activity activity = (Activity) ctx;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns {width, height} in pixels for the activity's default display; ctx must be an
     * Activity.
     */
    public static int[] getScreenSize(Context ctx){

        Activity activity = (Activity) ctx;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        return new int[]{width,height};
    }

}
