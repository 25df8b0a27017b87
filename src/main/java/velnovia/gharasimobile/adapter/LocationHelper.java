/*
 * Takes one snapshot of the device's last known position at construction and answers from it
 * afterwards. Nothing refreshes it, so a newer fix needs a new instance. promptEnableLocation
 * covers the no-fix case by sending the user to the system location settings.
 */
package velnovia.gharasimobile.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the last known location, from GPS first and then the network provider. Without a fix
 * (or without the location permission) canGetLocation() is false.
 */
public class LocationHelper {
    private Context context;
    private Location location;

    public LocationHelper(Context context) {
        this.context = context;
        // getLastKnownLocation throws SecurityException without the location permission, and this
        // catch turns that and any other failure into having no location.
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // GPS is asked first. A null means that provider has no cached fix, so the network
                // provider is asked next.
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception ignored) {
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // With no fix this returns 0.0, which is a real coordinate, so callers must check
        // canGetLocation to tell it apart. The same holds for getLongitude.
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * Asks the user to turn location on, opening the location settings.
     */
    public void promptEnableLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("تحديد الموقع");
        builder.setMessage("خدمة تحديد الموقع غير مفعلة، هل تريد الانتقال الى الاعدادات؟");
        builder.setPositiveButton("الاعدادات", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK lets startActivity work even when the stored context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
