// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig
// (firebase-config), which no Maven registry serves. This build has no remote config server: a fetch
// fails, nothing is ever activated, and every key reads as unset, so the app's own defaults apply.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Fetches the config from the server; there is none here, so the task fails. */
    public Task<Void> fetch() {
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        return Tasks.forException(new IOException("No remote config server is configured"));
    }

    /** The state of the fetches so far. */
    public FirebaseRemoteConfigInfo getInfo() {
        return () -> lastFetchStatus;
    }

    /** Makes the last fetched config the active one; returns false as nothing was ever fetched. */
    public boolean activateFetched() {
        return false;
    }

    /** The active value of the key; an unset key reads as the empty string. */
    public String getString(String key) {
        return "";
    }

    /** The active value of the key as a boolean; an unset key reads as false. */
    public boolean getBoolean(String key) {
        return false;
    }

    /** The active value of the key as a long; an unset key reads as 0. */
    public long getLong(String key) {
        return 0L;
    }

    /** The active keys that start with the prefix; none are active. */
    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }
}
