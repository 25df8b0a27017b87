package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the String extra "url" (print pages from DailyAdapter, PaymentAdapter
 * and OperationAdapter) in ProductsActivity's WebView layout; without it, the site (WebActivity).
 */
public class WebActivity1 extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url == null ? ApiUtil.baseUrl : url);
    }
}
