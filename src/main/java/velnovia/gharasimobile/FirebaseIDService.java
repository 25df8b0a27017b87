package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;

import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

/**
 * خدمة التسجيل في اشعارات الفايربيز
 */
public class FirebaseIDService extends FirebaseInstanceIdService {


    /**
     * Sends the device token to the server.
     *
     * @param regId device token
     */
    private void registerDevice(String regId) {
        HashMap<String, String> data = new HashMap<>();
        data.put("deviceToken", regId);
        String[] urls = ApiUtil.makePair("android/regDeviceAndroid", "POST");

        //SDK 11 وأعلى
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ServerTask regTask = new ServerTask(this, data, null, null, "regdeviceandroid");
            regTask.execute(urls);


        } else {
            ServerTask regTask = new ServerTask(this, data, null, null, "regdeviceandroid");
            regTask.execute(urls);
        }

    }

    @Override
    public void onTokenRefresh() {

        // get Firebase id (device token) of this app on this device
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //حفظ المعرف
        try {
            // Token is saved locally first; if saving throws, the device is not registered either.
            ApiUtil.saveDta(this, refreshedToken);

            //تسجيل الجهاز
            registerDevice(refreshedToken);

        } catch (Exception ignored) {
        }

    }
}
