package flipboard.model;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;
import java.util.Map;

import flipboard.model.ads.AdSize;
import flipboard.service.AdManager2;

/**
 * One entry of a section feed as the app's API sends it: an article, post, status, image,
 * video, album, group of items, section link or ad. Wrapping entries (a native ad, a reshare)
 * point at the entry they show through refersTo; groups and albums hold their entries in items.
 * The client-only fields (ad objects, the parent group, the like state) are not serialized.
 */
public class FeedItem {
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_POST = "post";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_SECTION_COVER = "sectionCover";
    /**
     * Counts as a section cover too, in isSectionCover.
     */
    public static final String TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_NATIVE_AD = "native-ad";
    public static final String TYPE_NATIVE_ADX = "native-adx";
    public static final String TYPE_MRAID = "mraid";
    public static final String TYPE_MRAID_ADX = "mraid-adx";
    public static final String TYPE_DFP_REDIRECT = "dfp-redirect";
    /**
     * isVideoAd treats this type as a video ad even without VAST data.
     */
    public static final String TYPE_PROMOTED_VIDEO = "promotedVideo";

    public String type;
    public String id;
    public String title;
    public String description;
    public String service;
    public String contentService;
    public String sourceURL;
    public String sourceDomain;
    public String sourceMagazineURL;
    public String ampURL;
    public String h264URL;
    public List<String> urls;
    public String partnerID;
    public String articlePartnerID;
    public String sectionID;
    public String feedType;
    // A section suggested by the item (follow suggestions): its id, picture and follower count.
    public String remoteid;
    public String imageUrl;
    public Integer followers;
    /** On a magazine entry: "public" or "private". */
    public String magazineVisibility;
    /** On a section entry: whether the section is private. */
    public boolean _private;
    /** "default" or "high". */
    public String contentQuality;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public String strippedExcerptText;
    public String caption;
    public String callToActionText;
    public String advertiserName;
    public String presentedBy;
    /**
     * A primitive, so an entry without a date reads 0, not null.
     */
    public long dateCreated;
    public Image image;
    public List<FeedItem> items;
    public FeedItem refersTo;
    public List<FeedItem> referredByItems;
    public FeedItem originalFlip;
    public FeedSectionLink section;
    public List<FeedSectionLink> sectionLinks;
    /** On a notification: what it tells of ("like", "followYou", "comment", "addedPost", ...). */
    public String notificationType;
    /** On a notification: its text, which begins with the name of who did it. */
    public String text;
    /** On a notification: the title and the image of the item it is about. */
    public String contentTitle;
    public Image contentImage;
    /** On a notification: an app link that opens what it is about. */
    public String actionURL;
    /** On a notification: whether it stands for several of a kind. */
    public boolean grouped;
    public Map<String, Object> additionalUsage;
    public String flipboardSocialId;
    public boolean isLiked;
    public boolean cinemaLoop;
    // Why the entry is in the feed ("Trending in Travel") and the sections that reason names.
    public Reason reasonSimple;
    public boolean hideCaretIcon;
    // What the item's menu offers; the server sends false for items that do not allow it.
    public boolean canShare = true;
    public boolean canShareLink = true;
    public boolean canLike = true;
    public boolean canReply = true;
    // Whether the user may mute the item's source domain, and the topics the item is about.
    public boolean canMute;
    /**
     * Starts empty, so it is null only if the server sends null.
     */
    public List<FeedSectionLink> relatedTopics = new java.util.ArrayList<>();
    public Vast vast;
    public Reason reason;
    public AdHints adhints;
    public FeedItemRenderHints groupRenderHints;
    // A group's kind ("franchise" for a titled group of one franchise's items) and whether its
    // items are numbered; a status's style ("intro" for a section's introduction).
    public String groupType;
    public boolean numbered;
    public String style;
    public Ad flintAd;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public AdMetricValues metricValues;
    /**
     * Used with dfp_ad_sizes for "mraid-adx" entries; "mraid" entries use size.
     */
    public String dfp_unit_id;
    public List<DfpAdSize> dfp_ad_sizes;
    public String script;
    public AdSize size;

    // Client-only state.
    public transient FeedItem parentGroup;
    public transient AdManager2.AdHolder adHolder;
    public transient NativeCustomTemplateAd dfpNativeCustomTemplateAd;
    public transient UnifiedNativeAd dfpUnifiedNativeAd;
    public transient com.facebook.ads.NativeAd facebookNativeAd;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getDescription() {
        return description;
    }

    public Image getImage() {
        return image;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    /** On a magazine entry: "public" or "private". */
    public String getMagazineVisibility() {
        return magazineVisibility;
    }

    /** On a section entry: whether the section is private. */
    public boolean get_private() {
        return _private;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getService() {
        return service;
    }

    public String getContentService() {
        return contentService;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getPartnerID() {
        return partnerID;
    }

    public String getSectionID() {
        return sectionID;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public void setReferredByItems(List<FeedItem> referredByItems) {
        this.referredByItems = referredByItems;
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    public Vast getVAST() {
        return vast;
    }

    public NativeCustomTemplateAd getDfpNativeCustomTemplateAd() {
        return dfpNativeCustomTemplateAd;
    }

    public String getFlipboardSocialActivityId() {
        return flipboardSocialId;
    }

    public boolean isLiked() {
        return isLiked;
    }

    /** Told when the item's likes or comments change, e.g. after the reader likes it. */
    // The item's likes and comments as last fetched.
    public CommentaryResult.Item commentary = new CommentaryResult.Item();

    public CommentaryResult.Item getCommentary() {
        return commentary;
    }

    /** Takes the newly fetched likes and comments and tells the observers. */
    public void setNewCommentary(CommentaryResult.Item item) {
        commentary = item;
        // Assigned before the observers run, so they read the new commentary.
        notifyCommentaryChanged();
    }

    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    /**
     * Created on the first addObserver; transient, so observers are never serialized.
     */
    private transient List<CommentaryChangedObserver> commentaryObservers;

    public void addObserver(CommentaryChangedObserver observer) {
        if (commentaryObservers == null) {
            commentaryObservers = new java.util.ArrayList<>();
        }
        commentaryObservers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        if (commentaryObservers != null) {
            commentaryObservers.remove(observer);
        }
    }

    /** Tells the observers that the likes or comments changed. */
    public void notifyCommentaryChanged() {
        if (commentaryObservers != null) {
            // Iterates over a copy, so an observer may remove itself during the callback.
            for (CommentaryChangedObserver observer : new java.util.ArrayList<>(commentaryObservers)) {
                observer.onCommentaryChanged(this);
            }
        }
    }

    /** The entry that takes the reader's like on the app's own service, or null when it cannot be liked. */
    public FeedItem getItemForFlipboardLike() {
        FeedItem primary = getPrimaryItem();
        // Checks the primary item, so a like on a native ad goes to the entry it wraps. A null
        // service counts as "flipboard".
        return primary.canLike && "flipboard".equals(primary.socialServiceName()) ? primary : null;
    }

    /** Whether [user] wrote or flipped the entry. */
    public boolean isAuthor(flipboard.service.User user) {
        // A null userid never matches. The user must not be null.
        return userid != null && userid.equals(user.getUid());
    }

    /** Whether the entry's address can be shared (and flipped). */
    public boolean canShareUrl() {
        // canShareLink is read from this entry, sourceURL from the primary item.
        return canShareLink && getPrimaryItem().sourceURL != null;
    }

    /** A tweet, attributed to its author on the network. */
    public boolean isAttributionTweet() {
        return "twitter".equals(service);
    }

    /** A tweet that passes on someone else's tweet. */
    public boolean isRetweetText() {
        return isAttributionTweet() && refersTo != null;
    }

    public boolean isAttributionYouTube() {
        return "youtube".equals(service);
    }

    /** A web (MRAID) ad, drawn in a web view. */
    public boolean isAdWithWebView() {
        return isMraidAd() || isMraidAdx();
    }

    /** The story a section cover stands for: the first of its entries. */
    public FeedItem getMainItem() {
        // Null when items is null or empty.
        return items != null && !items.isEmpty() ? items.get(0) : null;
    }

    /** The section that stops showing a franchise group, or null when it cannot be turned off. */
    public FeedSectionLink getOptOutSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_OPT_OUT);
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
        // Like changes reach the same observers as commentary changes.
        notifyCommentaryChanged();
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(type);
    }

    public boolean isAlbum() {
        return TYPE_ALBUM.equals(type);
    }

    public boolean isPost() {
        return TYPE_POST.equals(type);
    }

    public boolean isStatus() {
        return TYPE_STATUS.equals(type);
    }

    public boolean isSection() {
        return TYPE_SECTION.equals(type);
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    public boolean isSectionCover() {
        return TYPE_SECTION_COVER.equals(type) || TYPE_SECTION_COVER_SYNTHETIC.equals(type);
    }

    public boolean isNativeAd() {
        return TYPE_NATIVE_AD.equals(type);
    }

    public boolean isNativeAdx() {
        return TYPE_NATIVE_ADX.equals(type);
    }

    public boolean isMraidAd() {
        return TYPE_MRAID.equals(type);
    }

    public boolean isMraidAdx() {
        return TYPE_MRAID_ADX.equals(type);
    }

    public boolean isDfpRedirect() {
        return TYPE_DFP_REDIRECT.equals(type);
    }

    public boolean isVast() {
        return vast != null;
    }

    /** A video that is itself the ad: a promoted video or a video carrying VAST data. */
    public boolean isVideoAd() {
        // A video without VAST data is not a video ad, while isVast is true for any type that has
        // VAST.
        return TYPE_PROMOTED_VIDEO.equals(type) || (isVideo() && vast != null);
    }

    public boolean isCinemaLoop() {
        return cinemaLoop;
    }

    /** An article with an AMP version. */
    public boolean isAMP() {
        return ampURL != null;
    }

    /** An article shown as flipmag pages, which needs the magazine URL of its source. */
    public boolean isFlipmagItem() {
        return sourceMagazineURL != null;
    }

    /** An MRAID ad of the given banner size, from the ad server (size) or from DFP (dfp_ad_sizes). */
    boolean isMraidOfSize(int width, int height) {
        // For "mraid" with a size, only size decides. Fields are compared by name, so DfpAdSize's
        // (height, width) argument order does not matter here.
        if (isMraidAd() && size != null) {
            return size.width == width && size.height == height;
        }
        // Any one DFP size that matches is enough.
        if (isMraidAdx() && dfp_ad_sizes != null) {
            for (DfpAdSize dfpAdSize : dfp_ad_sizes) {
                if (dfpAdSize.width == width && dfpAdSize.height == height) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An MRAID ad that covers the whole page, which the ad marks with the 1x1 size. */
    public boolean isMraidFullBleed() {
        // Example: an "mraid" entry whose size is 1x1 is full bleed.
        return isMraidOfSize(1, 1);
    }

    /** The entry whose content is shown: a native ad shows the entry it wraps. */
    public FeedItem getPrimaryItem() {
        // Only native ads are unwrapped, through any chain of them. A reshare returns itself. The
        // refersTo chain must end.
        if (isNativeAd() && refersTo != null) {
            return refersTo.getPrimaryItem();
        }
        return this;
    }

    /** The entry this one reshares, followed to the first one that reshares nothing. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        // Follows refersTo whatever the entry type is, unlike getPrimaryItem, to the last entry of
        // the chain.
        while (original.refersTo != null) {
            original = original.refersTo;
        }
        return original;
    }

    /** The entry's own image, else the image of the entry it wraps, else that of its first entry with one. */
    /** When the item was created, in seconds. */
    public long getDateCreated() {
        // Seconds, not milliseconds; 0 when the server gave no date.
        return dateCreated;
    }

    /**
     * Search order: own image, then the wrapped entry's chain, then each child in list order, each
     * searched the same way depth-first. Null when none has one.
     */
    public Image getAvailableImage() {
        if (image != null) {
            return image;
        }
        if (refersTo != null) {
            Image wrapped = refersTo.getAvailableImage();
            if (wrapped != null) {
                return wrapped;
            }
        }
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) {
                    return childImage;
                }
            }
        }
        return null;
    }

    /** The server's usage properties of this entry, else those of the entry it wraps. */
    public Map<String, Object> findAdditionalUsage() {
        if (additionalUsage != null) {
            return additionalUsage;
        }
        // Follows refersTo only, never items.
        return refersTo != null ? refersTo.findAdditionalUsage() : null;
    }

    /** The post's caption, or null when it has none. */
    public String getCaptionText() {
        // A blank or whitespace-only caption counts as none. Any other caption is returned
        // untrimmed.
        if (caption == null || caption.trim().isEmpty()) {
            return null;
        }
        return caption;
    }

    /** The inline video of a post: itself or one of its entries that is an H.264 or YouTube video. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        if (isPlayableInline()) {
            return this;
        }
        if (items != null) {
            // Only direct children are checked; nested groups are not searched.
            for (FeedItem child : items) {
                if (child.isPlayableInline()) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isPlayableInline() {
        // A YouTube video counts even without an H.264 URL.
        return isVideo() && (h264URL != null || "youtube".equals(service));
    }

    /** The service that takes likes of this entry; entries of no service belong to flipboard. */
    public String socialServiceName() {
        // A null service means the entry belongs to flipboard.
        return service != null ? service : "flipboard";
    }

    /** A like can be taken back only on a service that supports it. */
    public boolean canUnlike(ConfigService configService) {
        return configService != null && configService.canUnlike;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // Called as linkType.equals, so a link with a null type is skipped. The first
                // match wins.
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink getMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    public FeedSectionLink getTopicSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_TOPIC);
    }

    public FeedSectionLink getAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink getCommunitySectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_COMMUNITY);
    }

    /** Whether the entry names the items it refers to (the item liked, commented on, ...). */
    public boolean hasReferredByItems() {
        // An empty list counts the same as null.
        return referredByItems != null && !referredByItems.isEmpty();
    }

    public FeedSectionLink getDetailSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_DETAIL);
    }

    public Reason getReason() {
        return reason;
    }

    public String getCaption() {
        return caption;
    }

    public String getCta_text() {
        return callToActionText;
    }

    public String getClickValue() {
        return clickValue;
    }

    public String getArticlePartnerID() {
        return articlePartnerID;
    }

    // ---- what the item screen (DetailActivity) reads

    /** The article page an item links to, when the server names it. */
    public static class Article {
        public String url;
    }

    public Article article;
    /** The item's source lets readers see only a few of its articles before they sign in to it. */
    public boolean meteringEnabled;
    /**
     * Starts true, like the other can... flags, when the server leaves it out.
     */
    public boolean canRead = true;
    /**
     * Transient, so every parsed item starts unread.
     */
    public transient boolean read;

    public Article getArticle() {
        return article;
    }

    public boolean getMeteringEnabled() {
        return meteringEnabled;
    }

    public String getSourceMagazineURL() {
        return sourceMagazineURL;
    }

    public String getSourceAMPURL() {
        return ampURL;
    }

    public boolean getCanRead() {
        return canRead;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setAdHolder(AdManager2.AdHolder adHolder) {
        this.adHolder = adHolder;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** The name of the item's publisher: its source's domain. */
    public String getPublisher() {
        return sourceDomain;
    }

    /** The title without its markup. */
    public String getStrippedTitle() {
        // Markup is dropped and entities are decoded, then edges are trimmed. Example: " <b>Hi</b>
        // &amp; you " gives "Hi & you".
        return title == null ? null : android.text.Html.fromHtml(title).toString().trim();
    }
}
