/*
 * Runs the transfer screen. It shows the user's balance, loads a list of apps from the server,
 * lets the user pick one in a searchable dialog and sends a two-step transfer to a client account.
 * onCreate binds the inputs and starts the balance and apps requests. Every ServerTask reports
 * back to onResponse, which routes the JSON reply by its request name. A transfer first goes out
 * as "transferdtlmn", whose reply fills a confirmation dialog. The dialog's confirm button repeats
 * the request as "transferex", and that reply clears the form. selectedAppId, apps and sendButton
 * are state shared between the dialogs, the requests and the replies.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class KhaznaActivity extends AppCompatActivity implements ResponseListener {

    private TextView balanceView;
    private LinearLayout appsContainer;
    /**
     * Sent as "isserver" only by loadBalance. Both load methods reset it to "0", so any later
     * balance request sends "0" unless something sets it again.
     */
    private String isServer = "0";
    private EditText appNameInput;
    private EditText clientIdInput;
    private EditText amountInput;
    private EditText payanInput;
    private Button sendButton;
    /**
     * An empty string means no app is chosen, and sendTransfer refuses to send in that case. Row
     * clicks in the picker set it, and the final transfer reply clears it.
     */
    private String selectedAppId = "";
    /**
     * Stays null until a "getapps" reply arrives. Each map must hold "app_name" and "id", which
     * the picker rows read.
     */
    private ArrayList<HashMap<String, String>> apps;
    /**
     * Picker rows cancel this dialog on click, so openDialog must have built it before any row
     * exists.
     */
    private Dialog appsDialog;
    /**
     * Holds the extras of the latest reply. Only the "getbalance" branch reads it, to decide
     * whether to cache the reply.
     */
    private String[] balanceArgs;

    /**
     * Posts to android/getBalance under the name "getbalance". onResponse writes the reply's
     * "success" value into balanceView.
     */
    public void loadBalance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServer);
        isServer = "0";
        String[] pair = ApiUtil.makePair("android/getBalance", "POST");
        ServerTask sTask = new ServerTask(KhaznaActivity.this, params, null, null, "getbalance");
        sTask.resultListener = KhaznaActivity.this;
        sTask.execute(pair);
    }

    /**
     * Posts to android/getApps under the name "getapps", sending serverFlag rather than the
     * isServer field. onResponse stores the parsed list in apps.
     */
    public void loadApps(String serverFlag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "dtlmn");
        params.put("isserver", serverFlag);
        isServer = "0";
        String[] pair = ApiUtil.makePair("android/getApps", "POST");
        ServerTask sTask = new ServerTask(KhaznaActivity.this, params, null, null, "getapps");
        sTask.resultListener = KhaznaActivity.this;
        sTask.execute(pair);
    }

    /**
     * Handles the reply to every request started in this activity. The reply must be JSON with
     * "success" and "error" keys, because a missing key throws into the catch below. A non-empty
     * "error" value is shown as an alert, and the network check is made when the reply arrives,
     * not when the request is sent.
     */
    @Override
    public void onResponse(String result, String requestName, String... extras) {
        balanceArgs = extras;
        String message = "";
        if (ApiUtil.isNetworkAvailable(this)) {
            try {
                JSONObject jObj = new JSONObject(result);
                String success = jObj.getString("success");
                message = jObj.getString("error");
                if (message.isEmpty()) {
                    if (requestName.equals("getbalance")) {
                        balanceView.setText(success);
                        // The raw reply is cached under the key "getbalance" only when the first
                        // extra is "0".
                        if (balanceArgs != null)
                            if (balanceArgs[0].equals("0")) ApiUtil.savePref(this, requestName, result);

                        // Returning here skips the button re-enable and the toast at the end,
                        // which a successful balance reply does not need.
                        return;
                    }
                    // Replaces the whole list; the next openDialog or filterApps call shows the
                    // new entries.
                    if (requestName.equals("getapps")) apps = ApiUtil.jsonToList(jObj);

                    if (requestName.equals("transferdtlmn")) {

                        // Builds the confirmation text as labelled lines: the chosen app name, the
                        // server's "toname", the entered amount, the server's "prcnt" and a total.
                        String info = "\u0627\u0644\u062a\u0637\u0628\u064a\u0642/ " + appNameInput.getText() + "\n";
                        info += "\u0625\u0644\u0649 \u062d\u0633\u0627\u0628/ " + jObj.get("toname") + "\n";
                        info += "\u0627\u0644\u0645\u0628\u0644\u063a/ " + amountInput.getText() + "\n";
                        info += "\u0627\u0644\u0639\u0645\u0648\u0644\u0629/ " + jObj.get("prcnt") + "\n";
                        // The total is prcnt plus amount as a double, so "5" and "100" give 105.0.
                        // A value that does not parse throws to the catch, and the generic error
                        // toast is shown.
                        double fee = Double.parseDouble(jObj.get("prcnt").toString());
                        fee += Double.parseDouble(amountInput.getText().toString());
                        info += "\u0627\u0644\u0625\u062c\u0645\u0627\u0644\u064a/ " + fee + "\n";
                        showNoteDialog(info);
                        if (sendButton != null) sendButton.setEnabled(true);

                    }
                    // Reply to the final step: shows the server text, then clears the selection
                    // and all four inputs so the next transfer starts empty.
                    if (requestName.equals("transferex")) {
                        ApiUtil.showAlert(this, "", success);
                        selectedAppId = "";
                        appNameInput.setText("");
                        clientIdInput.setText("");
                        amountInput.setText("");
                        payanInput.setText("");
                        if (jObj.has("userbalance")) {
                            String uBalance = jObj.getString("userbalance");
                            if (!uBalance.equals("")) ApiUtil.showBalance(this, uBalance, balanceView);

                        }
                    }
                    // Runs for every successful reply that reaches this point, including
                    // "transferex" after its own block above, and updates the balance from a
                    // non-empty "userbalance".
                    if (jObj.has("userbalance")) {
                        String uBalance = jObj.getString("userbalance");
                        if (!uBalance.equals("")) ApiUtil.showBalance(this, uBalance, balanceView);

                    }
                }else ApiUtil.showAlert(KhaznaActivity.this, "", message);
            } catch (Exception e) {
                // Any parse error or missing key ends here; setting message makes the toast below
                // show it.
                message = "\u062e\u0637\u0623 \u0627\u062b\u0646\u0627\u0621 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
            }
        } else message = "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0627\u0646\u062a\u0631\u0646\u062a";

        // Re-enables the send button after every confirmation reply, failed or not, since
        // sendTransfer disabled it.
        if (requestName.equals("transferdtlmn")) {
            if (sendButton != null) sendButton.setEnabled(true);
        }
        // The toast shows only when message is set: by a server error (alongside its alert), by an
        // exception, or by a missing network.
        if (!message.isEmpty()) Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();

    }

    /**
     * A step of "confirm" sends the first request, "transferdtlmn", with action "dtlmn" and
     * disables the button. Any other value sends "transferex" with no action. Both go to
     * android/transferEx with the same fields, which are read fresh from the inputs on each call.
     */
    public void sendTransfer(String step) {
        String clcid = clientIdInput.getText().toString();
        String amount = amountInput.getText().toString();
        String note = payanInput.getText().toString();

        // The checks run in order: app, client id, then amount, and each one stops at the first
        // empty value. The note may be empty.
        if (selectedAppId.equals("")) {
            ApiUtil.showAlert(this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u062e\u062a\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642");
            return;
        }

        if (clcid.equals("")) {
            ApiUtil.showAlert(this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u0643\u062a\u0628 \u0631\u0642\u0645 \u062d\u0633\u0627\u0628 \u0627\u0644\u0639\u0645\u064a\u0644");
            return;
        }

        if (amount.equals("")) {
            ApiUtil.showAlert(this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u0643\u062a\u0628 \u0627\u0644\u0645\u0628\u0644\u063a");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        String requestName = "transferex";
        if (step.equals("confirm")) {
            params.put("action", "dtlmn");
            requestName = "transferdtlmn";
            if (sendButton != null) sendButton.setEnabled(false);
        }
        params.put("tocid", clcid);
        params.put("appid", selectedAppId);
        params.put("amount", amount);
        params.put("payan", note);
        params.put("isserver", "1");

        String[] pair = ApiUtil.makePair("android/transferEx", "POST");
        ServerTask sTask = new ServerTask(this, params, null, null, requestName);
        sTask.resultListener = this;
        sTask.execute(pair);
    }

    /**
     * Shows the confirmation text in a popup. The cancel button only dismisses it, and the confirm
     * button sends the final request. The third button in the layout is hidden.
     */
    public void showNoteDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(KhaznaActivity.this);
        View rowView = this.getLayoutInflater().inflate(R.layout.custom_popup_note_two, null);
        TextView infoTextView = (TextView) rowView.findViewById(R.id.txtnotepopup);
        infoTextView.setText(info);

        builder.setCancelable(true);
        builder.setView(rowView);
        builder.create();
        final android.app.AlertDialog dialogCustom = builder.show();
        final Button clsbtn = (Button) rowView.findViewById(R.id.btnclose);
        clsbtn.setText("\u0625\u0644\u063a\u0627\u0621");
        clsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogCustom.dismiss();
            }
        });

        final Button cnfbtn = (Button) rowView.findViewById(R.id.btncopy);
        cnfbtn.setText("\u0645\u0648\u0627\u0641\u0642");
        cnfbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing "" makes sendTransfer send "transferex", using whatever the inputs hold
                // when this is clicked.
                sendTransfer("");
                dialogCustom.dismiss();
            }
        });

        Button sendBtn = (Button) rowView.findViewById(R.id.btnsend);
        sendBtn.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the picker rows from apps, keeping only names that contain q. The match is
     * case-sensitive, and an empty q keeps every app. It writes into the appsContainer of the
     * dialog most recently opened.
     */
    public void filterApps(String q) {
        appsContainer.removeAllViews();
        if (apps != null) {
            if (apps.size() > 0) {
                for (int i = 0; i < apps.size(); i++) {
                    View rowView = KhaznaActivity.this.getLayoutInflater().inflate(R.layout.item_khazna_app, null);
                    RadioButton chkbox = (RadioButton) rowView.findViewById(R.id.chkbox);
                    final String appName = apps.get(i).get("app_name");
                    if (!appName.contains(q)) continue;

                    chkbox.setText(appName);
                    final String appId = apps.get(i).get("id");
                    // Choosing a row stores its id, shows its name in the form and closes the
                    // picker.
                    chkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedAppId = appId;
                            appNameInput.setText(appName);
                            appsDialog.cancel();
                        }
                    });
                    // Re-checks the app that was chosen before, so reopening or filtering keeps
                    // the selection visible.
                    if (selectedAppId.equals(appId)) chkbox.setChecked(true);

                    appsContainer.addView(rowView);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The views must be bound before the two requests start, since their replies write into
     * balanceView and the inputs. sendButton is not bound here; send sets it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_khazna);
        ApiUtil.setupActionBar(this, "\u0627\u0644\u062e\u0632\u0646\u0629", "");
        this.balanceView = (TextView) findViewById(R.id.txtclntname);
        this.appNameInput = (EditText) findViewById(R.id.appname);
        this.clientIdInput = (EditText) findViewById(R.id.cid);
        this.amountInput = (EditText) findViewById(R.id.amount);
        this.payanInput = (EditText) findViewById(R.id.payan);
        loadBalance();
        loadApps("1");
    }

    /**
     * Builds a fresh picker on each call and points appsContainer at its list, so filterApps draws
     * into this dialog. The first fill is the same as filterApps with no filter, and it shows
     * nothing if apps has not loaded yet.
     */
    public void openDialog(View btnView) {
        appsDialog = new Dialog(this);
        appsDialog.setContentView(R.layout.layout_khazna_apps);
        final EditText inSearch = (EditText) appsDialog.findViewById(R.id.inputsearch);
        appsContainer = (LinearLayout) appsDialog.findViewById(R.id.linapps);
        inSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence st, int start, int before, int count) {
                String s = inSearch.getText().toString();
                filterApps(s);
            }

            @Override
            public void afterTextChanged(Editable st) {
            }
        });
        appsContainer.removeAllViews();
        if (apps != null) {
            if (apps.size() > 0) {
                for (int i = 0; i < apps.size(); i++) {
                    View rowView = KhaznaActivity.this.getLayoutInflater().inflate(R.layout.item_khazna_app, null);
                    RadioButton chkbox = (RadioButton) rowView.findViewById(R.id.chkbox);
                    final String appName = apps.get(i).get("app_name");
                    chkbox.setText(appName);
                    final String appId = apps.get(i).get("id");
                    chkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedAppId = appId;
                            appNameInput.setText(appName);
                            appsDialog.cancel();
                        }
                    });
                    if (selectedAppId.equals(appId)) chkbox.setChecked(true);

                    appsContainer.addView(rowView);
                }
            }
        }
        appsDialog.setTitle("\u0627\u062e\u062a\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642");
        appsDialog.show();
    }

    /**
     * Keeps the clicked button so the confirmation reply can re-enable it.
     */
    public void send(View btnView) {
        sendButton = (Button) btnView;
        sendTransfer("confirm");
    }

}
