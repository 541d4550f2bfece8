/*
 * Drives the callJavascript plugin through Cordova's bridge on a PlayGame screen, with a local
 * HTTP server reached through the proxy settings. Each test calls an action with JSON arguments.
 * It then checks the message returned at once or, for server answers, the one that arrives after
 * the main looper runs. It also checks the effects on Session, on sign-in state and on the
 * activities that are started.
 */
package com.game.bolach5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.game.bolach5.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallJavascriptTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private GameServer server;
    private PlayGame game;
    private Page page;

    @Before
    public void setUp() throws Exception {
        server = Page.serve(temp.getRoot().toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGame.class)
                .putExtra("username", "player").putExtra("token", "tok").putExtra("typeLogin", "facebook");
        // The extras make PlayGame save typeLogin facebook, and the first logOut case relies on
        // that.
        game = Robolectric.buildActivity(PlayGame.class, intent).setup().get();
        page = new Page(game);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestPostsTheFieldsAndCarriesTheCookieThatTheServerSet() throws Exception {
        page.exec("getInfo", "[\"api/info\",{\"name\":\"abc\",\"level\":3}]");
        String first = page.awaitMessages();
        // In Cordova's message format, S01 is a success for callback cb with status OK and no kept
        // callback. The s marks a string payload, here the server's echo.
        assertTrue(first, first.contains("S01 cb spath=/api/info\nform="));
        assertTrue(first, first.contains("name=abc") && first.contains("level=3"));
        // The first POST carries no cookie, so the server answers cookie=null and sets a cookie.
        assertTrue(first, first.endsWith("cookie=null"));

        page.exec("getInfo", "[\"api/rank\",null]");
        String second = page.awaitMessages();
        // A null field object sends an empty form, and the cookie from the first answer is sent
        // back.
        assertTrue(second, second.contains("path=/api/rank\nform=\ncookie=session="));
    }

    @Test
    public void requestWithoutPathOrServerGetsTheError() throws Exception {
        // With no path the error comes back at once from exec; with the server stopped it arrives
        // later.
        String messages = page.exec("getInfo", "[]");
        assertTrue(messages, messages.contains("F09 cb s"));

        server.stop();
        page.exec("getInfo", "[\"api/info\"]");
        assertTrue(page.awaitMessages().contains("F09 cb s"));
    }

    @Test
    public void logOutSignsOutOfTheServiceItHadAndClearsSession() throws Exception {
        new Session(game).setCokie("session=1");
        AccessToken.setCurrentAccessToken(new AccessToken());

        // The session holds typeLogin facebook here. Logging out drops the Facebook token,
        // finishes the game, opens MainActivity and clears all six session keys.
        assertTrue(page.exec("logOut", "[]").contains("Đăng xuất thành công!"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(game.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = game.getSharedPreferences("session", Context.MODE_PRIVATE);
        for (String key : new String[] {"token", "usename", "passwordWeb", "emailFacebook", "typeLogin", "cokie"}) {
            assertNull(key, prefs.getString(key, null));
        }

        // With typeLogin google, only the Google sign-in is ended and the Facebook token stays.
        new Session(game).setTypeLogin("google");
        GoogleLogin.signedIn = true;
        AccessToken.setCurrentAccessToken(new AccessToken());
        page.exec("logOut", "[]");
        assertFalse(GoogleLogin.signedIn);
        assertNotNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void startUpdateStopsTheGameAndStartsUpdateGameWithTheExtras() throws Exception {
        // The arguments become the username, token and typeLogin extras of UpdateGame, in that
        // order, and the game screen finishes.
        assertTrue(page.exec("startUpdate", "[\"Player\",\"tok2\",\"home\"]").contains("Update thành công!"));

        assertTrue(game.isFinishing());
        Intent update = shadowOf(game).getNextStartedActivity();
        assertEquals(UpdateGame.class.getName(), update.getComponent().getClassName());
        assertEquals("Player", update.getStringExtra("username"));
        assertEquals("tok2", update.getStringExtra("token"));
        assertEquals("home", update.getStringExtra("typeLogin"));
    }
}
