// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo:
// the state of the config's fetches.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {

    /** How the last fetch ended: one of FirebaseRemoteConfig's LAST_FETCH_STATUS_ values. */
    int getLastFetchStatus();
}
