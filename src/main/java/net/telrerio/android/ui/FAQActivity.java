package net.telrerio.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.telrerio.android.R;

/**
 * Shows the help pages in a WebView; Back steps through the page history before leaving the
 * screen.
 */
public class FAQActivity extends AppCompatActivity {
    private static final String LINK = "https://support.rewardapp.example/hc/en-us";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        mWebView = (WebView) findViewById(R.id.webView);
        // Runs on every onCreate, so a recreated activity starts again at the first page.
        mWebView.loadUrl(LINK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            // Returning true consumes the key, so the activity stays open.
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

}
