/*
 * Builds the settings screen, whose labels and toggles show the stored preferences and whose click
 * handlers change them. Passcode changes go through two dialogs: the on/off toggle records the
 * wanted state in passcodeFlag and then opens openDialog, which saves nothing until the passcode
 * is confirmed; openDialogt changes an existing passcode. Logout, logout-all and device
 * registration post through ServerTask with this activity as listener, and onResponse tells the
 * replies apart by the flag string given to each task. A barcode scan returns through
 * onActivityResult, and its contents are sent to registerDevice. Both dialogs write into the
 * shared resultLabel field, so it points at whichever dialog was built last.
 */
package velnovia.gharasimobile.settings;

import velnovia.gharasimobile.LoginActivity;
import velnovia.gharasimobile.NumberDevice;
import velnovia.gharasimobile.R;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each ServerTask created here gets this activity as its resultListener; onResponse branches on
 * the same flag strings ("logout", "setmedevice") that are passed as the last constructor
 * argument.
 */
public class SettingsActivity extends AppCompatActivity implements ResponseListener{
    private TextView fingerprintLabel,
            passcodeLabel, changePasscodeLabel, autoLogoutLabel, logoutLabel, logoutAllLabel,
            resultLabel, devicesLabel, barcodeLabel, confirmDeviceLabel;

    private ToggleButton fingerToggle, passcodeToggle, autoLogoutToggle;
    /**
     * resultLabel is reassigned each time a dialog is built, so messages go to the label of the
     * dialog created most recently.
     */
    private Dialog passcodeDialog, changePasscodeDialog;
    private Typeface typeface;
    /**
     * "1" means the user is turning the passcode on and "0" means off; it stays "" until the
     * toggle is first clicked, and with "" the confirm path in openDialog takes the off branch.
     */
    private String passcodeFlag = "";

    public void setupViews() {

        try{
            // Any exception here, such as a null action bar, is ignored so the rest of the screen
            // still builds.
            getSupportActionBar().hide();
        }catch (Exception ex){}
        // Each label gets this icon font and its text from a string resource looked up by name, so
        // the label shows an icon glyph rather than words.
        typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        //fingerprint label
        fingerprintLabel = (TextView) findViewById(R.id.fingprint);
        fingerprintLabel.setTypeface(typeface);
        fingerprintLabel.setText(ApiUtil.getStringResource(this, "fa_check_circle"));
        //change passcode label
        changePasscodeLabel = (TextView) findViewById(R.id.chngpasscode);
        changePasscodeLabel.setTypeface(typeface);
        changePasscodeLabel.setText(ApiUtil.getStringResource(this, "fa_unlock"));
        //passcodeLabel
        passcodeLabel = (TextView) findViewById(R.id.tpasscode);
        passcodeLabel.setTypeface(typeface);
        passcodeLabel.setText(ApiUtil.getStringResource(this, "fa_lock"));

        //passcode toggle
        passcodeToggle = (ToggleButton) findViewById(R.id.passcode);
        //autologout label
        autoLogoutLabel = (TextView) findViewById(R.id.tautologout);
        autoLogoutLabel.setTypeface(typeface);
        autoLogoutLabel.setText(ApiUtil.getStringResource(this, "fa_share_square_o"));
        //autologout toggle
        autoLogoutToggle = (ToggleButton) findViewById(R.id.autologoutb);

        //logout
        logoutLabel = (TextView) findViewById(R.id.tlogout);
        logoutLabel.setTypeface(typeface);
        logoutLabel.setText(ApiUtil.getStringResource(this, "fa_mail_reply"));
        //logout all
        logoutAllLabel = (TextView) findViewById(R.id.tlogoutall);
        logoutAllLabel.setTypeface(typeface);
        logoutAllLabel.setText(ApiUtil.getStringResource(this, "fa_reply_all"));

        devicesLabel = (TextView) findViewById(R.id.tdevices);
        devicesLabel.setTypeface(typeface);
        devicesLabel.setText(ApiUtil.getStringResource(this, "fa_mobile"));

        barcodeLabel = (TextView) findViewById(R.id.treadbarcde);
        barcodeLabel.setTypeface(typeface);
        barcodeLabel.setText(ApiUtil.getStringResource(this, "fa_barcode"));

        confirmDeviceLabel = (TextView) findViewById(R.id.tcnfrmdvs);
        confirmDeviceLabel.setTypeface(typeface);
        confirmDeviceLabel.setText(ApiUtil.getStringResource(this, "fa_tablet"));
        //fingr print
        fingerToggle = (ToggleButton) findViewById(R.id.finger);
        // Only the exact stored value "1" shows a toggle as on; "0", "" or any other value shows
        // it off.
        if (ApiUtil.getGeneralPref(this,"isfinger").equals("1"))
            fingerToggle.setChecked(true);
        else
            fingerToggle.setChecked(false);
        //passcode
        if (ApiUtil.getGeneralPref(this,"ispass_code").equals("1"))
            passcodeToggle.setChecked(true);
        else
            passcodeToggle.setChecked(false);
        //autologout
        if (ApiUtil.getGeneralPref(this,"isauto_logout").equals("1"))
            autoLogoutToggle.setChecked(true);
        else
            autoLogoutToggle.setChecked(false);

    }
    /**
     * Posts the scanned contents under the key "dv"; the reply comes back to onResponse with the
     * flag "setmedevice" and is shown as an alert.
     */
    public void registerDevice(String dv){
        HashMap<String,String> params =new HashMap<String, String>();
        params.put("dv",dv);
        String[] aPair = ApiUtil.makePair("android/setMeDevice", "POST");
        ServerTask serverTask = new ServerTask(SettingsActivity.this,params,null,null,"setmedevice");
        serverTask.resultListener = this;
        serverTask.execute(aPair);
    }
    @Override
    public void onResponse(String result, String flg, String... params) {
        JSONObject json;
        String res ="", error = "";
        try{
            // Both "success" and "error" must be present, or getString throws and the catch block
            // supplies a generic error. For example, {"success":"done","error":""} under "logout"
            // clears prefs and opens login, while under "setmedevice" it alerts "done" with the
            // web-link hint.
            json = new JSONObject(result);
            res = json.getString("success");
            error = json.getString("error");

            if (!res.equals("")) {
                if (flg.equals("logout")) {
                    Toast.makeText(this, res+" ", Toast.LENGTH_LONG).show();
                    // Clearing this file removes every stored setting, including the passcode, the
                    // finger and auto-logout flags and the session, so the next login starts from
                    // defaults.
                    ApiUtil.prefs = this.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = ApiUtil.prefs.edit();
                    editor.clear();
                    editor.apply();
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    // The login screen starts a new task, so no signed-in screen stays behind it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            } else
                if (flg.equals("logout")) {
                    // A failed logout only shows the server's error; the stored prefs stay as they
                    // were, so the user remains signed in.
                    Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
                }

        } catch (Exception ex) {
            // Any parse failure lands here. The alert below skips the "logout" flag, so a logout
            // reply shows the error as its other replies do.
            error ="خطأ اثنا محاولة الحصول على البيانات!";
            if (flg.equals("logout"))
                Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
        }
        // Every reply whose flag is not "logout" (here only "setmedevice") ends in exactly one
        // alert, which shows the error when there is one and the success text otherwise.
        if (!flg.equals("logout")) {
            if (!error.equals(""))
                ApiUtil.showAlert(this, "", error);
            else
                ApiUtil.showAlert(this, "", res + " يمكنك الان الدخول لحسابك عبر رابط الويب المؤكد");
        }
    }

    /**
     * Opens the NumberDevice screen; the View parameter lets this be wired as a click handler.
     */
    public void gotocnfrmdvs(View vw) {
        Intent intent = new Intent();
        intent.setClass(this, NumberDevice.class);
        startActivity(intent);
    }
    public void gotodevices(View vw) {
        Intent intent = new Intent();
        intent.setClass(this, MyDevicesActvity.class);
        startActivity(intent);
    }

    /**
     * Sends no parameters, and the reply is handled under the "logout" flag.
     */
    public void logout(View vw) {
        HashMap<String,String> params =new HashMap<String, String>();
        String[] aPair = ApiUtil.makePair("android/logout", "POST");
        ServerTask serverTask = new ServerTask(SettingsActivity.this,params,null,null,"logout");
        serverTask.resultListener = this;
        serverTask.execute(aPair);
    }

    /**
     * Same endpoint and flag as logout; only the extra all=1 parameter differs, so onResponse
     * handles both replies alike.
     */
    public void logoutall(View vw) {
        HashMap<String,String> params =new HashMap<String, String>();
        params.put("all","1");
        String[] aPair = ApiUtil.makePair("android/logout", "POST");
        ServerTask serverTask = new ServerTask(SettingsActivity.this,params,null,null,"logout");
        serverTask.resultListener = this;
        serverTask.execute(aPair);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Cancelled or failed results are skipped; parseActivityResult returns null for request
        // codes that did not come from the scanner.
        if (resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                registerDevice(scanResult.getContents());
            }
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
        setContentView(R.layout.activity_settings);

        setupViews();
        // An extra "chngpasscode" equal to "1" (compared as text through toString) opens the
        // change-passcode dialog straight away.
        Bundle extras = getIntent().getExtras();
        if (extras!= null)
            if (extras.get("chngpasscode") != null && extras.get("chngpasscode").toString().equals("1"))
                openDialogt(null);
    }

    public void onToggleFingerClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        if (on)
            ApiUtil.savePref(this,"isfinger","1");
        else
            ApiUtil.savePref(this,"isfinger","0");
    }
    /**
     * By the time this runs, the click has already flipped the toggle, so isChecked gives the
     * state the user wants; openDialog flips it back until the passcode is confirmed.
     */
    public void onToggleOnOffPasscodeClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            passcodeFlag = "1";
            openDialog();
        }
        else {
            passcodeFlag = "0";
            openDialog();
        }
    }


    public void openDialog(){
        // keep the previous toggle state until the passcode is confirmed
        if(passcodeFlag.equals("1"))
            passcodeToggle.setChecked(false);
        else if(passcodeFlag.equals("0"))
            passcodeToggle.setChecked(true);

        passcodeDialog = new Dialog(this);
        passcodeDialog.setContentView(R.layout.dialog_layout_passcode);
        passcodeDialog.setTitle("تأكيد الرمز السري");
        Button ok = (Button) passcodeDialog.findViewById(R.id.dialog_ok);
        resultLabel = (TextView) passcodeDialog.findViewById(R.id.txtlblres);
        Button cancel = (Button) passcodeDialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling saves nothing, and the toggle keeps the state it had before the
                // click.
                passcodeDialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String  oldPasscode = ApiUtil.getGeneralPref(SettingsActivity.this, "pass_code");
                EditText posscodeView = (EditText) passcodeDialog.findViewById(R.id.passcode);
                String userPasscode = posscodeView.getText().toString();
                // A length of exactly six characters also rules out the empty string; any other
                // length shows the alert and keeps the dialog open.
                if (!userPasscode.equals("") && userPasscode.length() == 6) {
                    // With no stored passcode, the entry is compared with itself, so any six
                    // characters are accepted and become the passcode. With "123456" stored,
                    // typing "654321" fails and only the error text is shown.
                    if (userPasscode.equals(oldPasscode.equals("") ? userPasscode:oldPasscode)) {
                        ApiUtil.savePref(SettingsActivity.this, "pass_code", userPasscode);
                        if(passcodeFlag.equals("1")) {
                            passcodeToggle.setChecked(true);
                            ApiUtil.savePref(SettingsActivity.this,"ispass_code","1");
                        }
                        else {
                            passcodeToggle.setChecked(false);
                            // Turning the passcode off stores "" rather than "0"; setupViews
                            // treats both as off, and the passcode itself stays saved.
                            ApiUtil.savePref(SettingsActivity.this,"ispass_code","");
                        }
                        passcodeDialog.cancel();
                    } else {
                        resultLabel.setText("الرمز السري غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق وتثبيته من جديد! أو مسح بيانات التطبيق");
                    }
                } else
                    ApiUtil.showAlert(SettingsActivity.this, "", "الرمز السري يجب ان يكون ستة ارقام!");
            }
        });
        passcodeDialog.show();
    }

    /**
     * Opens the change-passcode dialog, first making the user set a passcode when none is stored.
     */
    public void openDialogt(View vw){

            // With no passcode stored, the set dialog opens first and the change dialog is still
            // built on top of it; resultLabel then points at the change dialog's label.
            if (ApiUtil.getGeneralPref(this, "pass_code").equals(""))
            {
                openDialog();
            }

        changePasscodeDialog = new Dialog(this);
        changePasscodeDialog.setContentView(R.layout.layou_change_passcode);
        Button ok = (Button) changePasscodeDialog.findViewById(R.id.dialog_ok);
        resultLabel = (TextView) changePasscodeDialog.findViewById(R.id.txtlblres);
        final EditText currPasscodeView = (EditText) changePasscodeDialog.findViewById(R.id.passcode);
        final EditText newPasscodeView = (EditText) changePasscodeDialog.findViewById(R.id.npasscode);
        final EditText nconfirmnPasscodeView = (EditText) changePasscodeDialog.findViewById(R.id.cnpasscode);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String  oldPasscode = currPasscodeView.getText().toString();
                String newPasscode = newPasscodeView.getText().toString();
                String newConfirmPasscode = nconfirmnPasscodeView.getText().toString();
                // Checks run in order: empty fields, then length, then the new entry against its
                // confirmation, and only then the current passcode. For example, current "123456",
                // new "111111" and confirm "111112" stop at the mismatch message before the stored
                // passcode is checked.
                if (oldPasscode.equals("")  || newPasscode.equals("")|| newConfirmPasscode.equals("")) {
                    resultLabel.setText("جميع الحقول مطلوبة!");
                }else if(oldPasscode.length() == 6  && newPasscode.length() == 6 && newConfirmPasscode.length() == 6) {
                    if (!newPasscode.equals(newConfirmPasscode)) {
                        resultLabel.setText("تأكيد الرمز السري غير مطابق!");
                    } else if (!oldPasscode.equals(ApiUtil.getGeneralPref(SettingsActivity.this, "pass_code"))) {
                        resultLabel.setText("الرمز السري الحالي غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق واعادة تثبيته من جديد! أو مسح بيانات التطبيق");
                    } else {
                        // The dialog stays open after a change and shows the success text; the
                        // enabled flag is not touched.
                        ApiUtil.savePref(SettingsActivity.this, "pass_code", newPasscode);
                        resultLabel.setText("تم تغيير الرمز السري بنجاح!");
                    }
                }else
                {
                    resultLabel.setText("الرمز السري يجب ان يكون ستة ارقام!");
                }
            }
        });
        changePasscodeDialog.show();

    }

    /**
     * The scan starts only when the permission check returns true; its result arrives in
     * onActivityResult.
     */
    public void scanBarCode(View v){
        if(ApiUtil.requestCameraPermission(this))
            new IntentIntegrator(this).initiateScan();
    }
    /**
     * LogoutService reads this same "isauto_logout" value when the app's task is removed and logs
     * out only when it is "1".
     */
    public void setAutoLogout(View v){
        if (((ToggleButton) v).isChecked())
            ApiUtil.savePref(this, "isauto_logout", "1");
        else
            ApiUtil.savePref(this, "isauto_logout", "0");
    }

}
