/*
 * Wraps the private session SharedPreferences file, so every Session built on any Context of the
 * app reads and writes the same values. Responses feed checkSessionCookie, which keeps the
 * name=value part of Set-Cookie. Outgoing requests feed addSessionCookie, which sends that part
 * back as the Cookie header.
 */
package com.game.bolach5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

// The player's session, kept in SharedPreferences so that it outlives the activity that set it
public class Session {
    private static final String SET_COOKIE_KEY = "Set-Cookie";
    private static final String COOKIE_KEY = "Cookie";
    private final SharedPreferences prefs;

    public Session(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getTypeLogin() {
        return prefs.getString("typeLogin", null);
    }

    public void setTypeLogin(String typeLogin) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later read sees the value even before the write ends.
        prefs.edit().putString("typeLogin", typeLogin).apply();
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public void setusename(String usename) {
        prefs.edit().putString("usename", usename).apply();
    }

    public void setPasswordWeb(String passwordWeb) {
        prefs.edit().putString("passwordWeb", passwordWeb).apply();
    }

    public void setEmailFacebook(String emailFacebook) {
        prefs.edit().putString("emailFacebook", emailFacebook).apply();
    }

    public void setCokie(String cokie) {
        prefs.edit().putString("cokie", cokie).apply();
    }

    // Keeps the cookie that the server sets (its name=value pair)
    public void checkSessionCookie(Map<String, String> headers) {
        String cookie = headers.get(SET_COOKIE_KEY);
        if (cookie != null && !cookie.isEmpty()) {
            // Cuts off the attributes, so session=abc; Path=/ becomes session=abc.
            setCokie(cookie.split(";")[0]);
        }
    }

    // Sends the cookie that the session holds
    public void addSessionCookie(Map<String, String> headers) {
        String cookie = prefs.getString("cokie", null);
        // Until a cookie has been stored, no Cookie header is added.
        if (cookie != null) {
            headers.put(COOKIE_KEY, cookie);
        }
    }
}
