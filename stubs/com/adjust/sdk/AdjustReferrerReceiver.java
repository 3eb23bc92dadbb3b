// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustReferrerReceiver (adjust-android is not used by
// this build): the receiver of the install referrer broadcast. Nothing is sent to an attribution
// server: the referrer is recorded in the device log only.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Adjust", "install referrer " + intent.getStringExtra("referrer"));
    }
}
