/*
 * Loads the launch page with every intent extra appended as a query parameter, after saving
 * username, token and typeLogin into Session. A static field holds the newest instance so that the
 * static stop() can finish it from elsewhere.
 */
package com.game.bolach5;

import android.net.Uri;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

// The game screen: the launch page, with the extras that it gets as query parameters
public class PlayGame extends CordovaActivity {
    private static PlayGame running;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;

        Uri.Builder url = Uri.parse(launchUrl).buildUpon();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Session session = new Session(this);
            session.setusename(extras.getString("username"));
            session.setToken(extras.getString("token"));
            session.setTypeLogin(extras.getString("typeLogin"));
            for (String key : extras.keySet()) {
                // String.valueOf turns a null extra into the text null and any other type into its
                // toString.
                url.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }
        }
        loadUrl(url.toString());
    }

    @Override
    public void onDestroy() {
        // Only the held instance clears the field, so an older screen's destroy can't drop a newer
        // one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    // Closes the running game screen, if any
    public static void stop() {
        if (running != null) {
            running.finish();
        }
    }
}
