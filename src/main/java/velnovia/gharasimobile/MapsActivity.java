package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Location screen (drawer nav_map): sends the device's location to the server through
 * ApiUtil.tryUpdateLocation and shows the answer. ApiUtil.updateLocation sets it as the listener
 * of the "updatelocation" request, and ServerTask routes its replies to the listener. Without a
 * location, LocationHelper asks the user to turn it on. The location permission is asked for first;
 * the location is sent once it is granted.
 */
public class MapsActivity extends AppCompatActivity implements ResponseListener {

    private TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setTitle("الخريطة");
        locationText = (TextView) findViewById(R.id.txtlocation);
        // Only fine location is checked. With only coarse location granted, both permissions are
        // asked for again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ApiUtil.tryUpdateLocation(this);
        } else {
            // The request code 1 is not checked in the result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked. An interrupted request gives empty
        // arrays. When the permission is denied or the request is interrupted, nothing is sent and
        // the text stays.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ApiUtil.tryUpdateLocation(this);
        }
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        String message;
        try {
            JSONObject json = new JSONObject(response);
            message = json.getString("error");
            if (message.equals("")) {
                // An empty error shows the success text. A missing key throws and shows the read
                // error.
                message = json.getString("success");
            }
        } catch (Exception e) {
            message = "خطأ اثناء قراءة البيانات";
        }
        locationText.setText(message);
    }
}
