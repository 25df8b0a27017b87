/*
 * Screen that lists the device identifiers linked to the user's account and lets the user add or
 * remove them through server calls. onCreate builds the views and calls loadDevices; loadDevices,
 * addDevice and each row's delete confirmation start a ServerTask tagged with an action name and
 * set this activity as its listener, so every reply comes back through onResponse, which switches
 * on that name. Replies update devicesLayout: a fetched list rebuilds it, an added number is
 * inserted at the top, and a confirmed deletion removes the row remembered in viewToDelete. Errors
 * and unreadable replies are shown as alerts or toasts.
 */
package velnovia.gharasimobile.settings;

import velnovia.gharasimobile.R;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyDevicesActvity extends AppCompatActivity implements ResponseListener {
    private EditText deviceNumberInput;
    private DbHelper deviceHelper;
    private String status = "0";

    private LinearLayout devicesLayout;
    private String[] lastArgs;
    /**
     * Row whose deletion was last confirmed; onResponse removes it when the server reports
     * success. Only one row is held, so a second confirmation before the first reply replaces it.
     */
    private View viewToDelete;

    /**
     * Must run after setContentView, since findViewById looks up views in that layout.
     */
    public void initViews() {

        ApiUtil.setupActionBar(this, "الاجهزة المؤكدة", "mydevicesallow");

        deviceHelper = new DbHelper(this);
        devicesLayout = (LinearLayout) findViewById(R.id.linparent);
        deviceNumberInput = (EditText) findViewById(R.id.dvnum);
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        lastArgs = extra;

        String msg = "";

        // The reply must be JSON holding both success and error strings; bad JSON or a missing key
        // throws and is reported by the catch below as a read error.
        try {
            JSONObject json = new JSONObject(response);
            String successMessage = json.getString("success");
            String error = json.getString("error");
            msg = error;
            // An empty error string means success, so msg stays empty and no toast is shown.
            if (error.equals("")) {

                if (action.equals("getmydevices")) {
                    showDevices(ApiUtil.jsonToList(json));
                }
                // On success the row saved in viewToDelete is removed; a null value leaves the
                // list unchanged.
                if (action.equals("delmydevice")) {
                    ApiUtil.showAlert(this, "", successMessage);
                    if (viewToDelete != null) {
                        try {
                            devicesLayout.removeView(viewToDelete);
                        } catch (Exception e) {
                        }
                    }
                }
                // The number is read from the input field when the reply arrives, not when the
                // request was sent, then shown as a new top row before the field is cleared.
                if (action.equals("setmedevice")) {
                    ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> device = new HashMap<String, String>();
                    device.put("num", deviceNumberInput.getText().toString());
                    devices.add(device);
                    insertDevices(devices);
                    deviceNumberInput.setText("");

                    ApiUtil.showAlert(this, "", successMessage);
                }


            } else {
                // A failed add or delete gets an alert and, through msg, a toast as well; a failed
                // fetch gets only the toast.
                if (action.equals("delmydevice") || action.equals("setmedevice")) {
                    ApiUtil.showAlert(this, "", error);
                }
            }
        } catch (Exception ee) {
            msg = "خطأ اثناء قراءة البيانات";
        }
        if (!msg.equals("")) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Replaces all rows with the given list in order; a null or empty list keeps the current rows
     * and shows a toast instead.
     */
    public void showDevices(ArrayList<HashMap<String, String>> list) {

        if (list != null && list.size() > 0) {

            LayoutInflater inflater = getLayoutInflater();
            devicesLayout.removeAllViews();

            for (int i = 0; i < list.size(); i++) {
                final String dvNum = list.get(i).get("num");

                final View itemDevice = inflater.inflate(R.layout.item_my_device, null);

                final TextView btndelete = (TextView) itemDevice.findViewById(R.id.btndelete);
                final TextView tvnumcard = (TextView) itemDevice.findViewById(R.id.tvnumcard);

                // 32-character identifiers belong to web sessions, others to the app
                String dvtype = "تطبيق";
                // e.g. a 32-character identifier is labelled web, while a 15-character one is
                // labelled app.
                if (dvNum.length() == 32) {
                    dvtype = "ويب";
                }
                tvnumcard.setText("الرقم: " + dvNum + " النوع: " + dvtype);

                // The button first asks for confirmation; only the positive button sends
                // delmydevice with this row's number, and the row stays until the server confirms.
                btndelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MyDevicesActvity.this)
                                .setTitle("حذف")

                                .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")
                                .setIcon(R.drawable.ic_warning)
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saved before the request so onResponse knows which row
                                        // to drop.
                                        viewToDelete = itemDevice;
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("isserver", "1");
                                        params.put("dv", dvNum);

                                        String[] url = ApiUtil.makePair("android/delmydevice", "POST");
                                        ServerTask task = new ServerTask(MyDevicesActvity.this, params, null, null, "delmydevice");
                                        task.resultListener = MyDevicesActvity.this;
                                        task.execute(url);
                                    }
                                })
                                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                devicesLayout.addView(itemDevice);

            }
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Input that is empty or shorter than five characters, e.g. "1234", is refused with an alert
     * and no request is sent.
     */
    public void addDevice(View view) {
        String num = deviceNumberInput.getText().toString();
        if (num.equals("") || num.length() < 5) {
            ApiUtil.showAlert(this, "", "اكتب رقم الجهاز من فضلك");
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", "1");
        params.put("dv", num);
        status = "0";

        String[] url = ApiUtil.makePair("android/setMeDevice", "POST");
        // The action tag setmedevice makes onResponse add the new row on success.
        ServerTask task = new ServerTask(this, params, null, null, "setmedevice");
        task.resultListener = MyDevicesActvity.this;
        task.execute(url);
    }

    public void loadDevices() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", "1");
        status = "0";

        // Fetches the full list; a successful reply rebuilds devicesLayout through showDevices.
        String[] url = ApiUtil.makePair("android/getMyDevices", "POST");
        ServerTask task = new ServerTask(this, params, null, null, "getmydevices");
        task.resultListener = MyDevicesActvity.this;
        task.execute(url);
    }

    /**
     * Like showDevices but adds rows without clearing the layout, and labels them without the app
     * or web type.
     */
    public void insertDevices(ArrayList<HashMap<String, String>> list) {

        if (list != null && list.size() > 0) {

            LayoutInflater inflater = getLayoutInflater();

            for (int i = 0; i < list.size(); i++) {
                final String dvNum = list.get(i).get("num");


                final View itemDevice = inflater.inflate(R.layout.item_my_device, null);

                final TextView btndelete = (TextView) itemDevice.findViewById(R.id.btndelete);
                final TextView tvnumcard = (TextView) itemDevice.findViewById(R.id.tvnumcard);
                tvnumcard.setText("الرقم: " + dvNum);

                btndelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MyDevicesActvity.this)
                                .setTitle("حذف")
                                .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")
                                .setIcon(R.drawable.ic_warning)
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        viewToDelete = itemDevice;
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("isserver", "1");
                                        params.put("dv", dvNum);

                                        String[] url = ApiUtil.makePair("android/delmydevice", "POST");
                                        ServerTask task = new ServerTask(MyDevicesActvity.this, params, null, null, "delmydevice");
                                        task.resultListener = MyDevicesActvity.this;
                                        task.execute(url);

                                    }
                                })
                                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                // Each row is inserted at index 0, so a list [a, b] ends up with b above a, and
                // new rows appear above existing ones.
                devicesLayout.addView(itemDevice, 0);

            }
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before initViews, whose lookups depend on it, and loadDevices
        // needs the devicesLayout that initViews assigns.
        setContentView(R.layout.activity_my_devices_actvity);
        initViews();
        loadDevices();

    }
}
