/*
 * Starts PlayGame with the login extras plus one more extra. Checks that the loaded page is the
 * launch page with every extra as a query parameter. Checks that the three login fields land in
 * the session preferences and that the static stop finishes the screen.
 */
package com.game.bolach5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {
    @Test
    public void handsItsExtrasToThePageKeepsThemInSessionAndStops() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGame.class)
                .putExtra("username", "player").putExtra("token", "tok")
                .putExtra("typeLogin", "google").putExtra("version", "1.0");
        PlayGame game = Robolectric.buildActivity(PlayGame.class, intent).setup().get();

        Uri page = Uri.parse(shadowOf((WebView) game.findViewById(100)).getLastLoadedUrl());
        // Clearing the query shows that the launch address itself is left as it was.
        assertEquals("https://localhost/index.html", page.buildUpon().clearQuery().build().toString());
        assertEquals("player", page.getQueryParameter("username"));
        assertEquals("tok", page.getQueryParameter("token"));
        assertEquals("google", page.getQueryParameter("typeLogin"));
        // version is not a session field, yet it still reaches the page.
        assertEquals("1.0", page.getQueryParameter("version"));
        SharedPreferences prefs = game.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Session stores the username under the key usename.
        assertEquals("player", prefs.getString("usename", null));
        assertEquals("tok", prefs.getString("token", null));
        assertEquals("google", new Session(game).getTypeLogin());

        PlayGame.stop();
        assertTrue(game.isFinishing());
    }
}
