/*
 * Shows a list of service groups from the server, framed by fixed entries, and opens a screen
 * chosen by the tapped entry. loadGroups registers this activity as the task's listener, and
 * onResponse parses the JSON "data" array into string maps and hands them to populateList.
 * populateList fills three parallel arrays of names, types and ids, with two fixed entries before
 * the received groups and one after. The click listener reads those arrays at the tapped position
 * and routes on the type value or on the group's network.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.wifi.KabinaWifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * قائمة مجموعات الخدمات
 */
public class GroupsActivity extends AppCompatActivity implements ResponseListener {
    public ListView groupsList;
    public TextView resultText;
    /**
     * These parallel arrays are indexed by list position and stay null until populateList receives
     * at least one group.
     */
    String[] groupNames;
    String[] groupTypes;
    String[] groupIds;
    /**
     * Kept so that a click can look up group_network; list position i maps to index i - 2 here.
     */
    private ArrayList<HashMap<String, String>> groups;

    //جلب المجموعات
    public void loadGroups() {
        HashMap<String, String> postData = new HashMap<>();
        String[] urls = ApiUtil.makePair("android/getOpsGroup", "POST");
        ServerTask loadGroupsTask = new ServerTask(this, postData, null, null, "getgroups");
        // Without this listener the reply would not reach onResponse.
        loadGroupsTask.resultListener = this;
        loadGroupsTask.execute(urls);
    }

    public void showError(String error) {
        resultText.setText(error);
        resultText.setVisibility(View.VISIBLE);
    }

    // معالجة الاسشجابة
    @Override
    public void onResponse(String response, String requestCode, String... args) {
        String error = "";

        // Connectivity is checked when the reply is handled; if the device is offline, only the
        // connection error is shown.
        if (ApiUtil.isNetworkAvailable(this)) {
            ArrayList<HashMap<String, String>> groupList = new ArrayList<>();
            try {
                JSONObject responseJsonObj = new JSONObject(response);

                //قراءة البيانات
                String success = responseJsonObj.getString("success");
                error = responseJsonObj.getString("error");

                // The data is used only when success is non-empty and error is empty. A non-empty
                // error is shown below; an empty success with an empty error shows nothing.
                if (!success.equals("") && (error.equals(""))) {

                    if (requestCode.equals("getgroups")) {
                        //قائمة المجموعات
                        JSONArray groupsArray = responseJsonObj.getJSONArray("data");

                        for (int x = 0; x < groupsArray.length(); x++) {

                            JSONObject groupObj = groupsArray.getJSONObject(x);
                            HashMap<String, String> groupData = new HashMap<>();

                            // Every key is copied as a string, so nested objects or arrays end up
                            // as their JSON text.
                            Iterator<?> keys = groupObj.keys();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();

                                try {
                                    String value = groupObj.get(key).toString();
                                    groupData.put(key, value);
                                } catch (JSONException ignored) {
                                }
                            }
                            groupList.add(groupData);
                        }
                        populateList(groupList);
                    }
                }

            } catch (Exception e) {
                // Any failure while parsing replaces the server's error with this generic message.
                error = "خطأ اثناء قراءة البيانات";
            }

        } else {
            error = "خطأ: يجب الاتصال بالانترنت";
        }

        if (!error.equals("")) {
            showError(error);
        }

    }

    /**
     * Shows the fixed entries and the received groups in the list.
     *
     * @param groups groups received from the server
     */
    public void populateList(ArrayList<HashMap<String, String>> groups) {
        this.groups = groups;
        // An empty group list leaves both the list and the arrays untouched, so even the fixed
        // entries are not shown.
        if (groups.size() > 0) {
            // Three slots more than the groups: two in front and one at the end. For example, 4
            // groups give 7 entries, with the groups at positions 2 to 5 and the last fixed entry
            // at 6.
            groupNames = new String[groups.size() + 3];
            groupTypes = new String[groups.size() + 3];
            groupIds = new String[groups.size() + 3];

            //موصل رصيد المكالمات
            groupNames[0] = "رصيد وباقات يمن موبايل مباشر";
            // The type values "0", "10000" and "1000" are markers matched in the click listener;
            // received groups use their own id as the type.
            groupTypes[0] = "0";
            groupIds[0] = "";

            //كبينة ارضي
            groupNames[1] = "الهاتف الثابت والنت الارضي مباشر";
            groupTypes[1] = "10000";
            groupIds[1] = "";

            //كروب ديناميك
            int x = 2;
            for (HashMap<String, String> group : groups) {
                groupNames[x] = group.get("group_name");
                groupTypes[x] = group.get("id");
                groupIds[x] = group.get("group_ids");
                x++;
            }

            // After the loop x equals groups.size() + 2, which is the last slot.
            groupNames[x] = "تحويل رصيد من التأمين";
            groupTypes[x] = "1000";
            groupIds[x] = "";

            //العرض في القائمة
            ArrayAdapter<String> adp = new ArrayAdapter<>(this, R.layout.item_group, groupNames);
            groupsList.setAdapter(adp);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        setTitle("اختر احدى المجموعات");

        //ربط العناصر
        resultText = (TextView) findViewById(R.id.txt_error_notes);

        groupsList = (ListView) findViewById(R.id.listview);
        groupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();

                //ارسال قيمة العنصر المختار لصفحة الخدمة
                intent.putExtra("ids", groupIds[i]);
                intent.putExtra("name", groupNames[i]);

                // the received groups start at position 2 of the list
                String network = null;
                // This skips the two leading fixed entries and the trailing one, so network stays
                // null for them.
                if (i >= 2 && i - 2 < groups.size()) {
                    network = groups.get(i - 2).get("group_network");
                }

                //موصل رصيد المكالمات
                if (groupTypes[i].equals("0")) {
                    intent.setClass(GroupsActivity.this, PaidActivity.class);

                } else if (groupTypes[i].equals("1000")) {
                    intent.setClass(GroupsActivity.this, TransferActivity.class);
                }

                //كبينة ارضي
                else if (groupTypes[i].equals("10000")) {
                    intent.setClass(GroupsActivity.this, AdslActivity.class);
                }


                //واي فاي
                else if ((network != null && network.equals("kabinawifi"))) {
                    intent.setClass(GroupsActivity.this, KabinaWifi.class);

                } else {
                    intent.setClass(GroupsActivity.this, ServiceActivity.class);
                }
                GroupsActivity.this.startActivity(intent);
            }
        });


        //loadding
        loadGroups();
    }


}
