package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Form for one operation (extras op_id, op_name, op_fields, or opitem_id to edit). ServerTask
 * routes its replies to the listener (twice: once routed, once from the generic branch), writes
 * resultText for addeditop, shows progressView and hides formView while loading, and for
 * getDataItem stores the row in operationValues and calls fillFields on a new instance, so
 * fillFields may only use statics. The action bar refresh uses action "submit".
 * An edited operation's row carries its field names in operation_fields. Opened without fields
 * (TransferActivity, MsendActivity from a tile or group), it builds the form from the service
 * whose servtype opens it in ServiceActivity.
 */
public class OperationActivity extends AppCompatActivity implements ResponseListener {
    public static TextView resultText;
    public static HashMap<String, String> operationValues;
    public static View progressView;
    public static View formView;
    /**
     * One EditText per field name, tagged with the name.
     */
    public static LinearLayout fieldsLayout;
    /**
     * The defaults are "", and extra() turns a missing extra into "", so these are never null.
     */
    private String opId = "", opName = "", itemId = "";
    private String serverFlag = "0";
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        opId = extra("op_id");
        opName = extra("op_name");
        itemId = extra("opitem_id");
        // The title falls back from op_name to the "name" extra, and then to a fixed label.
        String title = !opName.equals("") ? opName : !extra("name").equals("") ? extra("name") : "العملية";
        setTitle(title);
        // Subclasses reuse this screen. Only MsendActivity gets its own refresh action.
        ApiUtil.setupActionBar(this, title, this instanceof MsendActivity ? "sendmoney" : "submit");
        progressView = findViewById(R.id.progressop);
        formView = findViewById(R.id.linform);
        fieldsLayout = (LinearLayout) findViewById(R.id.linfields);
        resultText = (TextView) findViewById(R.id.txtresultop);
        submitButton = (Button) findViewById(R.id.btnsubmitop);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // operationValues is static and would otherwise still hold the previous screen's row.
        operationValues = null;
        // Fields come from op_fields first. When editing, the item's row supplies them if there
        // are none. Otherwise the services are looked up.
        addFields(extra("op_fields"));
        if (!itemId.equals("")) {
            loadItem();
        } else if (fieldsLayout.getChildCount() == 0) {
            loadFields();
        }
    }

    /**
     * Asks for the services as ServiceActivity does (the "ids" extra, "" for all).
     */
    private void loadFields() {
        HashMap<String, String> params = new HashMap<String, String>();
        // An empty ids value asks for all services.
        params.put("ids", extra("ids"));
        params.put("isservices", "1");
        params.put("isserver", "1");
        ServerTask task = new ServerTask(this, params, null, null, "getfieldsop");
        task.resultListener = this;
        task.execute(ApiUtil.makePair("android/getOps", "POST"));
    }

    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Adds one field per comma-separated name.
     */
    private void addFields(String names) {
        // For example, "amount, phone,," gives two fields, tagged "amount" and "phone". Blank
        // pieces are skipped.
        for (String name : names.split(",")) {
            if (!name.trim().equals("")) {
                EditText field = new EditText(this);
                // The trimmed name is both the param key in submit and the suffix that fillFields
                // reads.
                field.setTag(name.trim());
                field.setHint(name.trim());
                fieldsLayout.addView(field);
            }
        }
    }

    private void loadItem() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("opitem_id", itemId);
        params.put("loaddetail", "1");
        params.put("isserver", serverFlag);
        // Only the load started by a refresh goes to the server; later loads send "0".
        serverFlag = "0";
        ServerTask task = new ServerTask(this, params, null, null, "getDataItem");
        task.resultListener = this;
        task.execute(ApiUtil.makePair("android/getData", "POST"));
    }

    /**
     * Sends every field under its name, the operation, and the item when editing.
     */
    public void submit() {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            EditText field = (EditText) fieldsLayout.getChildAt(i);
            // The fields go in first, so op_id, op_name, opitem_id and isserver below overwrite
            // any field with the same name.
            params.put((String) field.getTag(), field.getText().toString());
        }
        params.put("op_id", opId);
        params.put("op_name", opName);
        if (!itemId.equals("")) {
            params.put("opitem_id", itemId);
        }
        params.put("isserver", "1");
        resultText.setText("");
        // ServerTask gets the button. For addeditop, onResponse enables it again and restores its
        // text.
        ServerTask task = new ServerTask(this, params, null, submitButton, "addeditop");
        task.resultListener = this;
        task.execute(ApiUtil.makePair("android/addEditOp", "POST"));
    }

    /**
     * Puts the row's opitem_<name> value into each field.
     */
    public void fillFields(HashMap<String, String> row) {
        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            EditText field = (EditText) fieldsLayout.getChildAt(i);
            // For example, a field tagged "amount" reads "opitem_amount". A missing key leaves the
            // field as it is.
            String value = row.get("opitem_" + field.getTag());
            if (value != null) {
                field.setText(value);
            }
        }
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        // The form is shown again before parsing, so even an unreadable reply leaves it usable.
        progressView.setVisibility(View.GONE);
        formView.setVisibility(View.VISIBLE);
        if (action.equals("addeditop")) {
            submitButton.setEnabled(true);
            submitButton.setText("تقديم");
        }
        try {
            JSONObject object = new JSONObject(response);
            String error = object.getString("error");
            if (!error.equals("")) {
                resultText.setText(error);
            } else if (action.equals("addeditop")) {
                resultText.setText(object.getString("success"));
            } else if (action.equals("getDataItem")) {
                // Only the first row is used. An empty or absent list throws and shows the read
                // error.
                operationValues = ApiUtil.jsonToList(object).get(0);
                // Fields come from the row only when the extras gave none. Otherwise the existing
                // fields are just filled.
                if (fieldsLayout.getChildCount() == 0) {
                    addFields(operationValues.get("operation_fields"));
                }
                fillFields(operationValues);
            } else if (action.equals("getfieldsop")) {
                // TransferActivity matches "transferin" and MsendActivity matches the saved
                // op_send_money. A plain OperationActivity gets "", which never matches.
                String servtype = this instanceof TransferActivity ? "transferin"
                        : this instanceof MsendActivity ? ApiUtil.getGeneralPref(this, "op_send_money") : "";
                for (HashMap<String, String> service : ApiUtil.jsonToList(object)) {
                    // The child-count check makes the first matching service win. Later matches
                    // are skipped.
                    if (fieldsLayout.getChildCount() == 0 && !servtype.equals("") && servtype.equals(service.get("servtype"))) {
                        opId = service.get("operation_id");
                        opName = service.get("operation_name");
                        addFields(service.get("operation_fields"));
                    }
                }
                // This covers no match, and a match whose field list is blank.
                if (fieldsLayout.getChildCount() == 0) {
                    resultText.setText("لا توجد بيانات لهذه العملية");
                }
            }
        } catch (Exception e) {
            resultText.setText("خطأ اثناء قراءة البيانات");
        }
    }

    @Override
    public void onStatus(String status, String action) {
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar): reloads the edited
     * operation from the server, or empties a new one's fields.
     */
    public void refreshMyData() {
        if (!itemId.equals("")) {
            serverFlag = "1";
            loadItem();
        } else {
            // A new operation's fields are cleared locally; nothing is requested.
            for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
                ((EditText) fieldsLayout.getChildAt(i)).setText("");
            }
            resultText.setText("");
        }
    }
}
