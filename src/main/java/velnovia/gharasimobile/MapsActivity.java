package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Location screen (drawer nav_map): sends the device's location to the server through
 * ApiUtil.tryUpdateLocation and shows the answer. ApiUtil.updateLocation sets it as the listener
 * of the "updatelocation" request, and ServerTask routes its replies to the listener. Without a
 * location, LocationHelper asks the user to turn it on.
 */
public class MapsActivity extends AppCompatActivity implements ResponseListener {

    private TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setTitle("الخريطة");
        locationText = (TextView) findViewById(R.id.txtlocation);
        ApiUtil.tryUpdateLocation(this);
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        String message;
        try {
            JSONObject json = new JSONObject(response);
            message = json.getString("error");
            if (message.equals("")) {
                message = json.getString("success");
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        locationText.setText(message);
    }
}
