/*
 * Displays the privacy policy in a WebView with JavaScript and zoom enabled, loading the address
 * that RouteUploader.server returns for the given policy URL.
 */
package com.privilia.android.chinadriving;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ShowPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_privacy);

        WebView wvPrivacy = (WebView)findViewById(R.id.wvPrivacy);
        WebSettings ws = wvPrivacy.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        // Each non-null link is loaded in this same WebView, and returning true keeps navigation
        // from being handed to another app.
        wvPrivacy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url != null)
                    view.loadUrl(url);
                return true;
            }

        });
        wvPrivacy.loadUrl(RouteUploader.server("https://privacy.example/policy/index.html?t=4"));
    }
}
