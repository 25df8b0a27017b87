/*
 * Account-confirmation screen that shows this device's id and offers several routes: copy the id
 * and text it in, save a typed device number directly, or confirm by mobile number in two steps.
 * The mobile route sends reqd first. When that reply carries a token, onResponse stores it,
 * reveals the confirmation section and hides the other two. confirmReqd then posts the passcode
 * with that token as confirmreqd. Each request goes through a ServerTask tagged setmedevice, reqsd
 * or reqsdcnfrm, and onResponse branches on that tag; share sends the device id and account
 * details through an SMS chooser.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class NumberDevice extends AppCompatActivity implements ResponseListener {

    public TextView instructionView;
    private ScrollView scrollView;
    public TextView deviceNumberView;
    /**
     * mobileInput and deviceNumberConfirmInput are read by both mobile-route steps, and
     * passcodeInput only by the second.
     */
    private EditText mobileInput, passcodeInput, deviceNumberConfirmInput;
    private LinearLayout confirmLayout, directLayout, ttpLayout;
    /**
     * Holds the token from the latest reqsd reply; confirmReqd sends whatever it holds as mtkn, so
     * before the first step it is empty.
     */
    private String token = "";
    /**
     * Input for the direct route only, read by saveDevice and cleared after a setmedevice success.
     */
    private EditText deviceNumberInput;


    public void copyToClipboard(Context context, String text) {
        // Below Honeycomb the older android.text clipboard takes plain text only; from Honeycomb
        // on a labelled ClipData is set as the primary clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("تم النسخ", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public void onResponse(String result, String action, String... args) {

        String error = "";
        try {
            JSONObject json = new JSONObject(result);
            String mresult = json.getString("success");
            error = json.getString("error");
            // An empty server error means success; each action tag then updates its own part of
            // the screen.
            if (error.isEmpty()) {
                if (action.equals("setmedevice")) {
                    deviceNumberInput.setText("");
                    ApiUtil.showAlert(this, "", mresult);
                }
                if (action.equals("reqsd")) {
                    // has() guards the get() call, which would throw for a missing key.
                    if (json.has("token") && json.get("token") != null) {
                        // Only the confirmation section stays visible; the view scrolls to the
                        // bottom and focus moves to the passcode field.
                        confirmLayout.setVisibility(View.VISIBLE);
                        directLayout.setVisibility(View.GONE);
                        ttpLayout.setVisibility(View.GONE);
                        token = json.getString("token");
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        passcodeInput.requestFocus();
                        ApiUtil.showAlert(this, "", mresult);
                    } else {
                        ApiUtil.showAlert(this, "",
                                "خطا في البيانات المطلوبة");
                    }
                }
                // After a confirmed request the three mobile-route fields are cleared; token keeps
                // its value.
                if (action.equals("reqsdcnfrm")) {
                    ApiUtil.showAlert(this, "", mresult);
                    mobileInput.setText("");
                    deviceNumberConfirmInput.setText("");
                    passcodeInput.setText("");
                }
            } else {
                // A server error for reqsdcnfrm gets no alert here, only the toast below.
                if (action.equals("setmedevice") || action.equals("reqsd"))
                    ApiUtil.showAlert(this, "", error);
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Any error, from the server or from parsing, ends in a short toast, so setmedevice and
        // reqsd errors show both an alert and a toast.
        if (!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Second step of the mobile route. The typed passcode is sent along with this.token, the
     * server token from the first step.
     */
    public void confirmReqd(View view) {
        // Checks stop at the first failure, in order: empty mobile, a length other than 9
        // characters, then a passcode that is empty or fails ApiUtil.isDigits; only then is the
        // device number checked.
        String mobile = mobileInput.getText().toString();
        String passcode = passcodeInput.getText().toString();
        if (mobile.equals(""))
            ApiUtil.showAlert(this, "من فضلك اكتب رقم الموبايل", "");
        else if (mobile.length() != 9)
            ApiUtil.showAlert(this,
                    "رقم الموبايل يجب ان يكون تسعة ارقام", "");
        else if (passcode.equals("") || !ApiUtil.isDigits(passcode))
            ApiUtil.showAlert(
                    this,
                    "الرمز السري غير صحيح! يجب ان يكون ارقام",
                    "");
        else {
            String dnumber = deviceNumberConfirmInput.getText().toString();
            if (dnumber.equals(""))
                ApiUtil.showAlert(this, "من فضلك اكتب رقم الجهاز", "");
            else {
                HashMap<String, String> formData = new HashMap<String, String>();
                formData.put("mobile", mobile);
                formData.put("act", "confirmreqd");
                // mtkn carries the token stored from the reqsd reply, tying this request to the
                // first step.
                formData.put("mtkn", this.token);
                formData.put("passcode", passcode);
                formData.put("dv", dnumber);
                String[] url = ApiUtil.makePair(
                        "android/reqMobileConfirmSV", "POST");
                ServerTask task = new ServerTask(this, formData,
                        null, null, "reqsdcnfrm");
                task.resultListener = this;
                task
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    /**
     * Any exception while reading or copying the id shows a generic error toast instead of
     * escaping.
     */
    public void copyNumberDevice(View view) {
        try {
            copyToClipboard(this, ApiUtil.getDeviceId(this));
            Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "خطأ!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_number_device);
        setTitle("تأكيد الحساب");
        instructionView = (TextView) findViewById(R.id.txttosend);
        // The instruction text ends with the phone numbers cached in general preferences under
        // cachedTelKey.
        String toSend = "لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر على الزر التالي من ثم قم بارسال رقم الجهاز عن طريق الرسائل النصية من رقم التلفون المسجل لديك في بياناتك الشخصية الى رقم من الارقام التالية: "
                + ApiUtil.getGeneralPref(this,
                ApiUtil.cachedTelKey);
        toSend += "\n";
        toSend += "أو استخدم احدى الطرق التالية";
        instructionView.setText(toSend);

        scrollView = (ScrollView) findViewById(R.id.scroll);
        mobileInput = (EditText) findViewById(R.id.mobile);
        deviceNumberView = (TextView) findViewById(R.id.txtdevicenumber);
        confirmLayout = (LinearLayout) findViewById(R.id.lineconfirm);
        directLayout = (LinearLayout) findViewById(R.id.dirct);
        passcodeInput = (EditText) findViewById(R.id.passcode);
        deviceNumberConfirmInput = (EditText) findViewById(R.id.devicenumt);
        // The read-only view shows the id from ApiUtil.getDeviceId, the same value
        // copyNumberDevice copies and share sends.
        deviceNumberView.setText(ApiUtil.getDeviceId(this));
        deviceNumberInput =  (EditText)findViewById(R.id.devicenum);
        ttpLayout = (LinearLayout)findViewById(R.id.linttp);
    }

    /**
     * First step of the mobile route: device number, then non-empty mobile, then exactly 9
     * characters are checked, and reqd is sent without a passcode.
     */
    public void requestFrmMobile(View view) {
        String dv = deviceNumberConfirmInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        if (dv.equals(""))
            ApiUtil.showAlert(this, "من فضلك اكتب رقم الجهاز", "");
        else if (mobile.equals(""))
            ApiUtil.showAlert(this, "من فضلك اكتب رقم الموبايل", "");
        else if (mobile.length() != 9)
            ApiUtil.showAlert(this,
                    "رقم الموبايل يجب ان يكون تسعة ارقام", "");
        else {
            HashMap<String, String> formData = new HashMap<String, String>();
            formData.put("mobile", mobile);
            formData.put("act", "reqd");
            formData.put("dv", dv);
            String[] url = ApiUtil.makePair("android/reqMobileConfirmSV",
                    "POST");
            ServerTask task = new ServerTask(this, formData, null,
                    null, "reqsd");
            task.resultListener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Direct route: the only check is that the typed device number is not empty.
     */
    public void saveDevice(View view) {
        String deviceid = deviceNumberInput.getText().toString();
        if (deviceid.equals(""))
            ApiUtil.showAlert(this, "من فضلك اكتب رقم الجهاز",
                    "");
        else {
            HashMap<String, String> formData = new HashMap<String, String>();
            formData.put("dv", deviceid);
            String[] url = ApiUtil.makePair("android/setMeDevice", "POST");
            ServerTask task = new ServerTask(this, formData, null,
                    null, "setmedevice");
            task.resultListener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    public void share(View view) {
        String deviceId = ApiUtil.getDeviceId(this);
        // getClientInfo is called once for each of the two fields it supplies.
        String userNumber = ApiUtil.getClientInfo(this).get("client_id");
        String userName = ApiUtil.getClientInfo(this).get("client_name");
        String message = "رقم حسابي: " + userNumber;
        message += "\n" + "الاسم: " + userName;
        // The message is addressed to ApiUtil.defaultValue and offered through a chooser, so the
        // user picks the messaging app.
        Uri smsUri = Uri.parse("smsto:" + ApiUtil.defaultValue);
        Intent sms_intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // Text layout: a greeting with the app name and the device id, then lines with the account
        // number and the name.
        sms_intent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        "مرحباً "
                                + getResources()
                                .getString(R.string.app_name)
                                + ", رقم جهازي: " + deviceId + "\n" + message);
        startActivity(Intent.createChooser(sms_intent,
                "مراسلة الإدارة في "
                        + getResources().getString(R.string.app_name)));
    }
}
