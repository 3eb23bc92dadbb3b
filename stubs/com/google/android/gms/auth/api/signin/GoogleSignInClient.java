// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
// (play-services-auth). No sign-in service is rebuilt: the account's id token is the one the setting
// "id_token" of the preferences file "google_sign_in" holds (a test or the start command writes it),
// and without one there is no signed-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    /** The preferences file and the setting that hold the id token handed back. */
    public static final String PREFS = "google_sign_in";
    public static final String PREF_ID_TOKEN = "id_token";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Signs in the account already on the device, without asking the user. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String token = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_ID_TOKEN, null);
        if (token == null) {
            return Tasks.forException(new IllegalStateException("No Google account is signed in on this device"));
        }
        // Already complete here; Play services may return a task still pending.
        return Tasks.forResult(new GoogleSignInAccount(options.serverClientId == null ? null : token));
    }
}
