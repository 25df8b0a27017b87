/*
 * Lists customer places from the server as tappable text rows, and a tap stores the chosen
 * customer and returns to the main screen. loadPlaces clears the container and sends a request
 * tagged "getplaces" with the API key. onResponse then builds one styled TextView per returned
 * customer, or shows an error message that the user can tap to retry. If the initial view setup
 * throws, an alert reports the exception text.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements ResponseListener {
    /**
     * layout is the container that receives one row per customer; errorText doubles as the retry
     * button.
     */
    public LinearLayout layout; public TextView errorText,loadingText;

    /**
     * Hides any earlier error and shows the loading label before the request goes out.
     */
    public void loadPlaces(){
        errorText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);

        HashMap<String,String> map = new HashMap<>();
        map.put("key",ApiUtil.apiKey);

        String[] pair = ApiUtil.makePair("android/getPlaces","POST");
        ServerTask task =new ServerTask(this,map,null,null,"getplaces");

        task.resultListener = this;
        // A retry after a partial load starts from an empty list.
        layout.removeAllViews();
        // Runs on AsyncTask's default executor, unlike the pool executor used on other screens.
        task.execute(pair);
    }

    @Override
    public void onResponse(String result, String process, String... args) {

        String errors = "";
        // Without a network connection the result is not parsed at all and a connection-required
        // message is shown instead.
        if(ApiUtil.isNetworkAvailable(this)) {
            try {
                JSONObject json = new JSONObject(result);

                String success = json.getString("success");
                String error = json.getString("error");
                errors = error;

                // Rows are built only when success is non-empty, error is empty and the tag
                // matches.
                if (!success.equals("") && error.equals("") && process.equals("getplaces")){

                    JSONArray jsonArray = json.getJSONArray("data");

                    // one clickable entry per customer
                    for (int index = 0; index < jsonArray.length(); ++index) {
                        // Each field is read with getString, so a customer missing any of them
                        // throws; rows added before that customer stay on screen and the generic
                        // read error appears.
                        final JSONObject myJson = jsonArray.getJSONObject(index);
                        final String customer_id = myJson.getString("customer_id");
                        String itemname = myJson.getString("customer_name");
                        String customer_ename = myJson.getString("customer_ename");
                        String address = myJson.getString("customer_address");
                        String mobile = myJson.getString("customer_tel");
                        String note = myJson.getString("customer_note");
                        String info = myJson.getString("customer_info");
                        String terms = myJson.getString("customer_terms");
                        String bank = myJson.getString("customer_bank");

                        TextView tv = new TextView(this);
                        tv.setText(itemname + " / " + address);
                        tv.setPadding(6, 16, 6, 16);
                        tv.setTextColor(Color.parseColor("#FF3594DC"));
                        tv.setBackgroundResource(R.drawable.bordershape);
                        tv.setTextSize(18);
                        // The id travels on the view's tag and is read back in the click handler.
                        tv.setTag(customer_id);

                        // Combined display text saved with the customer and echoed in the
                        // confirmation toast.
                        final String summary = itemname + " " + address + " " + customer_ename + " " + mobile;

                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Saves the chosen customer through ApiUtil, confirms with a
                                // toast, then opens MainActivity.
                                finish();
                                String c_id = view.getTag().toString();
                                ApiUtil.saveCustomerInfo(PlaceActivity.this,
                                        c_id, summary, itemname, mobile,
                                        address, note, customer_ename, info, terms, bank);
                                Toast.makeText(PlaceActivity.this, "تم تحديث الاتصال:" + summary, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(PlaceActivity.this, MainActivity.class);
                                PlaceActivity.this.startActivity(intent);
                                PlaceActivity.this.finish();
                            }
                        });

                        layout.addView(tv);
                    }

                }

            } catch (Exception e) {
                errors = "خطأ اثناء قراءة البيانات";
            }
        }else{
            errors = "خطأ: يجب الاتصال بالانترنت";
        }
        // Only a non-empty message shows the error text; the loading label is hidden in every
        // case.
        if(!errors.equals("")) {
            errorText.setText(errors);
            errorText.setVisibility(View.VISIBLE);
        }
        loadingText.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // CLEAR_TOP returns to an existing MainActivity instance below this one, and the "isclose"
        // extra goes with it.
        Intent intent = new Intent();
        intent.setClass(PlaceActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isclose","okis");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        setTitle(getString(R.string.app_name));

        try {
            layout = (LinearLayout) findViewById(R.id.linplaces);
            errorText = (TextView) findViewById(R.id.txterrorplace);
            loadingText = (TextView) findViewById(R.id.lblloadplaces);
            // Tapping the error message re-runs the whole load.
            errorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPlaces();
                }
            });

            loadPlaces();
        }catch (Exception ex){
            ApiUtil.showAlert(this,"خطأ تقني!","الرجاء عرض الرسالة التالية للمدير الفني والتقني. الخطأ:"+ex);
        }
    }


}
