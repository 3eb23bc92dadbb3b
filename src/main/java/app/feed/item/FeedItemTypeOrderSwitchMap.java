package app.feed.item;

/**
 * Uses the same thirty constants as FeedItemTypeSwitchMap but in a different order. HIDDEN_ITEM,
 * SEE_MORE and SPONSOR_HEADER come earlier, and AD_MRAID_FULL_PAGE follows AD_MRAID. A switch over
 * this array must match these numbers.
 */
public final class FeedItemTypeOrderSwitchMap
{
    /**
     * Map from Type2 to ordinals, for use with a switch statement
     */
    public static final int[] typeOrdinals;

    static {
        // Unassigned constants read 0, which matches no case label.
        typeOrdinals = new int[PackageItemKind.Entry.Type2.values().length];
        typeOrdinals[PackageItemKind.Entry.Type2.DIVIDER.ordinal()] = 1;
        typeOrdinals[PackageItemKind.Entry.Type2.HIDDEN_ITEM.ordinal()] = 2;
        typeOrdinals[PackageItemKind.Entry.Type2.SEE_MORE.ordinal()] = 3;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_HEADER_MAGAZINE.ordinal()] = 4;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_HEADER_PACKAGE.ordinal()] = 5;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_HEADER_PROFILE.ordinal()] = 6;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_HEADER_TOPIC.ordinal()] = 7;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_HEADER_COMMUNITY.ordinal()] = 8;
        typeOrdinals[PackageItemKind.Entry.Type2.FEED_ACTIONS.ordinal()] = 9;
        typeOrdinals[PackageItemKind.Entry.Type2.GROUP_HEADER.ordinal()] = 10;
        typeOrdinals[PackageItemKind.Entry.Type2.SPONSOR_HEADER.ordinal()] = 11;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 12;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_INTRO.ordinal()] = 13;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_SECTION.ordinal()] = 14;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_POST_SMALL.ordinal()] = 15;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_POST_MEDIUM.ordinal()] = 16;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_POST_LARGE.ordinal()] = 17;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_POST_FULL_PAGE.ordinal()] = 18;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_STATUS_SMALL.ordinal()] = 19;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_STATUS_MEDIUM.ordinal()] = 20;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_STATUS_SECTION.ordinal()] = 21;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_IMAGE.ordinal()] = 22;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_IMAGE_FULL_PAGE.ordinal()] = 23;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_MRAID.ordinal()] = 24;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_MRAID_FULL_PAGE.ordinal()] = 25;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_VAST.ordinal()] = 26;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_CONSTRUCTED_NATIVE.ordinal()] = 27;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 28;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_SHADOW.ordinal()] = 29;
        typeOrdinals[PackageItemKind.Entry.Type2.AD_NO_AD.ordinal()] = 30;
    }
}
