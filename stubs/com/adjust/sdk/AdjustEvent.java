// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustEvent (adjust-android is not used by this build): an
// attribution event named by its token.
package com.adjust.sdk;

public class AdjustEvent {

    private final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public String getEventToken() {
        return eventToken;
    }
}
