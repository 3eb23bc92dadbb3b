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

    public String getHeaderDescription() {
        return headerDescription;
    }
}
