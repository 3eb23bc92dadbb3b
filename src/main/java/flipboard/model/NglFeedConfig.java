package flipboard.model;

/**
 * The header a curated (NGL) feed shows in place of its section's own.
 */
public class NglFeedConfig {
    public String headerImageURL;
    public String headerDescription;
    public String headerAuthorName;
    public String headerAuthorRemoteId;
    public String headerAuthorAvatarURL;
    // The first ten items are numbered, and the header's title is shown without brackets.
    public boolean numberFirst10Items;
    public boolean hideHeaderBrackets;

    public String getHeaderDescription() {
        return headerDescription;
    }
}
