/*
 * The web edition's screen: a WebView on the web app, with NativeAuthReturn taking its sign-in
 * links out to the browser and the browser's return back in.
 */
package dev.a1chat.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hosts the web app. */
public class WebActivity extends Activity {
    private NativeAuthReturn auth;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        auth = new NativeAuthReturn(this, web);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return auth.intercept(r.getUrl()); }
            @Override public void onPageFinished(WebView v, String url) { auth.onPageFinished(); }
        });
        setContentView(web);
        web.loadUrl("https://a1chat.example");
        auth.onIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        auth.onIntent(i);
    }

    @Override protected void onDestroy() {
        auth.destroy();
        super.onDestroy();
    }
}
