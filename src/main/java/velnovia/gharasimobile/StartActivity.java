/*
 * Shows the logo with a zoom-out animation for four seconds, then closes itself.
 */
package velnovia.gharasimobile;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class StartActivity extends AppCompatActivity{
    private ImageView logoViw ;
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
        logoViw = (ImageView) findViewById(R.id.img);
		getSupportActionBar().hide();
		// The 10000 ms tick interval is longer than the 4000 ms total, so no tick falls inside it
		// and only onFinish runs, ending the activity after four seconds.
		new CountDownTimer(4000, 10000) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {finish();}
				
		       }.start();
		Animation zoomAnimat = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        logoViw.startAnimation(zoomAnimat);
	}

	
}
