package flipboard.model;

import java.util.List;

/**
 * A service the app can sign in to or show (flipboard, twitter, a read-later service, ...), as
 * the services configuration describes it.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    public String id;
    public String name;
    /** Set when the entry came from the server rather than from the bundled configuration. */
    public boolean fromServer;
    public boolean canUnlike;
    public String tocServiceTileColor;
    public String tocSignInText;
    public String subscribeWebLink;
    /** For a metered source: how many of its articles a reader not signed in to it sees each month. */
    public int meteringFreeArticles;
    public List<String> contentDomainURLs;
    public List<String> whitelistedDeviceNames;
    /** Whether the accounts list offers to sign in to this service. */
    public boolean showSignIn;

    public String primaryShareButtonTitle;
    public String pastTenseLikeAlertTitle;

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        // The list shows the service's name as its title.
        return name;
    }

    /** A copy of this entry, whose picture and description can be set apart from it. */
    public ConfigService copy() {
        try {
            // The copy is shallow: lists stay shared with the original. Since Cloneable is
            // implemented, the catch is never reached.
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Title of the button that shares an item on this service, if it has one. */
    public String primaryShareButtonTitle() {
        return primaryShareButtonTitle;
    }

    /** What a like is called once done on this service ("Liked", ...), if it names one. */
    public String pastTenseLikeAlertTitle() {
        return pastTenseLikeAlertTitle;
    }

    public String tocSignInText() {
        return tocSignInText;
    }
}
