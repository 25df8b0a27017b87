/*
 * Requests a password reset for a nine-digit mobile number. submitReset checks the field, disables
 * the button and posts the number with the "rstpass" tag. onResponse shows the server's success
 * text or an error in an alert, then re-enables the button.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPassActivity extends AppCompatActivity implements ResponseListener {
    private EditText mobilefield;
    private Button resetButton;


    /**
     * Checks run in order: empty, wrong length, then non-digits. For example "12345678" stops at
     * the length check, and "12345678a" at the digit check.
     */
    public void submitReset(){
        String mobile = mobilefield.getText().toString();

        if(mobile.equals("")){
            ApiUtil.showAlert(this,"استعادة كلمة السر","من فضلك اكتب رقم الموبايل");
        }else if(mobile.length()!=9){
            ApiUtil.showAlert(this,"استعادة كلمة السر","رقم الموبايل يجب ان يكون تسعة ارقام");
        }else if(!ApiUtil.isDigits(mobile)){
            ApiUtil.showAlert(this,"استعادة كلمة السر","رقم الموبايل يجب ان يكون فقط ارقام");
        }else {
            // The caught button must already be set by rstPass, which is the only caller shown.
            this.resetButton.setEnabled(false);
            this.resetButton.setText("جاري التنفيذ...");

            HashMap<String, String> map = new HashMap<>();
            map.put("mobile", mobile);

            String[] pair = ApiUtil.makePair("android/rstPass","POST");
            ServerTask task = new ServerTask(this, map, null, null, "rstpass");

            task.resultListener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
        }

    }
    @Override
    public void onResponse(String result, String process, String... args) {
        String errors = "";
        try {
            JSONObject json = new JSONObject(result);

            String success = json.getString("success");
            String error = json.getString("error");
            errors = error;

            // The success text is shown only when error is empty and the tag matches; otherwise
            // the alert below shows the error.
            if (error.isEmpty() && process.equals("rstpass")){
                ApiUtil.showAlert(this,"استعادة كلمة السر",""+success);
            }

        } catch (Exception e) {
            errors = "خطأ اثناء قراءة البيانات";
        }
        if (!errors.equals("")) {
            ApiUtil.showAlert(this,"استعادة كلمة السر",""+errors);
        }

        // Runs after success, server error and parse failure alike, so the button always comes
        // back.
        resetButton.setEnabled(true);
        resetButton.setText("استعادة");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);

        mobilefield = (EditText) findViewById(R.id.mobilefield);

    }

    /**
     * Button click handler; submitReset disables the button while its request is out to block repeated taps.
     */
    public void rstPass(View view){
        resetButton = (Button) view;

        submitReset();
    }

}
