package flipboard.model;

import flipboard.service.MagazineVisibility;

/**
 * A magazine of the user, one they contribute to, or one to flip into.
 */
public class Magazine {
    private static final String AUTH_PREFIX = "auth/";

    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String imageURL;
    public Image image;
    public Author author;
    public String magazineTarget;
    public MagazineVisibility magazineVisibility;

    public boolean isMagazineVisible() {
        // A null visibility counts as visible; only privateMagazine hides a magazine.
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }

    /** The id to flip into. */
    public String getMagazineTarget() {
        // Without a target, the remote id is used with any "auth/" prefix removed.
        return magazineTarget != null ? magazineTarget : getAuthStrippedRemoteId();
    }

    /** The remote id without the "auth/" prefix of sections read with the user's credentials. */
    public String getAuthStrippedRemoteId() {
        // Example: "auth/abc" gives "abc". The prefix is removed only at the start, and only once.
        if (remoteid != null && remoteid.startsWith(AUTH_PREFIX)) {
            return remoteid.substring(AUTH_PREFIX.length());
        }
        return remoteid;
    }
}
