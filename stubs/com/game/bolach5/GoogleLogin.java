package com.game.bolach5;

// Stand-in for the app's Google sign-in (a sign-in service, not rebuilt here):
// it only remembers whether a player is signed in.
public class GoogleLogin {
    static boolean signedIn;

    public static void signOut() {
        signedIn = false;
    }
}
