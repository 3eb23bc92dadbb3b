package flipboard.model;

/**
 * A link from a feed entry to a section (its magazine, topic, author, ...) or an entry of a user
 * list, as the app's API sends it.
 */
public class FeedSectionLink {
    /**
     * Compared with equals, so type values must match these exactly, case included.
     */
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_DETAIL = "detail";
    public static final String TYPE_OPT_OUT = "optOut";
    public static final String TYPE_COMMUNITY = "community";

    public String remoteid;
    public String title;
    public String description;
    /** What the link is to the entry: one of the TYPE_ values. */
    public String type;
    public String feedType;
    public String service;
    public String userID;
    public String username;
    public String subhead;
    public String topicTag;
    public String verifiedType;
    public Image image;
    /**
     * A primitive, so it reads false when the server leaves it out.
     */
    public boolean _private;
    public boolean isFollowingAuthor;

    public boolean isMagazine() {
        // A null type is never a magazine.
        return TYPE_MAGAZINE.equals(type);
    }
}
