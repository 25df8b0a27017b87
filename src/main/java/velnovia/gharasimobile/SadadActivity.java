/*
 * Runs the bill-payment screen: the user types or picks a phone number, a service (yem, mtn, saba,
 * why, line or adsl) is chosen from the number's prefix or by tapping a filter button, and a sub
 * type button (rasid, fore, offer or gomla) decides which controls are shown and which unit or
 * offer list is loaded. Loaders and payment methods post to server endpoints through ServerTask
 * with an action string, and every reply comes back to onResponse, which dispatches on that string
 * to fill the grid, spinner or dialog, update the balance line and re-enable buttons. The methods
 * share serviceType, subType, selectedOfferId, selectedOfferText, serverOffers, pendingButton and
 * serverFlag, so a service must be selected before a sub type and a list loaded before a unit or
 * offer is chosen. Payment goes either to the server after a confirm dialog from
 * ApiUtil.showConfirmBill, or into an SMS text opened by billSms. bindViews must run before any
 * other method, because every handler reads the views it binds.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.OfferAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.SmsSender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ServerTask started here gets this activity as its resultListener, so onResponse is the
 * single place where replies for every action string arrive and where the UI state is updated.
 */
public class SadadActivity extends AppCompatActivity implements
        ResponseListener {

    /**
     * When checked, 120 is added to the selected yem offer price in the unit click, the offers
     * spinner, clickSolfa and the checksolfa reply. billSms sends its state as the last SMS field,
     * Y or N.
     */
    private CheckBox solfaCheckBox;
    /**
     * Receives the tiles from createUnitView. Every show*Units method clears it before adding, so
     * only the latest list is visible, and each new tile also resets its column count.
     */
    private GridLayout unitsGrid;
    private HorizontalScrollView unitsScroll, filterScroll;
    private LinearLayout yemLayout, mobileLayout,
            paidLayout, mobileButtonsLayout, secondLayout, filterButtonsLayout,
            offersLayout,queryBagatList,balanceLayout
            ,linMtnOffer;
    private RelativeLayout mainLayout;
    private DbHelper database;
    private RadioGroup seltypeSaba;
    private Button mobileQueryButton, sendRequestButton,
            checkSolfaButton, bahRasaedOfferbtn;
    private Button addEditButton, pendingButton;
    private EditText numberTel;
    private TextView balanceText,mobileStatusText;
    private TextView contactNameText;
    /**
     * offerList keeps the last mtn offer list so filterPaidType can rebuild the dialog.
     * serverOffers keeps the yem or saba offers, with an empty placeholder map at index 0 once a
     * show method has run, and findOfferValue searches it by "id".
     */
    private ArrayList<HashMap<String, String>> offerList, serverOffers;
    /**
     * Set by the contact picker before the number is written, so the phone watcher and the confirm
     * texts pass the picked name to ApiUtil.getDefaultText.
     */
    public String contactName = "";
    /**
     * Holds either a unit tile's tag ("id_label") or an offer's display text. billSms and
     * sendRequest split it to recover the offer name and the price shown in the confirm dialog.
     */
    private String selectedOfferText = "";
    private LinearLayout selectedOfferLayout;
    private TextView responseText;
    /**
     * True once the user taps a service filter button. While true, the phone watcher no longer
     * picks the service from the number's prefix and keeps the filter row visible.
     */
    boolean manualFilter = false;

    /**
     * The tag of the selected service button, such as "yem". Every branch tests it with contains,
     * and deselectService and clearServiceSelection reset it to empty.
     */
    private String serviceType = "";

    /**
     * Read from the "servtype" intent extra. When it equals a service's prefix, that service's
     * unit list shows its price1 column instead of its price column.
     */
    private String servType="";

    /**
     * Used as the contact text in the confirm dialogs only when ApiUtil.getDefaultText returns an
     * empty string.
     */
    private String fallbackInfo="";
    /**
     * The sub type chosen in secondLayout. selectType stores the tag part before the first "_",
     * and unselectView clears it only when called with the literal "lintype".
     */
    private String subType = "";
    private TextView priceNoteText;
    /**
     * Sent as "isserver" by the list loaders and then set back to "0". refreshMyData sets it to
     * "1" first, so only the next request carries that value.
     */
    private String serverFlag="0";
    private Button yemRasaedbillbalance, paidOfferButton;
    private String selectedOfferId="";
    /**
     * The yem offer price as a number, plus 120 when solfaCheckBox is ticked. It is written into
     * amountEdit as text.
     */
    private double selectedPrice=0.0;
    private TextView serviceNameText;
    private    TextView percentInfoText;
    private    RadioGroup typeRadioGroup;
    /**
     * Builder and dialog are both recreated by createOffersDialog each time showOffers runs, so
     * the dialog always shows the latest mtn list.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog offersDialog;
    /**
     * Records the id of the subscription last sent for removal or renewal from a card in
     * showPaidOffers.
     */
    private String pendingOfferId="";
    private EditText amountEdit;
    private String paidType="";
    private Spinner offers_spinner;
    private Button smsPay;
    /**
     * The extra arguments of the latest reply. When the first one is "0", the show methods save
     * the list to the database and a getbalance reply is saved as a preference.
     */
    private String[] responseArgs;
    /**
     * A hex color string that Color.parseColor must accept. onCreate sets it from a resource, and
     * applyTheme replaces it whenever a service is selected.
     */
    private String themeColor="#01939f";
    /**
     * The container inside the mtn offers dialog. It is replaced by createOffersDialog and
     * refilled by showOffers.
     */
    private LinearLayout dialogOffersLayout;
    /**
     * Shown only for yem when the general preference "isyoug" is "1". Its state is sent as
     * "isyoug", either "1" or empty, by sendAction, the yem billBalance branch, paidOffer and
     * sendRequest.
     */
    private CheckBox yougCheckBox;

    /**
     * Posts android/queryBalance with isserver "1". The reply action "querybalance" is handled
     * only while serviceType contains "yem", where it fills the offers spinner, the status text
     * and the subscription cards.
     */
    private void queryBalance(View view) {

        String number = numberTel.getText().toString();

        // The number must be non-empty, numeric and exactly 9 characters. For example "77123456"
        // has 8 digits and stops here with an alert.
        if (number.equals("") || !ApiUtil.isNumeric(number) || number.length() != 9) {
            ApiUtil.showAlert(SadadActivity.this, "", "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        HashMap<String, String> params=new HashMap<>();
        params.put("isserver","1");
        params.put("mobile",number);
        // This request already sends "1" explicitly. Resetting the flag keeps a pending refresh
        // value from reaching the next loader.
        serverFlag="0";
        responseText.setText("جاري التنفيذ");
        // The tapped button becomes pendingButton, so disableActionButton greys it out until
        // enableActionButton runs at the top of onResponse.
        pendingButton=(Button) view;
        disableActionButton();

        String[] values = ApiUtil.makePair("android/queryBalance", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"querybalance");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * The scroll is posted to a Handler so it runs after the current layout pass, when getLeft and
     * getRight of the view hold real positions.
     */
    private final void scrollToCenter(final HorizontalScrollView scrollView, final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int viewLeft = view.getLeft();
                int viewRight = view.getRight();
                int scrollViewWidth = scrollView.getWidth();
                // Puts the view's center at the middle of the scroll view. For a view spanning 400
                // to 600 inside a 300-wide scroll view, (400 + 600 - 300) / 2 = 350.
                int targetScrollX = (viewLeft + viewRight - scrollViewWidth) / 2;
                // Scroll to the calculated position
                scrollView.smoothScrollTo(targetScrollX, 0);
            }
        });
    }

    /**
     * The reply action "getmobileoffers" sends the list to showMobileOffers, which fills the yem
     * offers spinner.
     */
    private void loadMobileOffers() {

        HashMap<String, String> params = new HashMap<>();

        // Sends whatever serverFlag holds, then resets it, so a refresh request is sent only once.
        params.put("isserver",serverFlag);
        serverFlag="0";
        responseText.setText("جاري التنفيذ");

        String[] values = ApiUtil.makePair("android/getMobileOffers", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getmobileoffers");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Builds one selectable tile for a "name-price" label. The label is split at "-" into two
     * lines, and the tag becomes "unitId_label". For id "7" and "10 units-500YER" the text is "10
     * units\n500YER" and the tag is "7_10 units\n500YER". The tile's minimum width and the grid's
     * column count come from the screen width.
     */
    public TextView createUnitView(String unit, String unitId) {

        final TextView tv = new TextView(SadadActivity.this);

        // Only the first two parts are kept. "a-b-c" becomes "a\nb", and a label with no dash
        // keeps its text unchanged.
        String[] units=unit.split("-");

        if(units.length>=2)
        unit=units[0]+"\n"+units[1];

        tv.setText(unit);
        
        tv.setPadding(20, 20, 20, 20);
        tv.setTextSize(18);
        tv.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

        tv.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black)); // Text color
        // The tag carries the unit id before the first "_". selectUnit later reads it back into
        // selectedOfferId.
        tv.setTag(unitId + "_" + unit);
        tv.setGravity(4);
        tv.setGravity(Gravity.CENTER);


        // Create a drawable for the capsule-shaped background
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        shape.setCornerRadius(15);
        shape.setStroke(2,Color.parseColor("#ffc107"));
        tv.setBackgroundDrawable(shape);

        // Add margin between views
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 4, 4, 4); // Adjust margins
        tv.setLayoutParams(layoutParams);
        
        // sizes[0] is divided as an int before it becomes a float. A width of 1080 gives a half
        // width of 540, so the 310 minimum stays. A width of 600 gives 300, so the minimum becomes
        // 270.
        int[] sizes=ApiUtil.getScreenSize(SadadActivity.this);
        float txt_min_width=310;
        float halfScreenWidth=sizes[0]/2 ;
        
        if(halfScreenWidth<txt_min_width)
            txt_min_width=halfScreenWidth-30;
        
        tv.setMinWidth((int)txt_min_width);

        // Three columns only when three minimum-width tiles fit. 1080 ≥ 930 gives 3 columns, and
        // 600 < 810 gives 2.
        if (sizes[0] >= (txt_min_width * 3)) {
            unitsGrid.setColumnCount(3); // شاشة كبيرة = 3 أعمدة
        } else {
            unitsGrid.setColumnCount(2); // شاشة صغيرة = عمودين
        }
        
        // The split, two-line label is captured so the click handler can read the price from its
        // second line.
        final String finalUnit = unit;
        
        // A tap on an already selected tile clears the selection. Otherwise the tile is selected,
        // and for adsl or for yem offers the amount field is filled from the unit.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                TextView sv = (TextView) view;
                // Selection is kept as the "_selected" suffix on the tag, not in any view state,
                // so every select and unselect path must add or strip it.
                if (sv.getTag().toString().contains("selected")) {
                    resetUnitView(sv);
                } else {
                    selectUnit(sv);
                    // For adsl the second label line without "YER" becomes the amount. For example
                    // "1GB\n3000YER" fills "3000".
                    if (serviceType.contains("adsl")) {
                        String[] unitLines = finalUnit.split("\n");
                        if (unitLines.length >= 1) {
                            String uPrice = unitLines[1].replace("YER", "");
                            amountEdit.setText(uPrice);
                            return;
                        }
                    }

                    // For a yem offer the price comes from serverOffers by unit id, not from the
                    // label. findOfferValue's "0" fallback gives a price of 0 when the id is
                    // missing.
                    if (serviceType.contains("yem") && subType.contains("offer")) {
                        solfaCheckBox.setVisibility(View.VISIBLE);
                        selectedPrice = Double.parseDouble(findOfferValue(serverOffers, unitId, "baga_price"));

                        if(solfaCheckBox.isChecked())
                            selectedPrice+=120;

                        amountEdit.setText(String.valueOf(selectedPrice));
                    }
                }
            }
        });

        return tv;
    }

    /**
     * Scans the list for the first map whose "id" equals unit_id and returns that map's value for
     * key, which is null when the map lacks the key. Callers test the result against "0".
     */
    public String  findOfferValue(ArrayList<HashMap<String, String>> list, String unit_id, String key) {

        if (list != null && list.size() > 0) {

            for (int k = 0; k < list.size(); k++) {
                if (list.get(k).get("id") != null && list.get(k).get("id").equals(unit_id)) {
                    return list.get(k).get(key);
                }
            }
        }

        // Returned for a null list, an empty list or no matching id. paidOffer treats it as
        // "nothing selected", and the price lookups parse it to 0.
        return "0";

    }

    /**
     * Requests the user balance. The reply action "getbalance" writes it into balanceText and
     * returns early from onResponse.
     */
    public void fetchBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver","1");
        serverFlag="0";
        String[] valus = ApiUtil.makePair("android/getBalance", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getbalance");
        task.resultListener=SadadActivity.this;
        // Uses the thread-pool executor so the balance request can run alongside tasks started
        // with plain execute, which share AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, valus);

    }

    /**
     * Returns every tile in the grid to the unselected look and strips its "_selected" tag suffix.
     */
    public void styleUnitViews(GridLayout layout) {
        int ccnt = layout.getChildCount();
        for (int j = 0; j < ccnt; j++) {
            View v = layout.getChildAt(j);
            if (v instanceof TextView) {
                // getId() gives an int, so this string is numeric and never equals "lintype".
                // Restyling the grid therefore leaves subType unchanged.
                unselectView((TextView) v, layout.getId()+"");
            }
        }
    }

    /**
     * Looks only at direct children. Buttons always get the theme color, and other views are
     * colored only when their tag is "mobiletxt", "txtamttg" or "mobileimg", the last only if it
     * is an ImageView.
     */
    public void applyThemeColors(LinearLayout linLayout) {

        int cnt = linLayout.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = linLayout.getChildAt(i);
            if (v instanceof Button) {
                v.setBackgroundColor(Color.parseColor(themeColor));
            } else {
                if (v.getTag() != null) {
                    String tag = v.getTag().toString();
                    if (tag.equals("mobiletxt"))
                        v.setBackgroundColor(Color.parseColor(themeColor));
                    if (tag.equals("txtamttg"))
                        v.setBackgroundColor(Color.parseColor(themeColor));
                    if (tag.equals("mobileimg") && v instanceof ImageView)
                        ((ImageView) v).setColorFilter(Color.parseColor(themeColor));
                }
            }
        }

    }

    /**
     * Shows each TextView child whose tag's part before "_" is in tags and hides the rest. Buttons
     * are TextViews too, so they are filtered the same way. Every TextView child needs a tag,
     * because getTag().toString() is called on each one.
     */
    public void filterViewsByTag(LinearLayout layout, String[] tags) {
        int viewCount = layout.getChildCount();

        for (int i = 0; i < viewCount; i++) {
            View view = layout.getChildAt(i);

            if (view instanceof TextView) {
                TextView btn=(TextView)view;
                // For example, a tag "rasid_1" gives subTag[0] = "rasid", which is visible for yem
                // but hidden for mtn.
                String tag = btn.getTag().toString();
                String[] subTag=tag.split("_");

                if (Arrays.asList(tags).contains(subTag[0])) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * First returns every grid tile to the unselected look, so at most one tile carries
     * "_selected", then marks v with the theme color.
     */
    public void selectUnit(TextView v) {
        styleUnitViews(unitsGrid);
        v.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        v.setBackgroundColor(Color.parseColor(themeColor));
        String tag = v.getTag().toString();
        v.setTag(tag + "_selected");
        String[] tgs = tag.split("_");
        // tgs[0] is the unit id placed in the tag by createUnitView. selectedOfferText keeps the
        // full tag without the suffix, for example "7_10 units\n500YER".
        selectedOfferId = tgs[0];
        selectedOfferText=tag;
    }

    /**
     * Restores the white capsule with a yellow border and removes "_selected" from the tag. A
     * second call on the same view changes nothing further.
     */
    public void unselectView(TextView v, String grid_id) {
        v.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black));

        v.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        shape.setCornerRadius(15);
        shape.setStroke(2,Color.parseColor("#ffc107"));
        v.setBackgroundDrawable(shape);

        String tag = v.getTag().toString();
        tag = tag.replace("_selected", "");
        v.setTag(tag);

        // Only btnfclick1 passes the literal "lintype". Calls from styleUnitViews and
        // clearSelection pass a numeric id and leave subType alone.
        if(grid_id.equals("lintype")) {
            subType = "";
        }

    }

    /**
     * The first matching name wins, in the order yem, mtn, saba, why, line, adsl. It sets the
     * label, the action bar title and the theme color. An unmatched value only empties the label
     * and keeps the old theme. It does not change serviceType.
     */
    public void setServiceLabel(String serviceType) {
        if (serviceType.contains("yem")) {
            serviceNameText.setText("يمن موبايل");
            ApiUtil.setupActionBar(SadadActivity.this, "يمن موبايل","sadad");
            applyTheme("#ba0549");

        } else if (serviceType.contains("mtn")) {
            serviceNameText.setText("ام تي ان");
            ApiUtil.setupActionBar(SadadActivity.this, "ام تي ان","sadad");
            applyTheme("#ffca08");

        } else if (serviceType.contains("saba")) {
            serviceNameText.setText("سبافون");
            ApiUtil.setupActionBar(SadadActivity.this, "سبافون","sadad");
            applyTheme("#005098");

        } else if (serviceType.contains("why")) {
            serviceNameText.setText("واي");
            ApiUtil.setupActionBar(SadadActivity.this, "واي","sadad");
            applyTheme("#703aab");
        }
        else if (serviceType.contains("line")) {
            serviceNameText.setText("الهاتف الثابت");
            ApiUtil.setupActionBar(SadadActivity.this, "الهاتف الثابت","sadad");
            applyTheme("#e87d10");

        }
        else if (serviceType.contains("adsl")) {
            serviceNameText.setText("الانترنت الارضي");
            ApiUtil.setupActionBar(SadadActivity.this, "الانترنت الارضي","sadad");
            applyTheme("#333491");
        } else {
            serviceNameText.setText("");
        }

    }

    /**
     * Sends a subscription action ("New", "Renew" or "Remove" from the callers) for baka_key. The
     * reply action "actionbaga" shows the result and any returned balance.
     */
    public void sendAction(String action,String baka_key,View cview) {
        // The cards in showPaidOffers pass a null view, which leaves pendingButton null, so
        // disableActionButton and enableActionButton skip it.
        pendingButton=(Button)cview;

        String number = numberTel.getText().toString();
        if (number.equals("") || !ApiUtil.isNumeric(number) || number.length() != 9) {
            ApiUtil.showAlert(SadadActivity.this, "", "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        responseText.setText("جاري تنفيذ العملية...");

        // Only a real button is stored in sendRequestButton, which onResponse re-enables at its
        // end.
        if(cview!=null)
        {
            sendRequestButton=(Button)cview;
            sendRequestButton.setEnabled(false);
        }

        HashMap<String, String> params = new HashMap<>();// android/actionBaga
        params.put("action",action);
        params.put("bagakey",baka_key);
        params.put("mobile",number);
        // The flag goes out as "1" or an empty string, never "0".
        params.put("isyoug",yougCheckBox.isChecked()?"1":"");

        disableActionButton();
        String[] valus = ApiUtil.makePair("android/actionBaga", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"actionbaga");
        task.resultListener=SadadActivity.this;
        task.execute(valus);

    }

    /**
     * A reply counts as success only when "success" is non-empty and "error" is empty. Both keys
     * must exist: getString throws when a key is missing, and the catch then sets a read-error
     * message. Only the branches matching action run, and the final block re-enables whichever
     * action buttons have been set.
     */
    @Override
    public void onResponse(String result, String action, String... args) {
        // Stored before any show method runs, because each of them reads responseArgs[0] to decide
        // whether to save the list to the database.
        responseArgs=args;
        enableActionButton();

        String error;
        try {

            JSONObject json=new JSONObject(result);
            String res=json.getString("success");
            error=json.getString("error");

            // For example {"success":"ok","error":""} enters the dispatch, while
            // {"success":"","error":"x"} skips it and reaches the toast below with "x".
            if(!res.equals("") && error.equals("")){

                if(action.equals("getadslwliner")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showUnits(nlist);
                    responseText.setText("");
                }

                if(action.equals("getmtn")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showMtnUnits(nlist);
                    responseText.setText("");
                }
                if(action.equals("getwhy")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showWhyUnits(nlist);
                    responseText.setText("");
                }

                if(action.equals("getsaba")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showSabaUnits(nlist);
                    responseText.setText("");
                }

                if(action.equals("getmobile")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showMobileUnits(nlist);
                    responseText.setText("");
                }

                if(action.equals("getsabaoffers")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showSabaOffers(nlist);
                    responseText.setText("");
                }

                // The "gettypetarif" and "getmobileoffers" replies both go to showMobileOffers,
                // which replaces serverOffers and the spinner contents.
                if(action.equals("gettypetarif")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showMobileOffers(nlist);
                    responseText.setText("");

                }

                if(action.equals("getmtnoffers")) {

                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    // An empty datatype makes showOffers hide neither prepaid nor postpaid rows.
                    showOffers(nlist,"");
                    responseText.setText("");

                }

                if(action.equals("getmobileoffers")) {
                    ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                    showMobileOffers(nlist);
                    responseText.setText("");
                }

                // The return leaves onResponse here, so the button re-enabling at the end does not
                // run for this action. enableActionButton has already run at the top.
                if(action.equals("getbalance")) {
                    balanceText.setText(res);
                    // The reply is cached only when the first argument is "0". An empty args array
                    // throws, and the catch turns that into the read-error message.
                    if(responseArgs!=null && responseArgs[0].equals("0")) {
                        ApiUtil.savePref(SadadActivity.this, action, result);
                    }
                    return;
                }

                // The error part is empty on this path, so the text ends with ". ".
                if(action.equals("actionbaga")){
                    responseText.setText(res+". "+error);
                    if(json.has("userbalance")) {
                        String uBalance = json.getString("userbalance");
                        if(!uBalance.equals(""))
                            ApiUtil.showBalance(SadadActivity.this,uBalance,balanceText);
                    }

                }

                if(action.equals("paidoffer")){

                    responseText.setText(error+". "+res);
                    if(json.has("isinsert")){
                        if(json.getString("isinsert").equals("1"))
                            amountEdit.setText("");
                    }
                    if(json.has("userbalance")) {
                        String uBalance = json.getString("userbalance");
                        if (!uBalance.equals(""))
                            ApiUtil.showBalance(SadadActivity.this, uBalance, balanceText);
                    }

                }

                // The "post" replies come from postAction and the "saba" replies from billSaba and
                // querySaba. Their text is rendered as HTML. A non-"0" bagaprice value is copied
                // into the amount field.
                if(action.equals("post") || action.equals("saba")){
                    responseText.setText(Html.fromHtml(res));

                    if(json.has("isinsert")){
                        if(json.getString("isinsert").equals("1"))
                            amountEdit.setText("");
                    }
                    if(json.has("userbalance")) {
                        String uBalance = json.getString("userbalance");
                        if (!uBalance.equals(""))
                            ApiUtil.showBalance(SadadActivity.this, uBalance, balanceText);
                    }
                    // json.get throws rather than returning null for a missing key, so the has
                    // check is what guards this branch.
                    if(json.has("bagaprice")){
                         if(json.get("bagaprice")!=null && !json.get("bagaprice").toString().equals("0")){
                             String bagaPrice=json.get("bagaprice").toString();
                             amountEdit.setText(bagaPrice);
                         }
                    }

                }

                if(action.equals("billbalance")){
                    responseText.setText(res+". "+error);
                    if(json.has("isinsert")){
                        if(json.getString("isinsert").equals("1"))
                            amountEdit.setText("");
                    }
                    if(json.has("userbalance")) {
                        String uBalance = json.getString("userbalance");
                        if (!uBalance.equals(""))
                            ApiUtil.showBalance(SadadActivity.this, uBalance, balanceText);
                    }
                }

                // Yem only. The offers list fills the spinner, "typepaid" goes into paidType, the
                // status is rendered as HTML, and the "offers" array is turned into string maps
                // for the subscription cards. A missing key throws and ends in the read-error
                // message.
                if(action.equals("querybalance")) {

                    if(serviceType.contains("yem")) {

                        ArrayList<HashMap<String, String>> nlist = ApiUtil.jsonToList(json);
                        showMobileOffers(nlist);

                        // paidType is stored from the reply.
                        paidType=json.getString("typepaid");
                        mobileStatusText.setText(Html.fromHtml(res));
                        responseText.setText("");

                        solfaCheckBox.setVisibility(View.VISIBLE);

                        // Each JSON value becomes its toString text. JSONObject.NULL becomes
                        // "null", which formatDate then formats like any other text.
                        JSONArray mlist = json.getJSONArray("offers");
                        ArrayList<HashMap<String, String>> offerLists=new ArrayList<>();

                        for(int t=0;t<mlist.length();t++){
                            JSONObject offerJson=mlist.getJSONObject(t);
                            HashMap<String, String> map=new HashMap<>();
                            Iterator<String> keys = offerJson.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    Object value = offerJson.get(key);
                                    String vstring="";
                                    if(value!=null)
                                   vstring=value.toString();
                                    map.put(key,vstring);
                                } catch (JSONException e) {
                                    // Handle JSONException
                                }
                            }

                            offerLists.add(map);

                        }

                        // Rebuilds queryBagatList from scratch, so cards from an earlier query
                        // disappear.
                        showPaidOffers(offerLists);

                        if(json.has("userbalance")) {
                            String uBalance = json.getString("userbalance");
                            if (!uBalance.equals(""))
                                ApiUtil.showBalance(SadadActivity.this, uBalance, balanceText);
                        }

                    }

                }

                if(action.equals("addeditop")){
                    responseText.setText(res);
                    amountEdit.setText("");
                }

                // Runs for every successful reply, so a "userbalance" in any response updates the
                // balance line.
                if(json.has("userbalance")) {
                    String uBalance = json.getString("userbalance");
                    if(!uBalance.equals(""))
                        ApiUtil.showBalance(SadadActivity.this,uBalance,balanceText);
                }

            }

            // Runs even when the success check failed. A "solfa" value of "2" ticks the box and
            // adds 120 only if it was not ticked already. For example a selected price of 1000
            // becomes 1120. An error reply without "solfa" throws and ends in the read-error
            // message.
            if(action.equals("checksolfa")){
                String solfa=json.getString("solfa");
                if(solfa.equals("2"))
                {
                    if(!solfaCheckBox.isChecked()) {
                        solfaCheckBox.setChecked(true);
                        selectedPrice += 120;
                        amountEdit.setText(String.valueOf(selectedPrice));
                    }
                }
            }

        } catch (Exception e) {
            error="خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // error stays non-empty both for a server error and for any exception above, so either
        // case produces a toast and replaces responseText.
        if(!error.equals("")){
            Toast.makeText(SadadActivity.this, "error:" + error,
                    Toast.LENGTH_SHORT).show();

            responseText.setText(error);
        }

        // These fields stay null until their handlers have run, so the checks skip buttons never
        // used on this screen.
        if(mobileQueryButton!=null)
            mobileQueryButton.setEnabled(true);

        if(yemRasaedbillbalance!=null)
            yemRasaedbillbalance.setEnabled(true);

        if(addEditButton!=null)
            addEditButton.setEnabled(true);

        if(sendRequestButton!=null)
            sendRequestButton.setEnabled(true);

        if(paidOfferButton!=null){
            paidOfferButton.setEnabled(true);
        }

        if(checkSolfaButton!=null)
            checkSolfaButton.setEnabled(true);

    }

    /**
     * When the first reply argument is "0", the list is saved under mobileAction and the database
     * is closed. The grid is then rebuilt, one tile per map.
     */
    public void showMobileUnits(ArrayList<HashMap<String, String>> ulist) {
        // An empty list is never saved, so the previously stored table stays as it was.
        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database
                    .saveTable(database.mobileAction, ulist);
            database.close();
        }

        unitsGrid.removeAllViews();
        for (HashMap<String, String> map : ulist) {

            String mobile_id=map.get("mobile_id");
            String mobile_unit = map.get("mobile_unit");
            String mobile_price = map.get("mobile_price")+"YER";
            String mobile_price1 = map.get("mobile_price1")+"YER";
            // With servType "77", a map {mobile_id:3, mobile_unit:"x", mobile_price:500,
            // mobile_price1:480} gives the tile "x-480YER". Any other servType gives "x-500YER".
            String optxt = mobile_unit + "-" + (servType.equals("77") ? mobile_price1 : mobile_price);
            TextView btn = createUnitView(optxt, mobile_id);
            unitsGrid.addView(btn);
        }

    }

    /**
     * Builds the mtn offer picker inside a fresh dialog. Each offer gets a hidden RadioButton,
     * whose id is the offer id, plus a visible inflated row tagged "cmvs". Entries with parent_id
     * "0" become group headers. datatype "1" hides prepaid rows, "0" hides postpaid rows, and ""
     * hides neither. Tapping a row checks its radio, which records the choice and closes the
     * dialog.
     */
    public void showOffers(ArrayList<HashMap<String, String>> ulist,String datatype) {
        typeRadioGroup.setVisibility(View.VISIBLE);
        offerList=ulist;

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database.saveTable(database.mtnOffersAction, ulist);
            database.close();
        }

         offersLayout.removeAllViews();
         unitsGrid.removeAllViews();
          // Recreates the dialog and dialogOffersLayout on every call, so the removeAllViews below
          // acts on a new, empty layout.
          createOffersDialog();

        if(dialogOffersLayout!=null)
        dialogOffersLayout.removeAllViews();

         // A single RadioGroup holds every offer's radio, so checking one unchecks the others and
         // fires one listener.
         RadioGroup radioGroup = new RadioGroup(SadadActivity.this);
         radioGroup.setPadding(10, 10, 10, 10); // Add padding
         LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.WRAP_CONTENT,
         LinearLayout.LayoutParams.WRAP_CONTENT);
         radioParams.setMargins(10, 10, 10, 10);
         radioGroup.setLayoutParams(radioParams);


        for (HashMap<String, String> map : ulist) {

            String offer_id=map.get("id");
            String offer_unit = map.get("offer_name");
            String parent_id = map.get("parent_id");
            String offer_price = map.get("offer_price")+" YER ";

            RadioButton rdb = new RadioButton(SadadActivity.this);
            String optxt = offer_unit + "-" + offer_price;
            rdb.setTag(offer_id);
            rdb.setText(optxt);
            // The offer id is used as the view id, so it must parse as an int. A non-numeric id
            // throws NumberFormatException here.
            rdb.setId(Integer.parseInt(offer_id));
            rdb.setTextSize(16);
            rdb.setPadding(5, 10, 5, 10);
            rdb.setBackgroundResource(R.color.black_overlay1);


            rdb.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
             rdb.setVisibility(View.GONE);

           View vi=getLayoutInflater().inflate(R.layout.item_spin_offer,null);
             TextView title=(TextView)vi.findViewById(R.id.title);
             TextView prices=(TextView)vi.findViewById(R.id.price);
             TextView types=(TextView)vi.findViewById(R.id.type);
             // The payment-type words are cut from the title and shown in their own "type" field,
             // and the rows are hidden by datatype.
             title.setText(offer_unit.replace("دفع مسبق","")
                     .replace("فوتره","").replace("فوترة",""));
             prices.setText(offer_price);
             if(offer_unit.contains("دفع مسبق")){
                 types.setText("دفع مسبق");

                 // The row is hidden but its radio is still added, so the selection logic still
                 // covers it.
                 if(datatype.equals("1")) {
                     vi.setVisibility(View.GONE);
                 }

             }else if(offer_unit.contains("فوترة") || offer_unit.contains("فوتره")){
                 types.setText("فوترة");

                 if(datatype.equals("0")) {
                     vi.setVisibility(View.GONE);
                 }

             }else {
                 types.setVisibility(View.GONE);
             }
             vi.setTag("cmvs");

            // A header entry adds only its title. Its radio and row are built but never added to
            // the group.
            if(parent_id.equals("0")){
                TextView groupTitle=new TextView(SadadActivity.this);
                groupTitle.setText(offer_unit);
                groupTitle.setBackgroundResource(R.color.backs4);
                groupTitle.setTextColor(getResources().getColor(R.color.black));
                groupTitle.setPadding(5, 10, 5, 10);
                groupTitle.setTextSize(18);
                groupTitle.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                radioGroup.addView(groupTitle);
            }else {
                radioGroup.addView(rdb);
                radioGroup.addView(vi);
            }

             vi.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {

                       // Checking the radio fires the group's listener below, which stores the
                       // selection and cancels the dialog.
                       rdb.setChecked(true);

                       for(View v:ApiUtil.getAllViews(radioGroup)){
                           Object tag=v.getTag();
                           if(tag!=null && tag.equals("cmvs")){
                               v.setBackgroundColor(Color.parseColor("#ffffff"));
                           }
                       }

                       view.setBackgroundColor(Color.parseColor("#c5f9f5"));
                       // A view can have only one parent, and addView throws if the child is still
                       // attached, so the row is detached from the radio group before being added
                       // to linMtnOffer.
                       ViewGroup pg=(ViewGroup)vi.getParent();

                       if(pg!=null)
                           pg.removeView(vi);

                       for(View vv:ApiUtil.getAllViews(linMtnOffer)){
                           if(!(vv instanceof TextView))
                               linMtnOffer.removeView(vv);
                       }
                       linMtnOffer.addView(vi);

                   }
               });

        }

         dialogOffersLayout.addView(radioGroup);

         // Set after all radios are added. Restoring a check while building does not fire it.
         radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(RadioGroup radioGroup, int i) {

                 // Looked up in dialogOffersLayout by the id set from the offer id.
                 RadioButton crd=(RadioButton)dialogOffersLayout.findViewById(i);
                 // The tag holds the offer id. The text is "name-price YER ", which sendRequest
                 // and billSms split on "-" for mtn offers to get the price.
                 selectedOfferId=crd.getTag().toString();
                 selectedOfferText=crd.getText().toString();
                 offersDialog.cancel();
             }
         });

    }

    /**
     * Looks up the "baga_key" of the selected offer in serverOffers and sends it as a "New"
     * action. A missing offer sends "0".
     */
    public void activeOffer(View view) {

        pendingButton=(Button)view;

        String offer_key = findOfferValue(serverOffers, selectedOfferId, "baga_key");

        sendAction("New",offer_key,view);

    }

    /**
     * Matches views by class name, so inflated subclasses such as AppCompatButton are styled,
     * while any class whose name contains "Radio" is skipped.
     */
    public void styleButtons() {
        for (View v : ApiUtil.getAllViews(mainLayout))
        {

            // CheckBox names do not contain "Button", so check boxes keep their own look.
            if (v.getClass().getSimpleName().contains("Button") && !v.getClass().getSimpleName().contains("Radio")) {
                Button btn = (Button) v;
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.parseColor(themeColor));
                shape.setCornerRadius(15);
                shape.setStroke(2, Color.parseColor("#ffffff"));

                btn.setBackgroundDrawable(shape);

            }

        }

    }

    /**
     * Unselects every TextView child of the layout. Like styleUnitViews, it passes a numeric id,
     * so subType is not cleared.
     */
    public void clearSelection(LinearLayout linearLayout) {

        int ccnt = linearLayout.getChildCount();
        for (int j = 0; j < ccnt; j++) {
            View v = linearLayout.getChildAt(j);
            if (v instanceof TextView) {
                // selectType calls this on secondLayout before marking the tapped sub type, so
                // only one sub type button shows as selected.
                unselectView((TextView) v, linearLayout.getId()+"");
            }
        }

    }

    /**
     * Unlike unselectView, this sets a plain white background without the capsule, and it also
     * clears the stored selection so billSms and sendRequest see no unit chosen.
     */
    public void resetUnitView(TextView sv) {
        sv.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black));
        sv.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        String stag = sv.getTag().toString();
        stag = stag.replace("_selected", "");
        sv.setTag(stag);
        selectedOfferId="";
        selectedOfferText="";
    }

    /**
     * Requires bindViews to have run and an action bar to exist. themeColor is set first because
     * applyThemeColors reads it.
     */
    public void applyTheme(String hexTheme){
        // Later buttons styled by styleButtons and enableActionButton also read this value, so
        // they follow the new service color.
        themeColor=hexTheme;
        setStatusBarColor(hexTheme);
        balanceLayout.setBackgroundColor(Color.parseColor(hexTheme));
        serviceNameText
                .setBackgroundColor(Color.parseColor(hexTheme));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(hexTheme)));

        applyThemeColors(paidLayout);
        applyThemeColors(mobileLayout);
        applyThemeColors(mobileButtonsLayout);
        bahRasaedOfferbtn.setBackgroundColor(Color.parseColor(hexTheme));
        smsPay.setBackgroundColor(Color.parseColor(hexTheme));

        // Only direct LinearLayout children are themed, so some layouts themed above may be
        // colored a second time.
        int lcnt=mainLayout.getChildCount();
        for(int j=0;j<lcnt;j++){
            View v=mainLayout.getChildAt(j);
            if(v instanceof LinearLayout)
                applyThemeColors((LinearLayout)v);
        }

    }

    /**
     * Posts android/post with the typed amount and number. Callers pass action "bill" or "query"
     * and numtype "4" for line or "5" for adsl. The reply action is "post".
     */
    public void postAction(String action,String numType) {

        String amount = amountEdit.getText().toString();
        String mobile = numberTel.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        params.put("action",action);
        params.put("mobile",mobile);
        params.put("amount",amount);
        params.put("numtype",numType);

        disableActionButton();
        String[] values = ApiUtil.makePair("android/post", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"post");
        task.resultListener=SadadActivity.this;
        // Runs on the thread-pool executor like fetchBalance, so it is not queued behind serially
        // executed tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);

    }

    /**
     * Builds the line and adsl unit tiles from "id", "unit_name" and "unit_price". Saving is
     * skipped for an empty list or when the first reply argument is not "0".
     */
    public void showUnits(ArrayList<HashMap<String, String>> ulist) {

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database
                    .saveTable(database.adslWlinerAction, ulist);
            database.close();
        }

        unitsGrid.removeAllViews();

        for (HashMap<String, String> map : ulist) {

            String unit_id = map.get("id");

            String unit_name = map.get("unit_name");
            String unit_price = map.get("unit_price")+"YER";
            String full_name = unit_name + "-" + unit_price;
            TextView tv_unit = createUnitView(full_name, unit_id);
            unitsGrid.addView(tv_unit);
        }

    }

    /**
     * adsl payment goes through billBalance. Every other service goes through sendRequest, which
     * needs a selected unit or offer.
     */
    public void bill(View view){

        if(serviceType.contains("adsl")) {
            billBalance(view);
        }else {
            sendRequest(view);
        }

    }

    /**
     * Checks run in order: saba rasid with the radio tagged "1" goes to billSaba, then gomla for
     * any service, then the yem, line or adsl, saba and mtn branches. The why service has no
     * branch here, so nothing happens for it. Each branch validates, then hands showConfirmBill a
     * Callable that builds and sends the request.
     */
    public void billBalance(View view) {

        pendingButton=(Button)view;
        hidekeyboard(view);

        // When no radio is checked, getCheckedRadioButtonId gives -1, findViewById returns null,
        // and an alert asks for a type.
        if(serviceType.contains("saba") && subType.contains("rasid")){
            RadioButton reg_radioButton = (RadioButton) findViewById(seltypeSaba.getCheckedRadioButtonId());
            if(reg_radioButton==null){
                ApiUtil.showAlert(SadadActivity.this,"","من فضلك اختر النوع");
                return;
                }

                 if(reg_radioButton.getTag().toString().equals("1")){
                     billSaba(view);
                     return;
                 }
        }

        // The title and service key are filled only for yem, saba and mtn. Quantity must be
        // non-empty and the number 8 or 9 characters long, otherwise an alert is shown.
        if(subType.contains("gomla")) {

            String mobileNumber = numberTel.getText().toString();
            String quantity = amountEdit.getText().toString();
            String title="";
            String service_key="";

            if (serviceType.contains("yem")) {
                title = "جملة يمن موبايل";
                service_key = "yemgomla";
            } else if (serviceType.contains("saba")) {
                title = "جملة سبأفون";
                service_key = "sabagomla";
            } else if (serviceType.contains("mtn")) {
                title = "جملة MTN";
                service_key = "mtngomla";
            }

            // Only emptiness is checked for the quantity. Its numeric format is left to the
            // server.
            if (quantity.isEmpty()) {
                ApiUtil.showAlert(SadadActivity.this, "خطأ", "من فضلك اكتب الكمية !");
            } else if (mobileNumber.length() != 9 && mobileNumber.length() != 8) {
                ApiUtil.showAlert(SadadActivity.this, title, "رقم التلفون غير صحيح");
            } else {
                String txtMsg = "سيتم تحويل للرقم:" + mobileNumber + ". كمية: " + quantity + "\n" + contactNameText.getText().toString() + "\n" + "هل توافق؟";

                // The request posts the quantity as "anothersum" with the raw serviceType and
                // subType, and the reply action is "addeditop".
                ApiUtil.showConfirmBill(SadadActivity.this, service_key,title, quantity + " كمية ", quantity + "", mobileNumber + " | " + contactNameText.getText().toString(),
                        new Callable() {
                            @Override
                            public Void call() {

                                responseText.setText("جاري التنفيذ...");
                                addEditButton = (Button) view;
                                addEditButton.setEnabled(false);

                                HashMap<String,String> params=new HashMap<>();

                                params.put("anothersum", quantity);
                                params.put("tel", mobileNumber);
                                params.put("metag", serviceType);
                                params.put("secmetag", subType);

                                disableActionButton();
                                String[] values = ApiUtil.makePair("android/addEditOp", "POST");
                                ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"addeditop");
                                task.resultListener=SadadActivity.this;
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);

                                return null;
                            }
                        });
            }



        } else  if (serviceType.contains("yem")) {

            String number = numberTel.getText().toString();
            String balAmount = amountEdit.getText().toString();

            // A failed check writes the message into responseText instead of opening an alert as
            // the other branches do.
            if (number.equals("") || !ApiUtil.isNumeric(number) || number.length() != 9) {
                responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
                return;
            }
            // The exact text "0" is rejected. Whether other zero spellings pass depends on
            // ApiUtil.isNumeric.
            if (!ApiUtil.isNumeric(balAmount) || balAmount.equals("0")) {
                responseText.setText("المبلغ غير صحيح");
                return;
            }

            // The contact text goes into the confirm dialog.
            String cText=ApiUtil.getDefaultText(number,contactName,SadadActivity.this);
            if(cText.isEmpty() && !fallbackInfo.isEmpty())
                cText=fallbackInfo;
            String msg="سيتم تسديد الرقم:" + number + ". بمبلغ: " + balAmount + "\n" + cText+ "\n" + "هل توافق؟";

            ApiUtil.showConfirmBill(SadadActivity.this,"yem","رصيد يمن موبايل",
                    "تسديد رصيد يمن موبايل",balAmount,number+" | "+cText, new Callable() {
                @Override
                public Void call() {
                    responseText.setText("جاري التحميل...");

                    yemRasaedbillbalance = (Button) view;
                    yemRasaedbillbalance.setEnabled(false);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("mobile", number);
                    params.put("amount", balAmount);
                    params.put("isyoug",yougCheckBox.isChecked()?"1":"");

                    disableActionButton();
                    String[] values = ApiUtil.makePair("android/billBalance", "POST");
                    ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"billbalance");
                    task.resultListener=SadadActivity.this;
                    task.execute(values);

                    return null;
                }
            });

        }else if(serviceType.contains("line") || serviceType.contains("adsl")) {

            // Checks run in order: empty amount, non-numeric amount, then empty number. The
            // number's length is not checked here.
            String amount = amountEdit.getText().toString();
            String number = numberTel.getText().toString();

            if (amount.isEmpty()) {
                ApiUtil.showAlert(SadadActivity.this, "خطأ", "من فضلك اكتب المبلغ !");
                return;
            } else if (!ApiUtil.isNumeric(amount)) {
                ApiUtil.showAlert(SadadActivity.this, "خطأ", "المبلغ غير صحيح!");
                return;
            }else if(number.isEmpty()){
                ApiUtil.showAlert(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
                return;
            }


             String title="";
             String service_type="";
             if(serviceType.contains("adsl")){
                 title = "تسديد الانترنت الارضي ADSL";
                 service_type="5";
             }
             else if(serviceType.contains("line")){
                 title = "تسديد الهاتف الثابت";
                 service_type="4";
             }

            String subtitle=title;

            // service_type is assigned in branches, so it is not effectively final. This copy lets
            // the anonymous Callable capture it.
            String finalService_type = service_type;
            ApiUtil.showConfirmBill(SadadActivity.this,serviceType,title, subtitle, amount, number + " | " + contactName, new Callable() {
                @Override
                public Void call() {
                    responseText.setText("جاري التنفيذ...");

                    disableActionButton();
                    postAction("bill", finalService_type);
                    return null;
                }
            });

        } else if (serviceType.contains("saba")) {

            // Reached for saba when gomla did not match and billSaba did not take over, such as
            // rasid with a radio tag other than "1". It sends the quantity through addEditOp like
            // the gomla branch.
            String number = numberTel.getText().toString();
            String quantity = amountEdit.getText().toString();
            String title=serviceNameText.getText().toString();

            // An empty quantity or a number that is neither 8 nor 9 characters long stops with an
            // alert.
            if (quantity.isEmpty()) {
                ApiUtil.showAlert(SadadActivity.this, "خطأ", "من فضلك اكتب عدد الوحدات !");
                return;
            } else if (number.length() != 9 && number.length() != 8) {
                ApiUtil.showAlert(SadadActivity.this, title, "رقم التلفون غير صحيح");
                return;
            }

            String txtMsg = "سيتم تحويل للرقم:" + number + ". وحدات: " + quantity + "\n" + contactNameText.getText().toString() + "\n" + "هل توافق؟";
            ApiUtil.showConfirmBill(SadadActivity.this,"sabagomla", title, quantity + " وحدة ", quantity + "", number + " | " + contactNameText.getText().toString(),
                    new Callable() {
                        @Override
                        public Void call() {
                            responseText.setText("جاري التنفيذ...");
                            addEditButton = (Button) view;
                            addEditButton.setEnabled(false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("anothersum", quantity);
                            params.put("tel",number);
                            params.put("metag",serviceType);
                            params.put("secmetag",subType);

                            disableActionButton();
                            String[] values = ApiUtil.makePair("android/addEditOp", "POST");
                            ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"addeditop");
                            task.resultListener=SadadActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);

                            return null;
                        }
                    });

        }
        else if(serviceType.contains("mtn")) {

            String mobileNumber = numberTel.getText().toString();
            String quantity = amountEdit.getText().toString();
            String title="رصيد MTN";

            if (quantity.isEmpty()) {
                ApiUtil.showAlert(SadadActivity.this, "خطأ", "من فضلك اكتب الكمية !");
            } else if (mobileNumber.length() != 9 && mobileNumber.length() != 8) {
                ApiUtil.showAlert(SadadActivity.this, title, "رقم التلفون غير صحيح");
            } else {
                ApiUtil.showConfirmBill(SadadActivity.this, "mtngomla",
                        title, quantity + " كمية ", quantity + "", mobileNumber + " | " + contactNameText.getText().toString(),
                        new Callable() {
                            @Override
                            public Void call() {
                                responseText.setText("جاري التنفيذ...");
                                addEditButton = (Button) view;
                                addEditButton.setEnabled(false);

                                HashMap<String,String> params=new HashMap<>();
                                params.put("anothersum", quantity);
                                params.put("tel", mobileNumber);
                                params.put("metag", serviceType);
                                params.put("secmetag", subType);

                                disableActionButton();
                                String[] values = ApiUtil.makePair("android/addEditOp", "POST");
                                ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"addeditop");
                                task.resultListener=SadadActivity.this;
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);

                                return null;
                            }
                        });
            }

        }

    }

    /**
     * Posts android/saba with action "bill", the quantity as "amount" and num "0". onResponse
     * handles the "saba" reply together with "post", showing the HTML result and clearing the
     * amount when isinsert is "1".
     */
    public void billSaba(View view){

        String number = numberTel.getText().toString();
        String quantity = amountEdit.getText().toString();

        if (number.isEmpty()) {
            ApiUtil.showAlert(SadadActivity.this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            return;
        }else if (quantity.isEmpty()) {
            ApiUtil.showAlert(SadadActivity.this, "خطأ", "اكتب الكمية من فضلك!");
            return;
        }


        ApiUtil.showConfirmBill(SadadActivity.this, "sabapost",
                                "سبإفون فوترة", "كمية "+quantity, quantity, number + " | " + contactName,
                                new Callable() {
                                    @Override
                                    public Void call() {
                                        responseText.setText("جاري التنفيذ...");
                                        addEditButton = (Button) view;
                                        addEditButton.setEnabled(false);
                                        // mobileQueryButton is bound in bindViews, so it is
                                        // non-null here. Disabling it stops a query from starting
                                        // while the bill request is out.
                                        mobileQueryButton.setEnabled(false);

                                        responseText.setText("جاري التنفيذ...");
                                        HashMap<String,String> params=new HashMap<>();
                                        params.put("action","bill");
                                        params.put("mobile", number);
                                        // A saba bill sends the confirmed amount, and num as "0".
                                        params.put("amount", quantity);
                                        params.put("num","0");

                                        String[] values = ApiUtil.makePair("android/saba", "POST");
                                        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"saba");
                                        task.resultListener=SadadActivity.this;
                                        task.execute(values);

                                        return null;
                                    }
                                });


    }

    /**
     * Validates the form, works out a one-letter type code and the texts for the confirm dialog,
     * and on confirmation opens the SMS app with the built text through SmsSender. It returns
     * false on every path, including after the dialog has been shown.
     */
    public boolean billSms(View view) {

        String number = numberTel.getText().toString();

        if (number.equals("")) {
            ApiUtil.showAlert(SadadActivity.this, "", "من فضلك اكتب رقم الهاتف");
            return false;
        }

        String balAmount = amountEdit.getText().toString();

        // Only rasid requires an amount. For fore and offer an empty amount later becomes "0", and
        // the displayed amount falls back to the selected unit's price.
        if (subType.contains("rasid") && (balAmount.equals("") || balAmount.equals("0") ||
                !ApiUtil.isNumeric(balAmount))) {
            if(serviceType.contains("saba"))
            ApiUtil.showAlert(SadadActivity.this, "", "من فضلك اكتب عدد الوحدات ");
            else ApiUtil.showAlert(SadadActivity.this, "", "من فضلك اكتب المبلغ ");
            return false;
        }

        String stag=selectedOfferId.split("_")[0];

        if (number.length() != 9 && number.length() != 8) {
            ApiUtil.showAlert(SadadActivity.this, "", "قم التلفون غير صحيح ");
            return false;
        }

        // A unit ("fore") message names the selected unit, so one must be chosen first.
        if (subType.contains("fore") && selectedOfferText.equals("")) {
            ApiUtil.showAlert(SadadActivity.this, "", "من فضلك اختر الفئة");
            return false;
        }

        //-- smspatttern:"##@"+unique_key+"@"+req_time+"@"+mobile+"@"+amount+"@"+service_id+"@"+typerasaed+"@"+isyoug
        long unix_time = System.currentTimeMillis();
        // Seconds since the epoch as text. For example 1234567890123 ms becomes "1234567890".
        String req_time = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(unix_time));
        HashMap<String, String> clientInfo = ApiUtil.getClientInfo(SadadActivity.this);
        String token = clientInfo.get("token");
        // The hash input is the time, token and number run together, so changing any one of them
        // changes the md5 sent in the message.
        String valtion = (req_time + token + number);
        valtion = ApiUtil.md5(valtion);

        // Safe because the length check above guarantees at least 8 characters.
        String first_digit=number.substring(0,2);

        if(balAmount.equals("")){
            balAmount="0";
        }

        String isyoug="N";
        if(solfaCheckBox.isChecked()){
            isyoug="Y";
        }

        String ofid=selectedOfferId.split("_")[0];
        String typerasaed="";

        String first_dig=number.substring(0,1);

        // The first matching rule wins. "771234567" with fore gives Y, "731234567" with offer
        // gives T, a number starting with 0 and rasid for adsl gives A, and gomla reaches G. A
        // combination no rule covers, such as a line number not starting with 0, leaves the code
        // empty.
        if(first_digit.equals("77")&&subType.contains("fore"))
        {
            typerasaed="Y";
        }
        else if(first_digit.equals("71")&&subType.contains("fore"))
        {
            typerasaed="S";
        }
        else if(first_digit.equals("70")&&subType.contains("fore"))
        {
            typerasaed="W";
        }
        else if(first_digit.equals("73")&&subType.contains("fore"))
        {
            typerasaed="M";
        }
        else if(first_digit.equals("73")&&subType.contains("offer"))
        {
            typerasaed="T";
        }
        else if(first_digit.equals("71")&&subType.contains("offer"))
        {
            typerasaed="C";
        }
        else if(first_digit.equals("77")&&subType.contains("offer")){
            // Only for 77 offers is the offer id replaced by the part of selectedOfferId before
            // "_". The other types already use that split, so ofid has the same value
            // either way.
            typerasaed="O";
            ofid=stag;
        }
        else  if(first_digit.equals("77")&&subType.contains("rasid")){
            typerasaed="Y";
        }
        else if(subType.contains("rasid") && first_dig.equals("0") &&
                serviceType.contains("adsl")){
            // first_dig is one character, so any number starting with "0" qualifies, as long as
            // the service is adsl.
            typerasaed="A";
        }else if(subType.contains("rasid") && first_dig.equals("0") &&
                serviceType.contains("line")){
            typerasaed="L";
        }
        else if(subType.contains("rasid") && serviceType.contains("saba")){
            typerasaed="H";
        }
        else if(subType.contains("gomla")){
            typerasaed="G";
        }

        RadioButton reg_radioButton;
        // For saba rasid, a radio tagged "1" changes the code from H to R, and a missing radio
        // stops with an alert.
        if(subType.contains("rasid") && serviceType.contains("saba")){
            reg_radioButton = (RadioButton) findViewById(seltypeSaba.getCheckedRadioButtonId());

            if(reg_radioButton==null){
                ApiUtil.showAlert(SadadActivity.this,"","اختر النوع من فضلك");
                return false;
            }else {
                if(reg_radioButton.getTag().toString().equals("1")){
                    typerasaed="R";
                }
            }
        }

        // amount shown to the user; falls back to the price part of the selected unit
        String amountText=balAmount;
        if(balAmount.equals("0")){
            // Fore units are split on the newline and other selections on "/". For example "7_10
            // units\n500YER" gives "500YER", and a saba offer "name/300" gives "300". An empty
            // selection gives back the empty text itself.
            String[] ofspLst=selectedOfferText.split(subType.contains("fore")?"\n":"/");
            amountText=ofspLst[ofspLst.length-1];
        }

        String noted="سيتم تسديد مبلغ: "+amountText+"  ريال من رصيدك! للرقم "+number+" هل توافق؟ ";

        // H uses a units-transfer message instead of the payment message.
        if(typerasaed.equals("H")){
            noted="سيتم تحويل وحدات: "+amountText+"   للرقم "+number+" هل توافق؟ ";
        }

        // For yem offers the amount comes from the offer's "baga_price", with a note appended when
        // the flag is Y. This value feeds prc below, not the message built above.
        if(first_digit.equals("77") && subType.contains("offer")){

            amountText=findOfferValue(serverOffers,selectedOfferId,"baga_price");
            if(isyoug.equals("Y"))
                amountText=amountText+" + 120 مبلغ سلفة . ";
        }

        String bahName="";
        String separator="\n";

        // For fore the name is the tag part after the first "_", for example "10 units\n500YER".
        // Rasid uses a fixed label, and offer uses the yem "baga_arname" or the stored offer text.
        if(subType.contains("fore")) {
            bahName=selectedOfferText;
            if (subType.contains("fore")) {
                separator="\n";
                bahName = selectedOfferText.split("_")[1];
            } else if(serviceType.contains("saba")) {
                separator="/";
            }
        }
        else if(subType.contains("rasid")){
            bahName="رصيد";
        }
        else if(subType.contains("offer")) {
            if(serviceType.contains("yem"))
            bahName = findOfferValue(serverOffers, selectedOfferId, "baga_arname");
            else
            bahName = selectedOfferText;
        }

        if(subType.contains("offer") && serviceType.contains("mtn")){
            separator="-";
        }

        // The price is the last part after splitting on the separator. An mtn offer "Name-1000 YER
        // " with "-" gives "1000 YER ". Rasid and yem offers replace it with amountText just
        // below.
        String[] offer_price = selectedOfferText.split(separator);
        String prc=offer_price[offer_price.length-1];
        String srvc=serviceNameText.getText().toString();

        // The typed amount is shown as the price, since rasid has no selected unit to take it
        // from.
        if(subType.contains("rasid")){
            prc=amountText;
        }

        if(subType.contains("offer") && serviceType.contains("yem")){
            prc=amountText;
        }

        String service_key="";

        // Gomla replaces the dialog's service label, its key and its price, and the price is taken
        // straight from the typed quantity.
        if(subType.contains("gomla")) {
            if (serviceType.contains("yem")) {
                service_key = "yemgomla";
                srvc = "جملة يمن موبايل";
            } else if (serviceType.contains("saba")) {
                service_key = "sabagomla";
                srvc = "جملة سبأفون";
            } else if (serviceType.contains("mtn")) {
                service_key = "mtngomla";
                srvc = "جملة MTN";
            }
            prc=amountEdit.getText().toString();
        }

        // At most one of H, R and G can hold, so at most one of these three lines changes bahName.
        // Each puts amountText first, followed by its own word.
        bahName=typerasaed.equals("H")?(amountText+"وحدة"):bahName;
        bahName=typerasaed.equals("R")?(amountText+" مبلغ الفاتورة "):bahName;
        bahName=typerasaed.equals("G")?(amountText+" كمية "):bahName;

        String bagaName=bahName;

        String cText=ApiUtil.getDefaultText(number,contactName,SadadActivity.this);
        if(cText.isEmpty() && !fallbackInfo.isEmpty())
            cText=fallbackInfo;

        // getServiceKey's result is used unless the gomla branch set a more specific key.
        String service_keys=getServiceKey(serviceType);

        if(!service_key.equals("")){
            service_keys=service_key;
        }

        // Effectively final copies so the anonymous Callable can capture values that were
        // reassigned above.
        String finalTyperasaed = typerasaed;
        String finalNumber = number;
        String finalBalAmount = balAmount;
        String finalOfer_id = ofid;
        String finalIsyoug = isyoug;
        String finalValtion = valtion;
        String finalReq_time = req_time;
        ApiUtil.showConfirmBill(SadadActivity.this, service_keys,srvc, bagaName,
                prc, number + " | " + cText, new Callable() {
                    @Override
                    public Void call() {

                        // The fields are joined with "@" after a leading "##". With hash h, time
                        // 1234567890, number 771234567, amount 0, offer 7, code Y and flag N, the
                        // text is "##@h@1234567890@771234567@0@7@Y@N".
                        String msz="##"+"@"+finalValtion+"@"+finalReq_time+"@"+finalNumber+"@"+
                                finalBalAmount+"@"+finalOfer_id+"@"+ finalTyperasaed+"@"
                                +finalIsyoug;

                        // The SMS is only opened in the SMS app with this text, not sent from
                        // here.
                        SmsSender sender=new SmsSender();
                        Toast.makeText(SadadActivity.this,"جاري التنفيذ",Toast.LENGTH_SHORT).show();
                        sender.openSmsApp(SadadActivity.this,msz);
                        return null;
                    }
                });

        // The caller cannot tell a shown dialog from a failed check by this value.
        return false;

    }

    /**
     * Handles the service filter buttons. Tapping a selected one deselects it and turns automatic
     * prefix detection back on. Tapping another one selects it, locks manual mode, and clears the
     * number if its prefix belongs to a different service.
     */
    public void btnfclick(View view) {
        TextView bclick = (TextView) view;
        if (view.getTag().toString().contains("selected")) {
            deselectService(bclick);
            manualFilter = false;
        } else {
            selectService(bclick);
            // Set before the number is cleared below. The watcher then sees manual mode and skips
            // clearServiceSelection, so the service just selected survives the empty text.
            manualFilter = true;
            String number = numberTel.getText().toString();
            if(number.length()>=2) {
                String first_digit = number.substring(0, 2);
                String first_n = number.substring(0, 1);

                // For example, with "771234567" typed and mtn tapped, the "77" prefix does not
                // match mtn, so the field is emptied.
                if (first_digit.equals("77") && !serviceType.contains("yem")) {
                     numberTel.setText("");
                }
                else if (first_digit.equals("73") && !serviceType.contains("mtn")) {
                    numberTel.setText("");
                }
                else if (first_digit.equals("71") && !serviceType.contains("saba")) {
                    numberTel.setText("");
                }
                else if (first_digit.equals("70") && !serviceType.contains("why")) {
                    numberTel.setText("");
                }
                else if (first_n.equals("0") && !serviceType.contains("adsl") && !serviceType.contains("line")) {
                    numberTel.setText("");
                }

            }
        }
        // The service change may have changed the theme color, so every button is restyled with
        // it.
        styleButtons();
    }

    /**
     * Handles the sub type buttons. It hides all controls, selects or unselects the tapped type,
     * then shows the controls and starts the loads that type needs for the current service. smsPay
     * is shown for any newly selected type.
     */
    public void btnfclick1(View view) {

        hideAllControls();

        String tag = view.getTag().toString();
        // This may still carry "_selected". selectType then replaces it with the clean first part,
        // and unselectView empties it.
        subType = tag;

        TextView clickedText = (TextView) view;
        typeRadioGroup.clearCheck();

        // Tapping the active sub type only unselects it. The controls stay hidden from
        // hideAllControls above.
        if (tag.contains("selected")) {

            unselectView(clickedText, "lintype");

        } else {

            amountEdit.setText("");
            selectType(clickedText);

            if (tag.contains("fore")) {

                // Starts the unit list load for the current service. The grid is filled when the
                // reply reaches onResponse.
                setupQueryView();
                bahRasaedOfferbtn.setVisibility(View.VISIBLE);

                if(serviceType.contains("yem")) {
                    if (ApiUtil.getGeneralPref(SadadActivity.this, "isyoug").equals("1"))
                        yougCheckBox.setVisibility(View.VISIBLE);
                    else
                        yougCheckBox.setVisibility(View.GONE);
                }else
                    yougCheckBox.setVisibility(View.GONE);

            } else if (tag.contains("rasid")) {

                amountEdit.setHint("المبلغ");

                // The adsl units are loaded and the query button is shown, because adsl rasid can
                // pick a tile that fills the amount.
                if (serviceType.contains("adsl")) {
                    setupQueryView();
                    bahRasaedOfferbtn.setVisibility(View.VISIBLE);
                    mobileQueryButton.setVisibility(View.VISIBLE);
                }
                if(serviceType.contains("yem")) {
                    if (ApiUtil.getGeneralPref(SadadActivity.this, "isyoug").equals("1"))
                        yougCheckBox.setVisibility(View.VISIBLE);
                    else
                        yougCheckBox.setVisibility(View.GONE);
                }else
                    yougCheckBox.setVisibility(View.GONE);

                if(serviceType.contains("saba")){
                    amountEdit.setHint("عدد الوحدات");
                }
                // showUnitsView hides unitsScroll, so the adsl line right after shows it again.
                // Otherwise the tiles loaded above would stay hidden.
                showUnitsView();
                if (serviceType.contains("adsl"))
                    unitsScroll.setVisibility(View.VISIBLE);
                if (serviceType.contains("saba")) {
                    mobileQueryButton.setVisibility(View.VISIBLE);
                    seltypeSaba.setVisibility(View.VISIBLE);
                }

            } else if (tag.contains("offer")) {

                amountEdit.setHint("المبلغ");
                // setupOffersView calls hideAllControls itself, so visibility changes made after
                // it are the ones that stay.
                setupOffersView();

                if(!serviceType.contains("yem"))
                    bahRasaedOfferbtn.setVisibility(View.VISIBLE);

                if(serviceType.contains("yem"))
                {
                    mobileQueryButton.setVisibility(View.VISIBLE);
                    // performClick runs the click handler the layout gave mobileQueryButton. The
                    // yem offer list and subscriptions therefore load at once, which needs a valid
                    // 9-digit number.
                    mobileQueryButton.performClick();

                    if (ApiUtil.getGeneralPref(SadadActivity.this, "isyoug").equals("1"))
                        yougCheckBox.setVisibility(View.VISIBLE);
                    else
                        yougCheckBox.setVisibility(View.GONE);

                }else
                    yougCheckBox.setVisibility(View.GONE);

                if(serviceType.contains("mtn")){
                    linMtnOffer.setVisibility(View.VISIBLE);
                }

            } else if (tag.contains("gomla")) {
                showUnitsView();
                amountEdit.setHint("الكمية");
                yougCheckBox.setVisibility(View.GONE);
                mobileQueryButton.setVisibility(View.GONE);
            }

            // Shown after the branches, so the SMS payment button is available for any sub type.
            smsPay.setVisibility(View.VISIBLE);

        }

        // The keyboard is closed on every tap, whether the type was selected or unselected.
        hidekeyboard(view);

    }

    /**
     * Binds every view field, reads the "servtype" extra, and attaches the phone and amount
     * watchers. It must run before any other method, since they all read these fields. onCreate
     * calls it only for a logged-in user.
     */
    public void bindViews() {

        seltypeSaba=(RadioGroup)findViewById(R.id.seltypesaba);
        linMtnOffer=(LinearLayout)findViewById(R.id.linmtnoffer);
        yougCheckBox=(CheckBox)findViewById(R.id.chkbxyoug);
        typeRadioGroup=(RadioGroup)findViewById(R.id.seltype);
        percentInfoText=(TextView)findViewById(R.id.infoprcnt);
        mobileQueryButton = (Button) findViewById(R.id.mbtnquery);
        smsPay=(Button)findViewById(R.id.btnbillsms);
        offersLayout=(LinearLayout)findViewById(R.id.linoffers);
        offers_spinner=(Spinner)findViewById(R.id.listOffers);
        mobileButtonsLayout=(LinearLayout)findViewById(R.id.linbtnsmobile);
        mobileLayout=(LinearLayout)findViewById(R.id.linmobile);
        mainLayout=(RelativeLayout)findViewById(R.id.relmain);
        balanceLayout=(LinearLayout)findViewById(R.id.linbalance);
        balanceText=(TextView)findViewById(R.id.txtbalance);
        mobileStatusText=(TextView)findViewById(R.id.txtStatusMobile);
        queryBagatList=(LinearLayout)findViewById(R.id.listQueryBagat);
        bahRasaedOfferbtn=(Button)findViewById(R.id.btnbillf);
        yemLayout=(LinearLayout)findViewById(R.id.linyem);
        responseText=(TextView) findViewById(R.id.txtResponsebaga);
        priceNoteText=(TextView)findViewById(R.id.txtnoteprice);
        solfaCheckBox = (CheckBox) findViewById(R.id.checksolfa);
        amountEdit = (EditText) findViewById(R.id.amount);
        serviceNameText = (TextView) findViewById(R.id.txtsrvcname);
        paidLayout = (LinearLayout) findViewById(R.id.linpaid);

        // servType stays empty when the extra is missing, so every show*Units method uses its
        // default price column.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            if(extras.containsKey("servtype")){
                servType=(String)extras.get("servtype");
            }
        }

        unitsGrid = (GridLayout) findViewById(R.id.linunits);
        unitsScroll = (HorizontalScrollView) findViewById(R.id.scrollunits);
        database = new DbHelper(SadadActivity.this);

        secondLayout = (LinearLayout) findViewById(R.id.linsecond);
        numberTel = (EditText) findViewById(R.id.numbertel);
        contactNameText = (TextView) findViewById(R.id.lblcontactname);
        filterButtonsLayout = (LinearLayout) findViewById(R.id.linfbtns);
        filterScroll = (HorizontalScrollView) findViewById(R.id.scrollfbtns);


        // On each change of the number, the watcher picks the service from the prefix unless the
        // user chose one manually, toggles the filter row, and looks up the contact name once 9
        // digits are present.
        numberTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) findViewById(R.id.numbertel);
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(9);
                et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                // Closes the soft keyboard as soon as the number reaches its full
                                // 9 characters.
                                if (s.length() == 9) {

                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                                }

                            }
                        });
                        String numval = numberTel.getText().toString();

                        // Two characters are enough to pick a service. "77" gives yem, "73" mtn,
                        // "71" saba, "70" why, and a leading "0" gives line or adsl. The filter
                        // row is then hidden, since the choice was made automatically.
                        if (numval.length() >= 2) {

                            if (!manualFilter) {




                                String first_digit = numval.substring(0, 2);
                                String first_n = numval.substring(0, 1);

                                if (first_digit.equals("77")) {

                                    setServiceLabel("yem");
                                    selectServiceByTag("yem");
                                } else if (first_digit.equals("73")) {

                                    setServiceLabel("mtn");
                                    selectServiceByTag("mtn");
                                } else if (first_digit.equals("71")) {
                                    setServiceLabel("saba");
                                    selectServiceByTag("saba");
                                } else if (first_digit.equals("70")) {
                                    setServiceLabel("why");
                                    selectServiceByTag("why");
                                } else if (first_n.equals("0")) {
                                    // These calls run in sequence and the last one wins. The adsl
                                    // service ends up selected, and because ntag is "adsl",
                                    // selectServiceByTag sets the label text.
                                    setServiceLabel("adsl");
                                    selectServiceByTag("line");
                                    setServiceLabel("line");
                                    selectServiceByTag("adsl");
                                }

                                // An unmatched prefix such as "12" selects nothing but still hides
                                // the filter row.
                                filterButtonsLayout.setVisibility(View.GONE);


                            } else {

                                filterButtonsLayout.setVisibility(View.VISIBLE);

                            }

                            styleButtons();

                        } else {

                            // Below two characters, an automatic selection is cleared, while a
                            // manual one is kept and the filter row shown.
                            if (!manualFilter) {
                                clearServiceSelection();

                            }
                            filterButtonsLayout.setVisibility(View.VISIBLE);
                        }

                        // The contact text is filled only for a complete 9-digit number.
                        if (numval.length() == 9) {
                            setContactName(numval);
                        }

                    }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // For yem sub types other than gomla, each change shows the amount multiplied by 0.8511 to
        // two decimals in percentInfoText. For example 1000 shows 851.10, and an empty field
        // clears the text.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Other services and gomla leave percentInfoText as it was.
                if(serviceType.contains("yem") && !subType.contains("gomla")) {
                    String aprice = amountEdit.getText().toString();

                    if(aprice.equals(""))
                    percentInfoText.setText("");
                    else {

                        // The amount is parsed on every keystroke.
                        Double cprice = Double.parseDouble(aprice);
                        Double vat = Double.valueOf(0.8511);
                        Double pricer = cprice * vat;
                        percentInfoText.setText("المبلغ بعد خصم الضريبة الحكومية: " + String.format("%.2f", pricer) + " ريال");
                    }


                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Gives every filter button the white capsule with a yellow border that deselectService
        // restores later.
        for (View v : ApiUtil.getAllViews(filterButtonsLayout))
        {

            if (v instanceof TextView) {

                TextView btn = (TextView) v;

               GradientDrawable shape=new GradientDrawable();
               shape.setColor(Color.parseColor("#ffffff"));
               shape.setCornerRadius(15);
               shape.setStroke(2,Color.parseColor("#ffc107"));
               btn.setBackgroundDrawable(shape);

            }
        }

    }

    /**
     * Marks one sub type button as selected with the theme color and stores the part of its tag
     * before "_" in subType.
     */
    public void selectType(TextView v) {

        // Unselects the other sub type buttons first, so only one carries "_selected".
        clearSelection(secondLayout);

         v.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

         // mtn's theme is the yellow set in setServiceLabel, so its selected text is made black.
         if(serviceType.contains("mtn"))
        v.setTextColor(Color.parseColor("#000000"));

        v.setBackgroundColor(Color.parseColor(themeColor));

        GradientDrawable shape=new GradientDrawable();
        shape.setColor(Color.parseColor(themeColor));
        shape.setCornerRadius(15);
        shape.setStroke(2,Color.parseColor("#ffc107"));
        v.setBackgroundDrawable(shape);

        String tag = v.getTag().toString();
        v.setTag(tag+"_selected");

        String[] exTags=tag.split("_");
        // For example the tag "offer_2" sets subType to "offer", which the contains checks
        // elsewhere test against.
        subType = exTags[0];

    }

    /**
     * Only Lollipop and later can color the status bar. On older versions the call does nothing.
     */
    public void setStatusBarColor(String colour) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.parseColor(colour));
        }

    }

    /**
     * Same flow as showMobileUnits. With servType "70" the why_price1 column is shown instead of
     * why_price.
     */
    public void showWhyUnits(ArrayList<HashMap<String, String>> ulist) {

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database.saveTable(database.whyAction, ulist);
            database.close();
        }

        unitsGrid.removeAllViews();
        for (HashMap<String, String> map : ulist) {

            String why_id=map.get("why_id");
            String why_unit = map.get("why_unit");
            String why_price = map.get("why_price")+"YER";
            String why_price1 = map.get("why_price1")+"YER";
            // For example "x" with why_price 300 and why_price1 280 gives "x-280YER" when servType
            // is "70".
            String optxt = why_unit + "-" + (servType.equals("70") ? why_price1 : why_price);
            TextView btn = createUnitView(optxt, why_id);
            unitsGrid.addView(btn);
        }

    }

    /**
     * Posts android/checkSolfa for the typed 9-digit number. The "checksolfa" reply may tick
     * solfaCheckBox and add 120 to the amount.
     */
    public void checkSolfa(View view) {

        pendingButton=(Button)view;

        String number = numberTel.getText().toString();

        if (number.equals("") || !ApiUtil.isNumeric(number) || number.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        responseText.setText("جاري التحميل...");
        checkSolfaButton = (Button) view;
        checkSolfaButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", number);

        disableActionButton();
        String[] values = ApiUtil.makePair("android/checkSolfa", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"checksolfa");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Recomputes the price from the offer's base price on every toggle, so repeated clicks never
     * stack. A base of 1000 gives 1120 when checked and 1000 when unchecked.
     */
    public void clickSolfa(View view) {

        // With no offer chosen, findOfferValue returns "0", so the amount becomes 0.0 or 120.0.
        selectedPrice=Double.parseDouble(findOfferValue(serverOffers,selectedOfferId,"baga_price"));

        if(solfaCheckBox.isChecked()) {
            selectedPrice += 120;
           }

        priceNoteText.setText("سيتم تسديد الرقم بملغ:"+selectedPrice+". يمكنك تعديل المبلغ!");
        amountEdit.setText(String.valueOf(selectedPrice));

    }

    /**
     * Hides the service-specific panels and buttons and clears the percent text. It leaves
     * unitsGrid, unitsScroll and mobileQueryButton alone, so callers set those themselves.
     */
    public void hideAllControls() {

       seltypeSaba.setVisibility(View.GONE);
       linMtnOffer.setVisibility(View.GONE);
       yemLayout.setVisibility(View.GONE);
       bahRasaedOfferbtn.setVisibility(View.GONE);

       yemLayout.setVisibility(View.GONE);
       paidLayout.setVisibility(View.GONE);
       percentInfoText.setVisibility(View.GONE);
       percentInfoText.setText("");
       offers_spinner.setVisibility(View.GONE);
       offersLayout.setVisibility(View.GONE);
       smsPay.setVisibility(View.GONE);
       typeRadioGroup.setVisibility(View.GONE);
       yougCheckBox.setVisibility(View.GONE);

    }

    /**
     * Clears every service button first, so the tag read below never has a "_selected" suffix. It
     * then applies the label and theme, styles v, stores serviceType and shows the sub type
     * buttons allowed for it.
     */
    public void selectService(TextView v) {

        // clearServiceSelection also resets serviceType and the chosen unit or offer, so nothing
        // from the previous service carries over.
        clearServiceSelection();

        hideAllControls();
         amountEdit.setText("");

        String tag = v.getTag().toString();

        // The theme is applied before v is styled, so v's background uses the new service color.
        setServiceLabel(tag);

        v.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

        if(serviceType.contains("mtn"))
        v.setTextColor(Color.parseColor("#000000"));

        v.setBackgroundColor(Color.parseColor(themeColor));

        GradientDrawable shape=new GradientDrawable();
        shape.setColor(Color.parseColor(themeColor));
        shape.setCornerRadius(15);
        shape.setStroke(2,Color.parseColor("#ffc107"));
        v.setBackgroundDrawable(shape);

        // serviceType gets the clean tag, and only the view's tag receives the suffix.
        serviceType = v.getTag().toString();
        v.setTag(tag+"_selected");
        secondLayout.setVisibility(View.VISIBLE);
        // Shows only the sub type buttons allowed for this service.
        setupServiceButtons();

    }

    /**
     * Selects every filter button whose tag part before "_" equals ntag exactly and scrolls it
     * into view. It then overrides the label text for line or adsl.
     */
    public void selectServiceByTag(String ntag) {

        hideAllControls();

        int cnt = filterButtonsLayout.getChildCount();
        for (int i = 0; i < cnt; i++) {

            View v = filterButtonsLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView btn = (TextView) v;
                String[] buttonTag = btn.getTag().toString().split("_");
                String bid = buttonTag[0];

                // An exact match is used here, unlike the contains checks elsewhere, so "adsl"
                // never selects a button tagged "line".
                if (bid.equals(ntag)) {
                    scrollToCenter(filterScroll, v);
                    selectService(btn);
                }

            }
        }

        // These labels replace the one setServiceLabel set during selectService.
        if(ntag.equals("line")){
            serviceNameText.setText("الهاتف الثابت");
        }else if(ntag.equals("adsl")){
            serviceNameText.setText("والانترنت الارضي");
        }

    }

    /**
     * Same flow as showMobileUnits for saba. Each tile reads "saba_unit-saba_priceYER".
     */
    public void showSabaUnits(ArrayList<HashMap<String, String>> ulist) {

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database.saveTable(database.sabaAction, ulist);
            database.close();
        }

        unitsGrid.removeAllViews();
        for (HashMap<String, String> map : ulist) {

            String saba_id= map.get("saba_id");
            String saba_unit = map.get("saba_unit");
            String saba_price = map.get("saba_price")+"YER";
            String raw_saba_price = map.get("saba_price");
            String optxt = saba_unit + "-" + (servType.equals("71") ? (raw_saba_price + "YER") : saba_price);
            TextView btn = createUnitView(optxt, saba_id);
            unitsGrid.addView(btn);

        }

    }

    /**
     * Clears the grid, then starts the offer load for yem, mtn or saba and shows the matching
     * container. why, line and adsl get no offer list.
     */
    public void setupOffersView() {

         hideAllControls();
        unitsGrid.removeAllViews();

        if (serviceType.contains("yem")) {
            loadMobileOffers();
            yemLayout.setVisibility(View.VISIBLE);
            paidLayout.setVisibility(View.VISIBLE);
            offers_spinner.setVisibility(View.VISIBLE);
            percentInfoText.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("mtn")) {
            loadMtnOffers();
            offersLayout.setVisibility(View.VISIBLE);

        } else if (serviceType.contains("saba")) {
            loadSabaOffers();
        }

        // Shown for every service, even those whose offers go to a spinner or dialog.
        unitsScroll.setVisibility(View.VISIBLE);

    }

    /**
     * Restores the button's unselected capsule, empties serviceType, and hides and clears the sub
     * type row and the unit grid.
     */
    public void deselectService(TextView btn) {
        btn.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black));
        btn.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

        GradientDrawable shape=new GradientDrawable();
        shape.setColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        shape.setCornerRadius(15);
        shape.setStroke(2,Color.parseColor("#ffc107"));
        btn.setBackgroundDrawable(shape);

        String stag = btn.getTag().toString();
        stag = stag.replace("_selected", "");
        btn.setTag(stag);
        // Each deselected button resets serviceType, so clearServiceSelection leaves it empty
        // after the loop.
        serviceType = "";


        secondLayout.setVisibility(View.GONE);
        clearSelection(secondLayout);
        unitsScroll.setVisibility(View.GONE);
        unitsGrid.removeAllViews();
    }

    /**
     * Shows the text ApiUtil.getDefaultText gives for this number and the picked contact name.
     */
    public void setContactName(String ttel) {

         contactNameText.setText(ApiUtil.getDefaultText(ttel,contactName,SadadActivity.this));

    }

    /**
     * Same flow as showMobileUnits for mtn. With servType "73", mtn_price1 is shown instead of
     * mtn_price.
     */
    public void showMtnUnits(ArrayList<HashMap<String, String>> ulist) {

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database.saveTable(database.mtnAction, ulist);
            database.close();
        }

        unitsGrid.removeAllViews();
        for (HashMap<String, String> map : ulist) {

            String mtn_id= map.get("mtn_id");
            String mtn_unit = map.get("mtn_unit");
            String mtn_price = map.get("mtn_price")+"YER";
            String mtn_price1 = map.get("mtn_price1")+"YER";
            String optxt = mtn_unit + "-" + (servType.equals("73") ? mtn_price1 : mtn_price);
            TextView btn = createUnitView(optxt, mtn_id);
            unitsGrid.addView(btn);
        }

    }

    /**
     * Inserts separators into a plain digit string: "-" after the 4th and 6th characters, a space
     * after the 8th, and ":" after the 10th and 12th. For example "12345678901234" becomes
     * "1234-56-78 90:12:34". An empty string returns empty.
     */
    public String formatDate(String unformatted) {
        String uformatted = "";

        if (!unformatted.equals("")) {
            char[] chars = unformatted.toCharArray();
            for (int spp = 0; spp < chars.length; spp++) {
                String cval = String.valueOf(chars[spp]);
                // Indexes count from 0, so the separator follows the character at that index.
                if (spp == 3 || spp == 5) {
                    cval = cval + "-";
                }
                if (spp == 7) {
                    cval = cval + " ";
                }
                if (spp == 9 || spp == 11) {
                    cval = cval + ":";
                }
                uformatted = uformatted + cval;
            }
        }

        return uformatted;
    }

    /**
     * Starts the unit load matching the service. line has no unit list here. It shows the unit
     * scroll and hides the paid-offer panel and percent text.
     */
    public void setupQueryView() {

        if (serviceType.contains("yem")) {
            loadMobileUnits();
        } else if (serviceType.contains("mtn")) {
            loadMtnUnits();
        } else if (serviceType.contains("why")){
            loadWhyUnits();
        } else if (serviceType.contains("saba")) {
            loadSabaUnits();
        } else if (serviceType.contains("adsl")) {
            loadAdslLiner();
        }

        unitsScroll.setVisibility(View.VISIBLE);
        paidLayout.setVisibility(View.GONE);
        percentInfoText.setVisibility(View.GONE);

    }

    /**
     * Stores the yem offer list, saves it when the first reply argument is "0", and fills the
     * spinner with a placeholder first row. Picking a real row sets the selected offer, the price
     * with the optional 120, the amount and the price note.
     */
    public void showMobileOffers(ArrayList<HashMap<String, String>> ulist) {

        // serverOffers and ulist are the same list object, so the placeholder added below shifts
        // serverOffers too, and spinner position i matches serverOffers.get(i).
        serverOffers=ulist;

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            database.saveTable(database.mobileOffersAction, ulist);
            database.close();
        }
        unitsGrid.removeAllViews();
        // The list is saved before this insert, so the stored table never holds the empty
        // placeholder map.
        ulist.add(0, new HashMap<String, String>());
        OfferAdapter dataAdapter = new OfferAdapter(SadadActivity.this, R.layout.item_spin_offer
                , ulist, "mobileoffer");
        offers_spinner.setAdapter(dataAdapter);
        
        // Replaces any earlier listener, so only the latest list drives selection.
        offers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is the empty placeholder and is ignored, so the initial selection
                // changes nothing.
                if(i>0) {

                    selectedOfferId = serverOffers.get(i).get("id");
                    selectedPrice=Double.parseDouble(serverOffers.get(i).get("baga_price"));

                    if(solfaCheckBox.isChecked()) {
                        selectedPrice += 120;
                        }

                    amountEdit.setText(String.valueOf(selectedPrice));
                    priceNoteText.setText("سيتم تسديد الرقم بملغ:"+selectedPrice+". يمكنك تعديل المبلغ!");
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * v's tag "0" or "1" picks one payment type. saba rebuilds the spinner adapter with that
     * filter, and mtn rebuilds the dialog through showOffers with offerList. saba rasid does
     * nothing.
     */
    public void filterPaidType(View v){

        String tag=v.getTag().toString();

        // saba rasid uses the seltypeSaba radios rather than this filter, so the tap is ignored
        // there.
        if(serviceType.contains("saba") && subType.contains("rasid"))
        {

        }else
        {
            if(tag.equals("0")){

                if(serviceType.contains("saba")){
                    OfferAdapter dataAdapter = new OfferAdapter(SadadActivity.this, R.layout.item_spin_offer
                            ,serverOffers ,"sabaoffer","0");
                    offers_spinner.setAdapter(dataAdapter);

                }else if(serviceType.contains("mtn")){
                    // offerList is the list stored by the last showOffers call. The new dialog
                    // keeps only the chosen type's rows visible.
                    showOffers(offerList,"0");
                }

            }else if(tag.equals("1")){

                if(serviceType.contains("saba")){
                    OfferAdapter dataAdapter = new OfferAdapter(SadadActivity.this, R.layout.item_spin_offer
                            , serverOffers, "sabaoffer","1");
                    offers_spinner.setAdapter(dataAdapter);
                 }else if(serviceType.contains("mtn")){
                    showOffers(offerList,"1");
                }

            }

        }

    }

    /**
     * Checked in the order yem, mtn, saba, why, line, adsl, and "" when nothing matches. billSms
     * and sendRequest pass the result to showConfirmBill.
     */
    public String getServiceKey(String serviceType){
        if(serviceType.contains("yem"))
            return "yem";
        else if(serviceType.contains("mtn"))
            return "mtn";
        else if(serviceType.contains("saba"))
            return "saba";
        else if(serviceType.contains("why"))
            return "why";
        else if(serviceType.contains("line"))
            return "line";
        else if(serviceType.contains("adsl"))
            return "adsl";

        return "";
    }

    /**
     * Clears the grid and hides its scroll, then shows the amount panel and percent text for the
     * types that are typed in rather than picked.
     */
    public void showUnitsView(){
        unitsGrid.removeAllViews();
        unitsScroll.setVisibility(View.GONE);
        paidLayout.setVisibility(View.VISIBLE);
        percentInfoText.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as showMobileOffers for saba. It also shows the type radios, and a picked row
     * stores the text "offer_name/offer_price", which billSms and sendRequest split on "/".
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> ulist) {

        serverOffers=ulist;

        if(ulist.size()>0 && responseArgs!=null && responseArgs[0].equals("0")) {
            // The table name is given as a literal here, where the other show methods use fields
            // of DbHelper.
            database.saveTable("getsabaoffers", ulist);
            database.close();
        }

        typeRadioGroup.setVisibility(View.VISIBLE);
        unitsGrid.removeAllViews();
        // The placeholder keeps spinner positions equal to serverOffers indexes, as in
        // showMobileOffers.
        ulist.add(0, new HashMap<String, String>());
        OfferAdapter dataAdapter = new OfferAdapter(SadadActivity.this, R.layout.item_spin_offer
                , ulist,"sabaoffer");
        offers_spinner.setAdapter(dataAdapter);
        offers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i>0) {
                    selectedOfferId = serverOffers.get(i).get("id");
                    // For example "Monthly/2500" is stored, and splitting on "/" later gives the
                    // price "2500".
                    selectedOfferText = serverOffers.get(i).get("offer_name")+"/"+serverOffers.get(i).get("offer_price");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        offers_spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Deselects every filter button and clears the stored service and selection. The phone watcher
     * calls it when fewer than two digits remain, and selectService calls it before a new
     * selection.
     */
    public void clearServiceSelection() {

        int cnt = filterButtonsLayout.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = filterButtonsLayout.getChildAt(i);
            if (v instanceof TextView) {

                TextView btn = (TextView) v;
                deselectService(btn);

            }
        }
        serviceType="";
        selectedOfferId="";
        selectedOfferText="";
    }

    /**
     * Builds one card per subscription, with the name, formatted start and end dates, and cancel
     * and renew buttons that send "Remove" or "Renew" for the card's offerId. It ends by clearing
     * responseText.
     */
    public void showPaidOffers(ArrayList<HashMap<String,String>> offersList){

        queryBagatList.removeAllViews();
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons share this weight of 50, so each takes half the row.
        LinearLayout.LayoutParams equalLayout=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        equalLayout.weight=50;

        for (HashMap<String, String> map : offersList) {

            String offerName = map.get("offerName");
            String offerId=map.get("offerId");
            String stdate = formatDate(map.get("offerStartDate"));
            String endate = formatDate(map.get("offerEndDate"));
            LinearLayout linearLayout=new LinearLayout(SadadActivity.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TextView offprice=new TextView(SadadActivity.this);
            TextView offtxt=new TextView(SadadActivity.this);
            TextView btncanceloffer = new TextView(SadadActivity.this);
            btncanceloffer.setPadding(10, 10, 10, 10);
            TextView btnrenewoffer=new TextView(SadadActivity.this);
            btnrenewoffer.setPadding(10, 10, 10, 10);
            btncanceloffer.setGravity(Gravity.CENTER);
            btnrenewoffer.setGravity(Gravity.CENTER);
            LinearLayout linb=new LinearLayout(SadadActivity.this);
            linb.setOrientation(LinearLayout.HORIZONTAL);
            linb.setLayoutParams(layoutParams);
            btncanceloffer.setLayoutParams(equalLayout);
            btnrenewoffer.setLayoutParams(equalLayout);
            btncanceloffer.setTextColor(Color.parseColor("#ffffff"));
            btncanceloffer.setBackgroundColor(Color.parseColor("#ff5722"));
            btnrenewoffer.setTextColor(Color.parseColor("#ffffff"));
            btnrenewoffer.setBackgroundColor(Color.parseColor("#2196f3"));
           GradientDrawable sp1=new GradientDrawable();
           sp1.setColor(Color.parseColor("#ff5722"));
            sp1.setCornerRadius(15);
            sp1.setStroke(2,Color.parseColor("#ffc107"));
            btncanceloffer.setBackgroundDrawable(sp1);

            GradientDrawable sp2=new GradientDrawable();
            sp2.setColor(Color.parseColor("#2196f3"));
            sp2.setCornerRadius(15);
            sp2.setStroke(2,Color.parseColor("#ffc107"));
            btnrenewoffer.setBackgroundDrawable(sp2);

            offprice.setText(offerName);
            offprice.setTextColor(Color.parseColor("#0d66ad"));
            offprice.setTextSize(18);

            offprice.setTypeface(Typeface.DEFAULT_BOLD);
            offtxt.setText("تاريخ الاشتراك:" + stdate + "\n تاريخ الانتهاء: " + endate);
            offtxt.setTextColor(Color.parseColor("#000000"));
            offtxt.setTextSize(16);
            // The offerId is stored on the cancel button's tag.
            btncanceloffer.setTag(offerId);
            btncanceloffer.setText("الغاء");
            btnrenewoffer.setText("تجديد");
            linb.addView(btncanceloffer);
            linb.addView(btnrenewoffer);
            linearLayout.addView(offprice);
            linearLayout.addView(offtxt);
            linearLayout.addView(linb);
            linearLayout.setBackgroundResource(R.drawable.bordershape);

            // The card and offer id are remembered so the "actionbaga" reply can be tied to the
            // card that was tapped.
            btncanceloffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A card without "offerId" shows an error text instead of sending a request.
                    String offer_id=offerId!=null?offerId:null;
                    if(offer_id!=null)
                    {
                        sendAction("Remove",offer_id,null);
                        pendingOfferId=offer_id;
                        selectedOfferLayout=linearLayout;
                    }
                    else {
                        responseText.setText("خطاء");
                    }

                }
            });

             btnrenewoffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String offer_id=offerId!=null?offerId:null;
                    if(offer_id!=null) {
                        sendAction("Renew",offer_id,null);
                        pendingOfferId=offer_id;
                        selectedOfferLayout=linearLayout;
                    }else {
                        responseText.setText("خطاء");
                    }

                }
            });

              queryBagatList.addView(linearLayout);

        }
        responseText.setText("");

    }

    public void hidekeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows the sub type buttons each service supports: yem and saba show rasid, fore, offer and
     * gomla. mtn shows fore, offer and gomla. why shows only fore. line and adsl show only rasid.
     * It also sets the query button's visibility and the amount hint.
     */
    public void setupServiceButtons() {

         amountEdit.setHint("المبلغ");

        if (serviceType.contains("yem")) {
            filterViewsByTag(secondLayout, new String[]{"rasid", "fore", "offer", "gomla"});
             mobileQueryButton.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("mtn")) {
            filterViewsByTag(secondLayout, new String[]{"fore", "offer", "gomla"});

        } else if (serviceType.contains("saba")) {
            filterViewsByTag(secondLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            mobileQueryButton.setVisibility(View.GONE);
            amountEdit.setHint("عدد الوحدات");

        } else if (serviceType.contains("why")) {
            filterViewsByTag(secondLayout, new String[]{"fore"});

        } else if (serviceType.contains("line")) {
            filterViewsByTag(secondLayout, new String[]{"rasid"});
            mobileQueryButton.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("adsl")) {
            filterViewsByTag(secondLayout, new String[]{"rasid"});
            mobileQueryButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Greys out the button that started the request. pendingButton is null for card actions, which
     * skips this.
     */
    public void disableActionButton(){

       if(pendingButton!=null){
           pendingButton.setEnabled(false);
           GradientDrawable shape=new GradientDrawable();
           shape.setColor(Color.parseColor("#cecece"));
           shape.setCornerRadius(15);
           shape.setStroke(2,Color.parseColor("#ffffff"));
           pendingButton.setBackgroundDrawable(shape);
       }

    }

    /**
     * Gives pendingButton back the current theme color. onResponse calls it first for every reply.
     */
    public void enableActionButton(){

        if(pendingButton!=null){
            pendingButton.setEnabled(true);
            GradientDrawable shape=new GradientDrawable();
            shape.setColor(Color.parseColor(themeColor));
            shape.setCornerRadius(15);
            shape.setStroke(2,Color.parseColor("#ffffff"));
            pendingButton.setBackgroundDrawable(shape);
        }

    }

    /**
     * Besides serverFlag, this load sends the client id and the API key. The "getmobile" reply
     * goes to showMobileUnits.
     */
    public void loadMobileUnits() {

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";
        responseText.setText("جاري التحميل...");
        // ApiUtil.getClientInfo is called for each load, so the client id is read again on every
        // request.
        params.put("client_id", ApiUtil.getClientInfo(SadadActivity.this).get("client_id"));
        params.put("key", ApiUtil.apiKey);

        String[] values = ApiUtil.makePair("android/getMobileUnits", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getmobile");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Starts the saba unit load. The "getsaba" reply goes to showSabaUnits.
     */
    public void loadSabaUnits() {

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";

        String[] values = ApiUtil.makePair("android/getSabaUnits", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getsaba");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Starts the mtn offers load. The "getmtnoffers" reply goes to showOffers with an empty
     * datatype.
     */
    public void loadMtnOffers(){

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";

        String[] values = ApiUtil.makePair("android/getMtnOffers", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getmtnoffers");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Starts the mtn unit load. The "getmtn" reply goes to showMtnUnits.
     */
    public void loadMtnUnits() {

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";

        responseText.setText("جاري التحميل...");

        String[] values = ApiUtil.makePair("android/getMtnUnits", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getmtn");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Handles the contact pick started with request code 100. It reads the number and name, strips
     * punctuation, the "+967" or "00967" prefix and any non-digit, and writes the number into the
     * phone field.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        super.onActivityResult(reqCode, resultCode, intent);
        // Other request codes and cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK && reqCode == 100) {
            Uri ctUri = intent.getData();
            Cursor cursor = managedQuery(ctUri, null, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String telNumber = cursor.getString(columnIndex);

            int nameColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
            String name = cursor.getString(nameColumnIndex);
            // For example "+967 77-123-4567" loses its dashes, then "+967", then the space, giving
            // "771234567".
            String number = telNumber.replace("-", "");
            number = number.replace(")", "");
            number = number.replace("(", "");
            number = number.replace("+967", "");
            number = number.replace("00967", "");
            number = number.replace(" ", "");
            number = number.replaceAll("[^0-9]", "");
            // contactName is set before setText, because the phone watcher reads it when the
            // number reaches 9 digits. The picked name is then written over the watcher's text.
            contactName = name;
            numberTel.setText(number);
            contactNameText.setText(name);

        }

    }

    /**
     * Starts the login screen and finishes this activity when no user is logged in. Otherwise it
     * sets the action bar, binds the views, requests the balance and takes the default theme color
     * from a resource.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_sadad);

        // In the logged-out branch bindViews never runs, so no view field is usable before finish
        // takes effect.
        if(!ApiUtil.isLoggedIn(SadadActivity.this))
        {
            Intent intent=new Intent();
            intent.setClass(SadadActivity.this,LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ;
            startActivity(intent);
            finish();
        }else {
            ApiUtil.setupActionBar(SadadActivity.this, "التسديدات", "sadad");
            // bindViews runs before fetchBalance, because the reply writes into balanceText.
            bindViews();
            fetchBalance();
            // Integer.toHexString of an opaque ARGB color gives eight hex digits. For example
            // 0xFF01939F becomes "#ff01939f", which Color.parseColor reads as #AARRGGBB.
            themeColor = "#" + Integer.toHexString(ContextCompat.getColor(SadadActivity.this, R.color.colorBackMain));
        }



    }

    /**
     * Starts the line and adsl unit load. The "getadslwliner" reply goes to showUnits.
     */
    public void loadAdslLiner() {

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";

        String[] values = ApiUtil.makePair("android/getAdslwLiner", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getadslwliner");
        task.resultListener=SadadActivity.this;
        task.execute(values);
    }

    /**
     * Pays for a yem offer. It checks the number and the chosen offer's key, confirms through
     * showConfirmBill, then posts android/paidOffer with the typed amount. The "paidoffer" reply
     * clears the amount when isinsert is "1".
     */
    public void paidOffer(View view){

        pendingButton=(Button)view;

        String number = numberTel.getText().toString();
        String amount = amountEdit.getText().toString();

        // Looked up before validation, so the key and name reflect the spinner choice at the time
        // of the tap.
        String offer_key=findOfferValue(serverOffers,selectedOfferId,"baga_key");

        if(number.equals("") || !ApiUtil.isNumeric(number) || number.length()!=9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        // findOfferValue returns "0" when no offer matches, so this stops when nothing is chosen.
        if(offer_key.equals("0") || offer_key.equals("")){
            responseText.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        String offerName=findOfferValue(serverOffers,selectedOfferId,"baga_arname");

        String cText=ApiUtil.getDefaultText(number,contactName,SadadActivity.this);
        if(cText.isEmpty() && !fallbackInfo.isEmpty())
            cText=fallbackInfo;
        String msg="سيتم تسديد الرقم:" + number + ". بمبلغ: " + amount + "\n" + cText+ "\n" + "هل توافق؟";

        // The amount shown is whatever the field holds, which may have been edited after the price
        // was filled.
        ApiUtil.showConfirmBill(SadadActivity.this,"yem","باقات يمن موبايل",
                offerName,amount,number+" | "+cText, new Callable() {
                    @Override
                    public Void call() {
                        paidOfferButton = (Button) view;
                        paidOfferButton.setEnabled(false);
                        responseText.setText("جاري التنفيذ...");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("mobile", number);
                        params.put("amount", amount);
                        params.put("offer_key", offer_key);
                        params.put("isyoug",yougCheckBox.isChecked()?"1":"");

                        disableActionButton();
                        String[] values = ApiUtil.makePair("android/paidOffer", "POST");
                        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"paidoffer");
                        task.resultListener=SadadActivity.this;
                        task.execute(values);

                        return null;
                    }
                });

    }

    /**
     * Like loadMobileUnits, this load sends the client id and API key. The "getwhy" reply goes to
     * showWhyUnits.
     */
    public void loadWhyUnits() {

        HashMap<String, String> params = new HashMap<>();

        params.put("isserver",serverFlag);
        serverFlag="0";
        responseText.setText("جاري التحميل...");
        params.put("client_id", ApiUtil.getClientInfo(SadadActivity.this).get("client_id"));
        params.put("key", ApiUtil.apiKey);
        String[] values = ApiUtil.makePair("android/getWhyUnits", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getwhy");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Starts the balance or bill query for the current service: yem uses queryBalance, line and
     * adsl use postAction "query" with numtype 5 or 4, and saba queries only when the radio tagged
     * "1" is checked. Other services get an alert.
     */
    public void query(View view) {

        pendingButton=(Button)view;
        hidekeyboard(view);

        // The yem panels are shown right away, and the "querybalance" reply fills them later.
        if (serviceType.contains("yem")) {
            queryBalance(view);
            yemLayout.setVisibility(View.VISIBLE);
            paidLayout.setVisibility(View.VISIBLE);
            offers_spinner.setVisibility(View.VISIBLE);
            return;
        }
        else if(serviceType.contains("line") || serviceType.contains("adsl"))
        {
            if(numberTel.getText().toString().isEmpty()){
                ApiUtil.showAlert(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
            } else {
                // adsl is checked first, so a serviceType containing both words would be sent as
                // "5".
                String service_type="";
                if(serviceType.contains("adsl")){
                    service_type="5";
                }
                else if(serviceType.contains("line")){

                    service_type="4";
                }

                mobileQueryButton=(Button)view;
                mobileQueryButton.setEnabled(false);
                responseText.setText("جاري التنفيذ...");
                postAction("query",service_type);
            }

            hidekeyboard(view);
            return;

        }
        else if (serviceType.contains("saba")) {
            // With no radio checked, the id is -1, findViewById returns null, and an alert asks
            // for a type.
            RadioButton reg_radioButton = (RadioButton) findViewById(seltypeSaba.getCheckedRadioButtonId());
            if(reg_radioButton==null){
                ApiUtil.showAlert(SadadActivity.this,"","من فضلك اختر النوع.");
                return;
            }
            if(reg_radioButton.getTag().toString().equals("1")){
                querySaba(null);
            }else {
                ApiUtil.showAlert(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
            }

        } else {
            ApiUtil.showAlert(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");

        }

    }

    /**
     * Posts android/saba with action "query", amount "0" and an empty num. The "saba" reply is
     * shown as HTML by onResponse. The view argument is not read, so query passes null.
     */
    public void querySaba(View view) {

        String number = numberTel.getText().toString();

        if(number.isEmpty()){
            ApiUtil.showAlert(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
            return;
        }

        mobileQueryButton.setEnabled(false);


        responseText.setText("جاري التنفيذ...");
        HashMap<String,String> params=new HashMap<>();
        params.put("action","query");
        params.put("mobile", number);
        // A query sends "0" as the amount, while a bill from billSaba sends the typed quantity.
        params.put("amount", "0");
        params.put("num","");

        String[] values = ApiUtil.makePair("android/saba", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"saba");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Sends the client id with serverFlag. The "getsabaoffers" reply goes to showSabaOffers.
     */
    public void loadSabaOffers(){

        HashMap<String,String> params=new HashMap<>();
        params.put("client_id",ApiUtil.getClientInfo(SadadActivity.this).get("client_id"));
        params.put("isserver",serverFlag);
        serverFlag="0";
        responseText.setText("جاري التحميل...");
        String[] values = ApiUtil.makePair("android/getSabaOffers", "POST");
        ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"getsabaoffers");
        task.resultListener=SadadActivity.this;
        task.execute(values);

    }

    /**
     * Reloads the list for the current service and sub type with "isserver" set to "1". The first
     * loader to run resets serverFlag, so only that request carries "1".
     */
    public void refreshMyData() {
        // Set before any loader reads it.
        serverFlag = "1";

        if (serviceType.contains("yem") && subType.contains("fore")) loadMobileUnits();
        else if (serviceType.contains("saba") && subType.contains("fore")) loadSabaUnits();

        if (serviceType.contains("mtn") && subType.contains("fore")) loadMtnUnits();

        if (serviceType.contains("why") && subType.contains("fore")) loadWhyUnits();

        if (serviceType.contains("saba") && subType.contains("offer")) loadSabaOffers();

        if (serviceType.contains("mtn") && subType.contains("offer")) {
            loadMtnOffers();
        }
        if (serviceType.contains("yem") && subType.contains("offer")) {
            loadMobileOffers();
        }
        if (serviceType.contains("adsl") && subType.contains("rasid")) {
            loadAdslLiner();
        }

    }

    /**
     * Does nothing until showOffers has created the dialog at least once.
     */
    public void showOffersDialog() {

        if (offersDialog != null)
            offersDialog.show();

    }

    /**
     * Changes the amount hint by the checked saba radio: tag "1" asks for the bill amount and any
     * other tag for a unit count. It needs a checked radio, since its tag is read directly.
     */
    public void selTypeSabaClick(View view){

        RadioButton reg_radioButton = (RadioButton) findViewById(seltypeSaba.getCheckedRadioButtonId());
        if(reg_radioButton.getTag().toString().equals("1")){
            amountEdit.setHint("مبلغ الفاتورة");
        }else {
            amountEdit.setHint("عدد الوحدات");
        }

    }

    /**
     * Opens the contact picker for phone numbers. Request code 100 is the one onActivityResult
     * checks.
     */
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 100);
    }

    /**
     * Pays for the selected unit or offer. The number must be 8 or 9 characters, and the id must
     * be non-empty and digits only. The price is taken from selectedOfferText, shown in the
     * confirm dialog, and the request posts android/addEditOp with the unit id and the raw service
     * and sub type.
     */
    public void sendRequest(View view) {

        pendingButton=(Button)view;

        String number = numberTel.getText().toString();
        // The part before "_" is the unit id. An id from selectUnit or an offer picker has no "_",
        // so it passes through unchanged.
        String mt_order_id=selectedOfferId.split("_")[0];
        String title=serviceNameText.getText().toString();
        // Checks run in order: number length, then a selection present, then digits only, so only
        // the first failure is reported.
        if (number.length() != 9 && number.length() != 8) {
            ApiUtil.showAlert(SadadActivity.this, title, "رقم التلفون غير صحيح");
        } else if (selectedOfferId.equals("") || mt_order_id.equals("")) {
            ApiUtil.showAlert(SadadActivity.this, title, "من فضلك اختر الفئة");
        }

        else if (!ApiUtil.isDigits(selectedOfferId) || !ApiUtil.isDigits(mt_order_id)) {
            ApiUtil.showAlert(SadadActivity.this, title, "رقم الفئة غير صحيح!");
        } else {

            // Fore uses the text after the first "_" as the name and splits on the newline. mtn
            // offers split on "-", and saba on "/".
            String separator="\n";
            String offerName=selectedOfferText;
            if(subType.contains("fore")) {
                offerName = selectedOfferText.split("_")[1];
            } else if (subType.contains("offer") && serviceType.contains("mtn")) {
                separator = "-";
            }
            else if(serviceType.contains("saba")){
                separator = "/";
            }

            String cText=ApiUtil.getDefaultText(number,contactName,SadadActivity.this);
            if(cText.isEmpty() && !fallbackInfo.isEmpty())
                cText=fallbackInfo;

            // The last part after splitting becomes the price. "7_10 units\n500YER" gives
            // "500YER".
            String[] offer_price = selectedOfferText.split(separator);
            String prc=offer_price[offer_price.length-1];
            String msg="سيتم تسديد الرقم:" + number + ". بمبلغ: " + prc + "\n" + contactNameText.getText().toString()+ "\n" + "هل توافق؟";

            ApiUtil.showConfirmBill(SadadActivity.this,getServiceKey(serviceType),title, offerName, prc,number + " | " +cText, new Callable() {
                @Override
                public Void call() {
                    responseText.setText("جاري التنفيذ...");
                    addEditButton = (Button) view;
                    addEditButton.setEnabled(false);

                    HashMap<String, String> params = new HashMap<>();
                    // The unit id is sent as "unit_id", where the gomla requests send
                    // "anothersum", and the reply action is "addeditop" for both.
                    params.put("unit_id", mt_order_id);
                    params.put("tel", number);
                    params.put("metag", serviceType);
                    params.put("secmetag", subType);
                    params.put("isyoug",yougCheckBox.isChecked()?"1":"");

                    disableActionButton();
                    String[] values = ApiUtil.makePair("android/addEditOp", "POST");
                    ServerTask task = new ServerTask(SadadActivity.this, params,null,null,"addeditop");
                    task.resultListener=SadadActivity.this;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);

                    return null;
                }
            });

        }
    }

    /**
     * Opens the mtn offers dialog once showOffers has built it.
     */
    public void showMtnoffer(View view){
        showOffersDialog();
    }

    /**
     * Inflates a new layout each call and points dialogOffersLayout at its container, so views
     * added afterwards go into the dialog created here.
     */
    public void createOffersDialog(){

        View dialogView=getLayoutInflater().inflate(R.layout.layout_mtn,null);
        dialogBuilder=new AlertDialog.Builder(SadadActivity.this);
        dialogOffersLayout=(LinearLayout)dialogView.findViewById(R.id.linoffers);
        dialogBuilder.setView(dialogView);
        offersDialog=dialogBuilder.create();

    }

}
