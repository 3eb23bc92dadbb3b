// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn
// (play-services-auth), which no Maven registry serves: hands out the client of the sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /** The sign-in client for [activity] with the given options. */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}
