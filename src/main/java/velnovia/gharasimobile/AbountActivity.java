package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

/**
 * About screen: the customer's terms (nav about, LoginActivity, EditProfile terms link), as the
 * places reply saved them.
 */
public class AbountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is requested here. If the places reply was never saved, the view gets whatever
        // getGeneralPref returns for a key that is not set.
        setContentView(R.layout.activity_info);
        setTitle("حول التطبيق");

        TextView termsText = (TextView) findViewById(R.id.infobank);
        // Shown as HTML, like the other customer texts (InfoActivity, InfoBank).
        termsText.setText(Html.fromHtml(ApiUtil.getGeneralPref(this, ApiUtil.cachedTermsKey)));

    }
}
