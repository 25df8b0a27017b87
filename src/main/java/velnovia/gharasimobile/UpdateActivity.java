package velnovia.gharasimobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Update screen, opened by MainActivity.openUpdate when a reply says expiredversion, and from
 * the nav menu. Its button opens the app's store page (the link MainActivity's share item sends).
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setTitle("تحديث التطبيق");
    }

    /**
     * Button handler. The public void name(View) shape is what a layout onClick attribute
     * requires.
     */
    public void gotoupdate(View view) {
        // getPackageName() makes the link follow the installed application id. ACTION_VIEW lets
        // the store app or a browser open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(intent);
    }
}
