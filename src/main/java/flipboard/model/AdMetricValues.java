package flipboard.model;

/**
 * The ad server's metric keys of an ad or ad item: each value is the key to report when the
 * user does that thing (likes, shares, plays to a quartile, ...), null when it is not tracked.
 */
public class AdMetricValues {
    public String like;
    public String share;
    public String unfollow;
    public String tap_to_expand;
    public String fullscreen;
    public String start;
    public String firstQuartile;
    public String midpoint;
    public String thirdQuartile;
    public String complete;
    public String pause;
    public String resume;
    public String rewind;
    public String collapse;
    public String playback_duration;

    public String getLike() {
        return like;
    }

    public String getShare() {
        return share;
    }

    public String getTapToExpand() {
        return tap_to_expand;
    }
}
