package app.feed.item;

import app.feed.item.PackageFeedAdapter.Companion.ViewType;

/**
 * Maps thirty ViewType constants to case numbers 1 to 30 in the order listed here. A switch that
 * reads this array must use these numbers. FeedItemTypeOrderSwitchMap numbers the same types
 * differently, for example DIVIDER is 1 in both but HIDDEN_ITEM is 29 here and 2 there.
 */
public final class FeedItemTypeSwitchMap
{
    /**
     * Case numbers by ViewType ordinal, for use with a switch statement
     */
    public static final int[] typeOrdinals;

    static {
        // Any ViewType constant not assigned below stays 0 and reaches the default branch.
        typeOrdinals = new int[ViewType.values().length];
        typeOrdinals[ViewType.DIVIDER.ordinal()] = 1;
        typeOrdinals[ViewType.FEED_HEADER_MAGAZINE.ordinal()] = 2;
        typeOrdinals[ViewType.FEED_HEADER_PACKAGE.ordinal()] = 3;
        typeOrdinals[ViewType.FEED_HEADER_PROFILE.ordinal()] = 4;
        typeOrdinals[ViewType.FEED_HEADER_TOPIC.ordinal()] = 5;
        typeOrdinals[ViewType.FEED_HEADER_COMMUNITY.ordinal()] = 6;
        typeOrdinals[ViewType.FEED_ACTIONS.ordinal()] = 7;
        typeOrdinals[ViewType.GROUP_HEADER.ordinal()] = 8;
        typeOrdinals[ViewType.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 9;
        typeOrdinals[ViewType.ITEM_INTRO.ordinal()] = 10;
        typeOrdinals[ViewType.ITEM_SECTION.ordinal()] = 11;
        // ITEM_POST_SMALL is 12 here but 1 in ItemPostSizeSwitchMap. Case labels cannot be copied
        // between maps.
        typeOrdinals[ViewType.ITEM_POST_SMALL.ordinal()] = 12;
        typeOrdinals[ViewType.ITEM_POST_MEDIUM.ordinal()] = 13;
        typeOrdinals[ViewType.ITEM_POST_LARGE.ordinal()] = 14;
        typeOrdinals[ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 15;
        typeOrdinals[ViewType.ITEM_STATUS_SMALL.ordinal()] = 16;
        typeOrdinals[ViewType.ITEM_STATUS_MEDIUM.ordinal()] = 17;
        typeOrdinals[ViewType.ITEM_STATUS_SECTION.ordinal()] = 18;
        typeOrdinals[ViewType.ITEM_IMAGE.ordinal()] = 19;
        typeOrdinals[ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 20;
        typeOrdinals[ViewType.AD_MRAID.ordinal()] = 21;
        typeOrdinals[ViewType.AD_VAST.ordinal()] = 22;
        typeOrdinals[ViewType.AD_CONSTRUCTED_NATIVE.ordinal()] = 23;
        typeOrdinals[ViewType.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 24;
        typeOrdinals[ViewType.AD_SHADOW.ordinal()] = 25;
        typeOrdinals[ViewType.AD_MRAID_FULL_PAGE.ordinal()] = 26;
        typeOrdinals[ViewType.AD_NO_AD.ordinal()] = 27;
        typeOrdinals[ViewType.SPONSOR_HEADER.ordinal()] = 28;
        typeOrdinals[ViewType.HIDDEN_ITEM.ordinal()] = 29;
        typeOrdinals[ViewType.SEE_MORE.ordinal()] = 30;
    }
}
