// Stand-in for the IAB Open Measurement SDK's VastProperties (partner build); no served package.
package com.iab.omid.library.flipboard.adsession.video;

public final class VastProperties {
    private final boolean isSkippable;
    private final float skipOffset;
    private final boolean isAutoPlay;
    private final Position position;

    private VastProperties(boolean isSkippable, float skipOffset, boolean isAutoPlay, Position position) {
        this.isSkippable = isSkippable;
        this.skipOffset = skipOffset;
        this.isAutoPlay = isAutoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean isAutoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(false, 0f, isAutoPlay, position);
    }
}
