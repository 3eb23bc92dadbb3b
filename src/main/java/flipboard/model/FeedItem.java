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
    public static final String TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_NATIVE_AD = "native-ad";
    public static final String TYPE_NATIVE_ADX = "native-adx";
    public static final String TYPE_MRAID = "mraid";
    public static final String TYPE_MRAID_ADX = "mraid-adx";
    public static final String TYPE_DFP_REDIRECT = "dfp-redirect";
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
    public long dateCreated;
    public Image image;
    public List<FeedItem> items;
    public FeedItem refersTo;
    public List<FeedItem> referredByItems;
    public FeedItem originalFlip;
    public FeedSectionLink section;
    public List<FeedSectionLink> sectionLinks;
    public Map<String, Object> additionalUsage;
    public String flipboardSocialId;
    public boolean isLiked;
    public boolean cinemaLoop;
    public boolean hideCaretIcon;
    // What the item's menu offers; the server sends false for items that do not allow it.
    public boolean canShare = true;
    public boolean canShareLink = true;
    public boolean canLike = true;
    public boolean canReply = true;
    public Vast vast;
    public AdHints adhints;
    public FeedItemRenderHints groupRenderHints;
    public Ad flintAd;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public AdMetricValues metricValues;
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

    public void setLiked(boolean liked) {
        isLiked = liked;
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
        if (isMraidAd() && size != null) {
            return size.width == width && size.height == height;
        }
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
        return isMraidOfSize(1, 1);
    }

    /** The entry whose content is shown: a native ad shows the entry it wraps. */
    public FeedItem getPrimaryItem() {
        if (isNativeAd() && refersTo != null) {
            return refersTo.getPrimaryItem();
        }
        return this;
    }

    /** The entry this one reshares, followed to the first one that reshares nothing. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null) {
            original = original.refersTo;
        }
        return original;
    }

    /** The entry's own image, else the image of the entry it wraps, else that of its first entry with one. */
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
        return refersTo != null ? refersTo.findAdditionalUsage() : null;
    }

    /** The post's caption, or null when it has none. */
    public String getCaptionText() {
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
            for (FeedItem child : items) {
                if (child.isPlayableInline()) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isPlayableInline() {
        return isVideo() && (h264URL != null || "youtube".equals(service));
    }

    /** The service that takes likes of this entry; entries of no service belong to flipboard. */
    public String socialServiceName() {
        return service != null ? service : "flipboard";
    }

    /** A like can be taken back only on a service that supports it. */
    public boolean canUnlike(ConfigService configService) {
        return configService != null && configService.canUnlike;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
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

    public FeedSectionLink getDetailSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_DETAIL);
    }
}
