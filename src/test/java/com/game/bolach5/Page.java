package com.game.bolach5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.game.bolach5.stubs.GameServer;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

// The launch page's side of Cordova's bridge, as cordova.js uses it: gap_init through a prompt, then _cordovaNative
class Page {
    private final ExposedJsApi bridge;
    private final int secret;

    Page(Activity activity) {
        WebView webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    // Calls callJavascript; returns the messages that are ready at once
    String exec(String action, String argsJson) throws Exception {
        return bridge.exec(secret, "callJavascript", action, "cb", argsJson);
    }

    // Waits for the messages that come later (answers from the server)
    String awaitMessages() {
        return await(() -> {
            try {
                String messages = bridge.retrieveJsMessages(secret, false);
                return messages == null || messages.isEmpty() ? null : messages;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    // Starts the stand-in CDN and game server on the folder and points the app's host names at it
    static GameServer serve(Path folder) throws IOException {
        GameServer server = new GameServer(folder);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    // Runs the main looper, where Volley answers, until the value is there (10 s at most)
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
        return null;
    }
}
