package com.belvavo.game;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The start: a full-screen WebView with the game's page, which reaches the app through {@link GameBridge}. */
public class MainActivity extends Activity {
    private GameBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new GameBridge(this, web);
        web.addJavascriptInterface(bridge, "Android");
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }
}
