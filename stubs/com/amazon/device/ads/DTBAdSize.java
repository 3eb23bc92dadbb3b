// Stand-in for the Amazon Publisher Services (TAM) SDK's com.amazon.device.ads.DTBAdSize, which no
// public Maven registry serves: a bid slot of the given size and slot id.
package com.amazon.device.ads;

public class DTBAdSize {

    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    @Override
    public String toString() {
        return width + "x" + height + " (" + slotUUID + ")";
    }
}
