/*
 * Checks that MainActivity loads Cordova's launch page and that its WebView's plugin manager has
 * callJavascript registered under that name.
 */
package com.game.bolach5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensTheLaunchPageWithCallJavascriptRegistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // The view is cast to Cordova's EngineView to reach the CordovaWebView and its plugins.
        assertTrue(((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager()
                .getPlugin("callJavascript") instanceof callJavascript);
    }
}
