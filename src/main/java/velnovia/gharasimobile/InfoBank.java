/*
 * Shows the HTML text saved under the general preference bank, rendered with Html.fromHtml into
 * one TextView; nothing is fetched here, so the text is whatever was stored earlier.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

/**
 * معلومات التحويل
 */
public class InfoBank extends AppCompatActivity {

    public TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_bank);
        setTitle("معلومات التحويل");

        infoText = (TextView) findViewById(R.id.infobank);
        infoText.setText(Html.fromHtml(ApiUtil.getGeneralPref(this, "bank")));

    }
}
