/*
 * Checks that MainActivity loads the bundled index page into a JavaScript-enabled WebView exposing
 * a GameBridge as "Android", and that the manifest's label, theme and the theme's window
 * background are the expected ones.
 */
package com.belvavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the last URL passed to loadUrl.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof GameBridge);
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("Belvavo Game", app.loadLabel(activity.getPackageManager()).toString());
        assertEquals(R.style.AppTheme, app.theme);
        // windowBackground is resolved through the activity's theme; 0 is the fallback if it is
        // not a color.
        assertEquals(0xFF87CEEB, activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowBackground}).getColor(0, 0));
    }
}
