package flipboard.model;

/**
 * A section as the user's table of contents (the followed sections and boards) lists it.
 */
public class TocSection {
    /**
     * Defaults to the empty string, unlike the other strings here, which stay null unless set.
     */
    public String remoteid = "";
    public String title;
    public String service;
    public String feedType;
    public String description;
    public String imageURL;
    public String sourceURL;
    public String boardId;
    public String briefingSectionImageUrl;
    public boolean isMember;
    /**
     * The leading underscore is needed because private is a Java keyword.
     */
    public boolean _private;
    // A board's version (sent back with changes to it) and the sections it is made of.
    public int version;
    public java.util.List<TocSection> subsections = new java.util.ArrayList<>();

    public String getSourceURL() {
        return sourceURL;
    }

    /** The user belongs to this community section. */
    public boolean isMember() {
        return isMember;
    }

    public String getBriefingSectionImageUrl() {
        return briefingSectionImageUrl;
    }
}
