package flipboard.model;

/**
 * A section as the user's table of contents (the followed sections and boards) lists it.
 */
public class TocSection {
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
    public boolean _private;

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
