package com.facebook;

// Stand-in for Facebook login's access token (a sign-in service, not rebuilt here):
// it only holds the current token in memory.
public class AccessToken {
    private static AccessToken currentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
