// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid): the id of the app
// install and its push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
