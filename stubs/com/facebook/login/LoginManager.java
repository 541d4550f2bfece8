package com.facebook.login;

import com.facebook.AccessToken;

// Stand-in for Facebook's login manager (a sign-in service, not rebuilt here):
// logging out drops the current access token.
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
