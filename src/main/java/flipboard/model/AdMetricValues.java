/*
 * Carries an ad's metric keys between Android components as a Parcelable. writeToParcel packs all
 * fifteen fields into one string array through values(), and CREATOR unpacks that array by index,
 * so the two must list the fields in the same order. getImpressionForPosition maps a video
 * playback point to the key of that quartile.
 */
package flipboard.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ad server's metric keys of an ad or ad item: each value is the key to report when the
 * user does that thing (likes, shares, plays to a quartile, ...), null when it is not tracked.
 */
public class AdMetricValues implements Parcelable {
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

    public String getCollapse() {
        return collapse;
    }

    public String getResume() {
        return resume;
    }

    public String getPlayback_duration() {
        return playback_duration;
    }

    /** The key of the playback point [position]: 0 start, 1..3 the quartiles, 4 complete. */
    public String getImpressionForPosition(int position) {
        // Positions outside 0..4, such as 5 or -1, give null, the same as a playback point that is
        // not tracked.
        switch (position) {
            case 0:
                return start;
            case 1:
                return firstQuartile;
            case 2:
                return midpoint;
            case 3:
                return thirdQuartile;
            case 4:
                return complete;
            default:
                return null;
        }
    }

    /**
     * The order here is the parcel's layout: index 0 is like and index 14 is playback_duration,
     * and createFromParcel reads them back by these same indices. A new field must take the same
     * index in both places.
     */
    private String[] values() {
        return new String[]{like, share, unfollow, tap_to_expand, fullscreen, start, firstQuartile, midpoint,
                thirdQuartile, complete, pause, resume, rewind, collapse, playback_duration};
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values());
    }

    public static final Parcelable.Creator<AdMetricValues> CREATOR = new Parcelable.Creator<AdMetricValues>() {
        @Override
        public AdMetricValues createFromParcel(Parcel in) {
            // A parcel written by writeToParcel holds fifteen entries, so indices 0 to 14 are in
            // range. Null fields are written as null entries and come back as null.
            String[] v = in.createStringArray();
            AdMetricValues m = new AdMetricValues();
            m.like = v[0];
            m.share = v[1];
            m.unfollow = v[2];
            m.tap_to_expand = v[3];
            m.fullscreen = v[4];
            m.start = v[5];
            m.firstQuartile = v[6];
            m.midpoint = v[7];
            m.thirdQuartile = v[8];
            m.complete = v[9];
            m.pause = v[10];
            m.resume = v[11];
            m.rewind = v[12];
            m.collapse = v[13];
            m.playback_duration = v[14];
            return m;
        }

        @Override
        public AdMetricValues[] newArray(int size) {
            return new AdMetricValues[size];
        }
    };
}
