/*
 * Displays a fixed products web page in a WebView with JavaScript enabled, loading it once when
 * the screen is created.
 */
package velnovia.gharasimobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ProductsActivity extends AppCompatActivity {
    public WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        WebView mywebview = (WebView) findViewById(R.id.webView);
        // The error callback is overridden with an empty body, so a failed load triggers no action
        // from this screen.
        mywebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        mywebview.loadUrl("https://store.example/products");

    }


}
