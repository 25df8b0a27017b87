/*
 * An activity screen where the user picks a Wi-Fi network and one of its unit entries, then buys a
 * card either by a server request or by composing an SMS. Every network list comes from the same
 * "android/getWifiNetworks" request, sent under one of four action tags. onResponse routes each
 * reply by its tag: network replies go to showNets with a filter (none, fav, near, search), and
 * unit replies go to showUnits. Both rebuild a LinearLayout of clickable TextViews. The selected
 * network and unit live in the selected* fields, which the item click listeners set and each list
 * rebuild clears. Favourite network ids persist as a comma-separated preference string.
 */
package velnovia.gharasimobile.wifi;

import velnovia.gharasimobile.OperationActivity;
import velnovia.gharasimobile.R;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.SmsSender;
import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements ResponseListener so that every ServerTask started here reports back to onResponse,
 * along with the action tag it was created with.
 */
public class KabinaWifi extends AppCompatActivity implements ResponseListener {

    /**
     * The three filter buttons (all, favourites, nearby). highlightButton inverts the colours of
     * the active one.
     */
    private Button leftButton, middleButton, rightButton;
    private EditText phoneNumberField, searchField;
    /**
     * Extra arguments from the latest server response. showNets and showUnits cache the result in
     * the local database only when the first element is "0".
     */
    private String[] currentArgs;
    /**
     * Sent as the "isserver" field. Every load method resets it to "0" after building its request,
     * so a "1" set by refreshMyData reaches only the next request.
     */
    private String serverFlag = "0";
    /**
     * An empty selected id means nothing is chosen; addOpNew and addOpNewSms refuse to continue
     * while either id is empty. initViews replaces highlightColor with the colorBackMain resource.
     */
    private String highlightColor = "#01939f", selectedNetId = "", selectedUnitId = "";
    /**
     * selectedPrice comes from the unit entry and is shown only in the purchase confirmation
     * dialogs.
     */
    private String selectedNetName = "", selectedUnitName = "", selectedPrice = "";
    /**
     * Preference key of the comma-separated favourite network id string, e.g. "5,7".
     */
    private String favNetIdsKey = "fav_net_ids";
    /**
     * wifiLayout holds the network entries and priceLayout holds the unit entries of the selected
     * network.
     */
    private LinearLayout wifiLayout, networksLayout, priceLayout;
    private LinearLayout llayoutOuter;
    /**
     * Shows the text ApiUtil.getDefaultText returns for a number picked from contacts.
     */
    private TextView telContactName;
    private String option = "";
    private DbHelper db;

    /**
     * Builds one list entry whose tag doubles as its selection marker. A fresh entry is tagged id
     * + "_" + text, e.g. "12_12-Home", which does not contain "selected", so the first click
     * selects it. selectView then sets the tag to "_selected", and a second click finds "selected"
     * and deselects it.
     */
    public TextView createItemView(String text, String id, final String type, final String price) {
        final TextView textView = new TextView(this);
        textView.setText(text);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(18);
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        textView.setTag(id + "_" + text);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(4, 4, 4, 4);
        textView.setLayoutParams(params);

        // Final copies let the anonymous click listener capture the id and label.
        final String finalid = id, finalname = text;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag text is the only selection state the view keeps; clearSelection and
                // deselectView set it to "" to make the entry selectable again.
                if (textView.getTag().toString().contains("selected")) {
                    if (type.equals("nets")) {
                        selectedNetId = "";
                        selectedNetName = "";
                    } else if (type.equals("units")) {
                        selectedUnitId = "";
                        selectedUnitName = "";
                        selectedPrice = "";
                    }
                    deselectView(textView);
                } else {
                    // The field must be set before selectView, because selectView passes
                    // selectedNetId to loadUnits.
                    if (type.equals("nets")) {
                        selectedNetId = finalid;
                        selectedNetName = finalname;
                    } else if (type.equals("units")) {
                        selectedUnitId = finalid;
                        selectedUnitName = finalname;
                        selectedPrice = price;
                    }
                    selectView(textView, type, finalname, finalid);
                }
            }
        });
        return textView;
    }


    /**
     * Splits each scanned SSID on the same separator set as splitWords, so sharesWord can compare
     * the two lists word for word. For example, "Cafe_Net-5G" gives "Cafe", "Net" and "5G".
     * Adjacent separators can produce empty words, which sharesWord skips because they are shorter
     * than four characters.
     */
    public ArrayList<String> scanWordsFromWifi() {

        List<ScanResult> networks = ApiUtil.getWifiScanResults(this);

        ArrayList<String> nwords = new ArrayList<String>();
        for (ScanResult network : networks) {
            String[] words = network.SSID.split("-| |_|\\.|#|$|&|,|!|\\)|\\(|@|%|\\*");
            for (String word : words) {
                nwords.add(word);
            }
        }
        return nwords;
    }

    /**
     * Splits a network name from the server with the same separators used for SSIDs.
     */
    public ArrayList<String> splitWords(String text) {
        ArrayList<String> nwords = new ArrayList<String>();
        String[] words = text.split("-| |_|\\.|#|$|&|,|!|\\)|\\(|@|%|\\*");
        for (String word : words) {
            nwords.add(word);
        }
        return nwords;
    }

    /**
     * Resets all three buttons to the primary colour with white text, then gives the chosen one
     * white background and black text. Integer.toHexString of the ARGB int builds the colour
     * string, so an opaque 0xFF01939F becomes "#ff01939f", which Color.parseColor reads as
     * #AARRGGBB.
     */
    public void highlightButton(Button button) {
        String primaryC = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimary));

        leftButton.setBackgroundColor(Color.parseColor(primaryC));
        middleButton.setBackgroundColor(Color.parseColor(primaryC));
        rightButton.setBackgroundColor(Color.parseColor(primaryC));

        leftButton.setTextColor(Color.parseColor("#ffffff"));
        middleButton.setTextColor(Color.parseColor("#ffffff"));
        rightButton.setTextColor(Color.parseColor("#ffffff"));

        button.setBackgroundColor(Color.parseColor("#ffffff"));
        button.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Resets every TextView child of the layout to black-on-white with an empty tag. Any layout
     * child counts, including the entry about to be highlighted.
     */
    public void clearSelection(LinearLayout llay) {
        int cnt = llay.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View vv = llay.getChildAt(i);
            if (vv instanceof TextView) {
                TextView tview = (TextView) vv;
                resetViewStyle(tview, llay.getId() + "");
            }
        }

    }


    /**
     * Restores the unselected colours and empties the tag, so the next click selects the entry
     * again.
     */
    public void deselectView(TextView tv) {
        tv.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tv.getTag().toString();
        tv.setTag("");
    }

    public void resetViewStyle(TextView tv, String tag) {
        tv.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tv.setTag("");
    }

    /**
     * For a network, this first unhighlights every network entry, requests the units of
     * selectedNetId, which the caller has already set, and attaches a long-press menu for
     * favourites. For a unit, only the other unit entries are cleared, so the network stays
     * selected. The entry is highlighted last, so the earlier clearSelection does not undo it.
     */
    public void selectView(TextView tv, String type, final String name, final String id) {
        if (type.equals("nets")) {
            clearSelection(wifiLayout);
            loadUnits(selectedNetId);
            tv.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showNetOptions(name, id);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }


        if (type.equals("units")) {
            clearSelection(priceLayout);
        }


        tv.setTextColor(ContextCompat.getColor(this, R.color.white));
        tv.setBackgroundColor(Color.parseColor(highlightColor));


        tv.getTag().toString();
        // createItemView's click listener checks for this tag value to decide between selecting
        // and deselecting.
        tv.setTag("_selected");
    }

    /**
     * The reply must be JSON with "success" and "error" strings; getString throws when either is
     * missing, which lands in the catch. An empty "error" means success, and the reply is
     * dispatched by act. On an error, only "addeditop" also shows an alert. Any non-empty message,
     * from the server or from the catch, ends in a toast.
     */
    @Override
    public void onResponse(String result, String act, String... args) {
        // Kept so showNets and showUnits can decide whether to cache this reply.
        currentArgs = args;
        String message = "";
        try {
            JSONObject json = new JSONObject(result);
            String successMessage = json.getString("success");
            message = json.getString("error");
            if (message.equals("")) {
                if (act.equals("getnetworks")) {
                    ArrayList<HashMap<String, String>> data = ApiUtil.jsonToList(json);
                    showNets(data, "");
                }
                if (act.equals("getnetworksfav")) {
                    ArrayList<HashMap<String, String>> data = ApiUtil.jsonToList(json);
                    showNets(data, "fav");
                }
                if (act.equals("getnetworksnear")) {
                    ArrayList<HashMap<String, String>> data = ApiUtil.jsonToList(json);
                    showNets(data, "near");
                }
                if (act.equals("getnetworkssearch")) {
                    ArrayList<HashMap<String, String>> data = ApiUtil.jsonToList(json);
                    showNets(data, "search");
                }
                if (act.equals("getwifiunits")) {
                    ArrayList<HashMap<String, String>> data = ApiUtil.jsonToList(json);
                    showUnits(data);
                }
                // After a successful purchase, the server's success text goes into the copy and
                // share dialog, the phone field is cleared, and the bought network is added to
                // favourites.
                if (act.equals("addeditop")) {
                    showNoteDialog(successMessage);
                    phoneNumberField.setText("");
                    addFavNet(selectedNetId);

                }

            } else {


                if (act.equals("addeditop")) {
                    ApiUtil.showAlert(this, "", message);
                }
            }


        } catch (Exception e) {
            // A fixed message replaces any server text, so a parse failure is always reported by
            // the toast below.
            message = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!message.equals(""))
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();


    }

    /**
     * A null or empty list only shows a toast and returns, which leaves the previous units and
     * unit selection on screen. Otherwise the list may be cached, the unit selection is cleared,
     * and the entries are added in reverse order: data [a, b, c] shows as c, b, a.
     */
    public void showUnits(ArrayList<HashMap<String, String>> data) {
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على فئات في هذه الشبكة", Toast.LENGTH_LONG).show();
            return;
        }

        // The result is cached only when the first response argument is "0", and db is closed
        // right after saving.
        if ((data != null && data.size() > 0) && currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.wifiUnitsAction, data);
            db.close();
        }

        selectedUnitName = "";
        selectedUnitId = "";

        priceLayout.removeAllViews();
        for (int i = data.size() - 1; i >= 0; i--) {
            HashMap<String, String> stmp = data.get(i);
            String name = stmp.get("name");
            String id = stmp.get("id");
            String price = stmp.get("price");

            priceLayout.addView(createItemView(name, id, "units", price));
        }
    }

    /**
     * An empty or null list returns before anything is cleared, so the old networks and selections
     * stay. Otherwise every selection is reset, the layout is emptied, and each entry is labelled
     * "id-name", e.g. id "12" with name "Home Net" gives "12-Home Net". The filter decides which
     * entries are added. An empty filter keeps all of them, and entries go in reverse data order
     * as in showUnits.
     */
    public void showNets(ArrayList<HashMap<String, String>> data, String filter) {
        if (data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على شبكات ", Toast.LENGTH_LONG).show();
            return;
        }

        if ((data != null && data.size() > 0) && currentArgs != null && currentArgs[0].equals("0")) {
            db.saveTable(db.networksAction, data);
            db.close();
        }

        selectedNetName = "";
        selectedUnitName = "";
        selectedUnitId = "";
        selectedNetId = "";

        wifiLayout.removeAllViews();

        // Favourites are read once before the loop and checked against each raw id from the reply.
        ArrayList<String> favNets = getFavNetIds();
        for (int i = data.size() - 1; i >= 0; i--) {
            HashMap<String, String> stmp = data.get(i);
            String text = (stmp.get("id")) + "-" + stmp.get("name");
            String id = stmp.get("id");


            boolean isFav = favNets.contains(id);

            if (filter.equals("fav") && isFav == false)
                continue;

            // Compares against the search field's text at the time the reply arrives, not when the
            // request was sent.
            if (filter.equals("search") && matchesSearch(text, id) == false)
                continue;

            // The Wi-Fi scan results are fetched again for every entry. An entry is kept only if
            // its name shares a qualifying word with some SSID.
            if (filter.equals("near") && sharesWord(scanWordsFromWifi(), splitWords(stmp.get("name"))) == false)
                continue;
            wifiLayout.addView(createItemView(text, id, "nets", ""));
        }
    }

    /**
     * Empty search text matches nothing. Text that ApiUtil.isDigits accepts must equal the id
     * exactly, so "12" matches id 12 but not 120. Any other text is a case-sensitive substring
     * test on the "id-name" label, so "Net" matches "12-Home Net".
     */
    public boolean matchesSearch(String text, String id) {
        boolean isMatch = true;


        String searchText = searchField.getText().toString();

        if (searchText.length() <= 0)
            return false;


        boolean isNumber = ApiUtil.isDigits(searchText);

        if (isNumber == true) {
            if (id.equals(searchText) == false) {
                return false;
            }
        } else {

            if (text.contains(searchText) == false) {
                return false;
            }
        }

        return isMatch;
    }

    /**
     * Returns true as soon as a name word of four or more characters, other than the two excluded
     * words, appears exactly among the SSID words. For example, name "Cafe Corner" and SSID
     * "Cafe_Corner" share "Cafe". Names made only of short or excluded words never match.
     */
    public boolean sharesWord(ArrayList<String> ssidWords, ArrayList<String> nameWords) {

        for (String word : nameWords) {
            if (word.length() < 4 || word.equals("شبكه") || word.equals("شبكة")) {

            } else {

                if (ssidWords.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires both a network and a unit, then asks for confirmation. On OK it posts the phone
     * text, unit id, network id and a "kabinawifi" marker to android/addEditOp. The reply comes
     * back to onResponse under "addeditop". The phone text is read when OK is pressed and is not
     * checked here.
     */
    public void addOpNew(View v) {
        Button button = (Button) v;
        if (selectedNetId.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اختر شبكة الواي فاي");
            return;

        } else if (selectedUnitId.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اختر الفئة ");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("شراء كرت واي فاي");
        alertDialogBuilder
                .setMessage("الشبكة: " + selectedNetName + "\n" + "الفئة: " + selectedUnitName + "\n" + "المبلغ: " + selectedPrice + "\n" + "هل توافق؟")
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String telstr = phoneNumberField.getText().toString();
                        HashMap<String, String> hdata = new HashMap<String, String>();
                        hdata.put("tel", telstr);
                        hdata.put("wifiunit", selectedUnitId);
                        hdata.put("wifinetwork", selectedNetId);
                        hdata.put("kabinawifi", "kabinawifi");
                        // The path and method pair from makePair is what execute receives.
                        String[] posts = ApiUtil.makePair("android/addEditOp", "POST");
                        ServerTask task = new ServerTask(KabinaWifi.this, hdata, null, null, "addeditop");
                        task.resultListener = KabinaWifi.this;
                        task.execute(posts);
                    }
                })

                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }


    /**
     * Uses the same selection checks and confirmation as addOpNew. Instead of calling the server,
     * it builds a message and hands it to SmsSender.openSmsApp. The message carries a proof token:
     * the MD5 of the seconds timestamp, the client token from ApiUtil.getClientInfo, and the phone
     * text joined in that order. For example, seconds 100, token t and phone 777 give
     * md5("100t777").
     */
    public void addOpNewSms(View v) {
        Button button = (Button) v;
        if (selectedNetId.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اختر شبكة الواي فاي");
            return;

        } else if (selectedUnitId.equals("")) {
            ApiUtil.showAlert(this, "", "من فضلك اختر الفئة ");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("شراء كرت واي فاي");
        alertDialogBuilder
                .setMessage("الشبكة: " + selectedNetName + "\n" + "الفئة: " + selectedUnitName + "\n" + "المبلغ: " + selectedPrice + "\n" + "هل توافق؟")
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String telstr = phoneNumberField.getText().toString();
                        long unixTime = System.currentTimeMillis();
                        // Seconds precision via TimeUnit
                        unixTime = TimeUnit.MILLISECONDS.toSeconds(unixTime);

                        // The same seconds value goes into the hashed string and the message, so
                        // the receiver can recompute the token.
                        String posttime = unixTime + "";

                        HashMap userData = ApiUtil.getClientInfo(KabinaWifi.this);
                        String composedStr = posttime + "" + userData.get("token") + telstr;
                        String profftoken = ApiUtil.md5(composedStr);
                        // Fields are separated by "@". The network and unit ids are joined by "-",
                        // so network 12 with unit 3 gives "...@0@12-3@F@N".
                        String composedSms = "#L@" + profftoken + "@" + unixTime + "@" + telstr + "@0@" + selectedNetId + "-" + selectedUnitId + "@" + "F" + "@" + "N";

                        SmsSender inst = new SmsSender();
                        Toast.makeText(KabinaWifi.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                        inst.openSmsApp(KabinaWifi.this, composedSms);
                    }
                })

                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Click handler for the "all" button: highlights it and reloads the unfiltered list.
     */
    public void allnets(View vv) {
        highlightButton(leftButton);
        loadNetworks("");
    }

    /**
     * Must run after setContentView, because every view comes from findViewById. Each change to
     * the search text sends a request: non-empty text asks for the list filtered by matchesSearch,
     * and clearing the field reloads the full list.
     */
    public void initViews() {
        ApiUtil.setupActionBar(this, "كبينة الواي فاي", "kabinawifi");
        db = new DbHelper(this);
        llayoutOuter = (LinearLayout) findViewById(R.id.linparent);

        leftButton = (Button) findViewById(R.id.btnall);
        middleButton = (Button) findViewById(R.id.btnfav);
        rightButton = (Button) findViewById(R.id.btnnearb);

        priceLayout = (LinearLayout) findViewById(R.id.linunits);
        wifiLayout = (LinearLayout) findViewById(R.id.linnets);
        phoneNumberField = (EditText) findViewById(R.id.mobile);
        searchField = (EditText) findViewById(R.id.fieldsearch);
        highlightColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorBackMain));

        telContactName = (TextView) findViewById(R.id.telname);

        searchField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                String searchText = searchField.getText().toString();
                if (searchText.length() > 0) {

                    searchNets("");
                } else {
                    loadNetworks("");
                }

            }
        });

    }

    /**
     * Sends the offset under "networks" along with the current serverFlag, then resets the flag.
     * The "getnetworks" tag makes onResponse call showNets with no filter.
     */
    public void loadNetworks(String offset) {
        HashMap<String, String> dataa = new HashMap<String, String>();
        dataa.put("networks", offset);
        dataa.put("isserver", serverFlag);
        serverFlag = "0";
        String[] urll = ApiUtil.makePair("android/getWifiNetworks", "POST");
        ServerTask taskk = new ServerTask(KabinaWifi.this, dataa, null, null, "getnetworks");
        taskk.resultListener = KabinaWifi.this;
        taskk.execute(urll);
    }

    /**
     * Offers add and remove for a non-favourite network but only remove for a favourite. The click
     * handler tells the two menus apart by item count, so with two items index 0 adds and index 1
     * removes.
     */
    public void showNetOptions(final String name, final String id) {

        String[] items = {"أضف للمفضلة", "حذف من المفضلة"};


        ArrayList<String> favNetIds = getFavNetIds();
        boolean isFavNet = favNetIds.contains(id);

        if (isFavNet == true) {
            items = new String[]{"حذف من المفضلة"};
        }

        final String[] finalItems = items;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finalItems.length == 2) {
                    if (which == 0)
                        saveFavNet(id);
                    else if (which == 1)
                        removeFavNet(id);
                } else if (finalItems.length == 1) {
                    removeFavNet(id);
                }


            }
        });
        builder.show();

    }

    /**
     * Parses the stored string and drops empty entries, "0", and entries ApiUtil.isDigits rejects.
     * For example, "5,,0,abc,7" gives [5, 7]. Duplicates and order are kept as stored.
     */
    public ArrayList<String> getFavNetIds() {
        String favNetIds = ApiUtil.getGeneralPref(KabinaWifi.this, favNetIdsKey);

        ArrayList<String> favNets = new ArrayList<String>();
        String[] allIds = favNetIds.split(",");

        for (String id : allIds) {

            if (id.equals("") || id.equals("0"))
                continue;
            if (ApiUtil.isDigits(id) == false)
                continue;

            favNets.add(id);
        }

        return favNets;
    }

    /**
     * Sends the same request as loadNetworks but always with isserver "0". Favourite filtering
     * happens on the device in showNets, against the stored ids.
     */
    public void loadFavNets(String offset) {
        HashMap<String, String> dataa = new HashMap<String, String>();
        dataa.put("networks", offset);
        dataa.put("isserver", "0");
        serverFlag = "0";
        String[] urll = ApiUtil.makePair("android/getWifiNetworks", "POST");
        ServerTask taskk = new ServerTask(KabinaWifi.this, dataa, null, null, "getnetworksfav");
        taskk.resultListener = KabinaWifi.this;
        taskk.execute(urll);

    }

    /**
     * Same request, tagged so that showNets keeps only names sharing a word with a scanned SSID.
     */
    public void loadNearNets(String offset) {
        HashMap<String, String> dataa = new HashMap<String, String>();
        dataa.put("networks", offset);
        dataa.put("isserver", "0");
        serverFlag = "0";
        String[] urll = ApiUtil.makePair("android/getWifiNetworks", "POST");
        ServerTask taskk = new ServerTask(KabinaWifi.this, dataa, null, null, "getnetworksnear");
        taskk.resultListener = KabinaWifi.this;
        taskk.execute(urll);

    }

    /**
     * Same request, tagged so that showNets keeps only entries that match the search field.
     */
    public void searchNets(String offset) {
        HashMap<String, String> dataa = new HashMap<String, String>();
        dataa.put("networks", offset);
        dataa.put("isserver", "0");
        serverFlag = "0";
        String[] urll = ApiUtil.makePair("android/getWifiNetworks", "POST");
        ServerTask taskk = new ServerTask(KabinaWifi.this, dataa, null, null, "getnetworkssearch");
        taskk.resultListener = KabinaWifi.this;
        taskk.execute(urll);

    }

    /**
     * The network id travels in "wifinetwork"; the reply is handled by showUnits under
     * "getwifiunits".
     */
    public void loadUnits(String offset) {
        HashMap<String, String> dataa = new HashMap<String, String>();
        dataa.put("isserver", serverFlag);
        serverFlag = "0";
        dataa.put("wifinetwork", offset);
        String[] urll = ApiUtil.makePair("android/getWifiUnits", "POST");
        ServerTask taskk = new ServerTask(KabinaWifi.this, dataa, null, null, "getwifiunits");
        taskk.resultListener = KabinaWifi.this;
        taskk.execute(urll);
    }

    /**
     * Click handler for the favourites button.
     */
    public void favnets(View vv) {

        highlightButton(middleButton);
        loadFavNets("");
    }

    /**
     * Called after a successful server purchase. An empty stored string is replaced by the id. A
     * string with valid ids gets ",id" appended unless the id is already among them, e.g. "5" plus
     * 7 becomes "5,7". A non-empty string with no valid ids, such as "0", is overwritten with the
     * id alone.
     */
    public void addFavNet(String net) {
        String netfav = ApiUtil.getGeneralPref(this, favNetIdsKey);
        if (netfav.equals("")) {
            ApiUtil.savePref(this, favNetIdsKey, net);
        } else {
            ArrayList<String> netsfavs = getFavNetIds();
            if (netsfavs.size() > 0) {
                if (netsfavs.contains(net) == false) {
                    ApiUtil.savePref(this, favNetIdsKey, netfav + "," + net);
                }
            } else {
                ApiUtil.savePref(this, favNetIdsKey, net);
            }

        }
    }

    /**
     * Opens the phone-number picker only when ApiUtil.requestContactsPermission returns true.
     * Request code 1000 is the one onActivityResult handles.
     */
    public void gotoContacts(View v) {

        if (ApiUtil.requestContactsPermission(this)) {

            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * Opens OperationActivity with fixed extras: an operation id, a title, and a comma-separated
     * list of form field names.
     */
    public void gotowifi(View v) {
        Intent intent = new Intent();
        intent.putExtra("op_id", "150");
        intent.putExtra("op_name", "اضف شبكتك مجانا\u064e");
        intent.putExtra("op_fields", "name_c,tel,photo_reg,address,txt_notes");
        intent.putExtra("servtype", "");
        intent.putExtra("opprice", "");
        intent.putExtra("op_detail", "");
        intent.setClass(this, OperationActivity.class);
        startActivity(intent);
    }

    /**
     * A duplicate id only shows an alert. Otherwise the id is appended and the cleaned list is
     * saved, so invalid entries in the stored string are dropped as a side effect.
     */
    public void saveFavNet(String id) {

        ArrayList<String> favNetIds = getFavNetIds();
        for (String stemp : favNetIds) {
            if (stemp.equals(id)) {
                ApiUtil.showAlert(this, "", "الشبكة موجودة مسبقاً في قائمة الشبكات المفضلة لديك");
                return;
            }
        }

        favNetIds.add(id);

        ApiUtil.savePref(this, favNetIdsKey, TextUtils.join(",", favNetIds));

        ApiUtil.showAlert(this, "", "تم اضافة الشبكة إلى قائمة الشبكات المفضلة لديك");

    }


    /**
     * Shows an alert if the id is not stored. Otherwise it saves the list without every occurrence
     * of the id.
     */
    public void removeFavNet(String id) {

        ArrayList<String> favNetIds = getFavNetIds();

        if (favNetIds.size() <= 0 || favNetIds.contains(id) == false) {
            ApiUtil.showAlert(this, "", "الشبكة غير موجودة في قائمة الشبكات المفضلة لديك");
            return;
        }

        ArrayList<String> favNewNetIds = new ArrayList<String>();
        for (String stemp : favNetIds) {
            if (stemp.equals(id) == false) {
                favNewNetIds.add(stemp);
            }
        }


        ApiUtil.savePref(this, favNetIdsKey, TextUtils.join(",", favNewNetIds));

        ApiUtil.showAlert(this, "", "تم حذف الشبكة من قائمة الشبكات المفضلة لديك");

    }

    /**
     * Shows the text in a custom layout with close, copy and share buttons. The buttons are wired
     * after show() because close needs the AlertDialog that show() returns.
     */
    public void showNoteDialog(final String text) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.custom_popup_note_two, null);

        TextView textNote = (TextView) view.findViewById(R.id.txtnotepopup);
        textNote.setText(text);

        alert.setCancelable(true);
        alert.setView(view);
        alert.create();
        final AlertDialog alertDialog = alert.show();

        Button btnclose = (Button) view.findViewById(R.id.btnclose);
        Button btncopy = (Button) view.findViewById(R.id.btncopy);
        Button btnsend = (Button) view.findViewById(R.id.btnsend);
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        btncopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text serves as both the clip label and the content; any clipboard
                    // failure is ignored without a message.
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(KabinaWifi.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }

            }
        });

        btnsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the text as plain text through ACTION_SEND to whichever app handles it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");

                startActivity(sendIntent);
            }
        });

    }

    /**
     * Click handler for the nearby button.
     */
    public void nearbnets(View vv) {
        highlightButton(rightButton);
        loadNearNets("");
    }

    /**
     * Handles only request 1000 from gotoContacts. It reads the NUMBER column of the picked row,
     * strips "-", parentheses, spaces and a "+967" or "00967" prefix, and puts the result in the
     * phone field. For example, "00967 771 234 567" becomes "771234567".
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case 1000:
                if (resultCode == RESULT_OK) {

                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    c.moveToFirst();
                    String phone = c.getString(c
                            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phone = phone.replace("-", "").replace(")", "")
                            .replace("(", "").replace("+967", "")
                            .replace("00967", "").replace(" ", "");

                    phoneNumberField.setText(phone);
                    telContactName.setText(ApiUtil.getDefaultText(phone, "", this));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The layout must be set before initViews looks up views. After that the full network list is
     * requested and the "all" button is shown as active.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabina_wifi);

        initViews();
        loadNetworks("");
        highlightButton(leftButton);
    }


    /**
     * Sets the flag before each load because each load resets it to "0". This way both the network
     * and unit requests carry isserver "1". The unit request sends an empty network id.
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadNetworks("");
        serverFlag = "1";
        loadUnits("");
    }
}
