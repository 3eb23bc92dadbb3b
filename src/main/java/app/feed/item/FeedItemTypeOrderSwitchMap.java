/*
 * Builds a lookup from each ViewType ordinal to a case number from 1 to 30, so that a switch can
 * branch on item type. The numbering follows the order of the lines below, not the enum's own
 * order. It also differs from FeedItemTypeSwitchMap: SEE_MORE is 3 here but 30 there.
 */
package app.feed.item;

import app.feed.item.PackageFeedAdapter.Companion.ViewType;

public final class FeedItemTypeOrderSwitchMap
{
    /**
     * Case numbers by ViewType ordinal, for use with a switch statement
     */
    public static final int[] typeOrdinals;

    static {
        // The length comes from values(), so every ordinal is a valid index. Constants not
        // assigned below keep 0 and fall to the switch's default branch.
        typeOrdinals = new int[ViewType.values().length];
        typeOrdinals[ViewType.DIVIDER.ordinal()] = 1;
        typeOrdinals[ViewType.HIDDEN_ITEM.ordinal()] = 2;
        typeOrdinals[ViewType.SEE_MORE.ordinal()] = 3;
        typeOrdinals[ViewType.FEED_HEADER_MAGAZINE.ordinal()] = 4;
        typeOrdinals[ViewType.FEED_HEADER_PACKAGE.ordinal()] = 5;
        typeOrdinals[ViewType.FEED_HEADER_PROFILE.ordinal()] = 6;
        typeOrdinals[ViewType.FEED_HEADER_TOPIC.ordinal()] = 7;
        typeOrdinals[ViewType.FEED_HEADER_COMMUNITY.ordinal()] = 8;
        typeOrdinals[ViewType.FEED_ACTIONS.ordinal()] = 9;
        typeOrdinals[ViewType.GROUP_HEADER.ordinal()] = 10;
        typeOrdinals[ViewType.SPONSOR_HEADER.ordinal()] = 11;
        typeOrdinals[ViewType.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 12;
        typeOrdinals[ViewType.ITEM_INTRO.ordinal()] = 13;
        typeOrdinals[ViewType.ITEM_SECTION.ordinal()] = 14;
        typeOrdinals[ViewType.ITEM_POST_SMALL.ordinal()] = 15;
        typeOrdinals[ViewType.ITEM_POST_MEDIUM.ordinal()] = 16;
        typeOrdinals[ViewType.ITEM_POST_LARGE.ordinal()] = 17;
        typeOrdinals[ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 18;
        typeOrdinals[ViewType.ITEM_STATUS_SMALL.ordinal()] = 19;
        typeOrdinals[ViewType.ITEM_STATUS_MEDIUM.ordinal()] = 20;
        typeOrdinals[ViewType.ITEM_STATUS_SECTION.ordinal()] = 21;
        typeOrdinals[ViewType.ITEM_IMAGE.ordinal()] = 22;
        typeOrdinals[ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 23;
        // Here full-page MRAID comes right after AD_MRAID as 25, while FeedItemTypeSwitchMap gives
        // it 26 after AD_SHADOW. A switch on this array must use this file's numbers.
        typeOrdinals[ViewType.AD_MRAID.ordinal()] = 24;
        typeOrdinals[ViewType.AD_MRAID_FULL_PAGE.ordinal()] = 25;
        typeOrdinals[ViewType.AD_VAST.ordinal()] = 26;
        typeOrdinals[ViewType.AD_CONSTRUCTED_NATIVE.ordinal()] = 27;
        typeOrdinals[ViewType.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 28;
        typeOrdinals[ViewType.AD_SHADOW.ordinal()] = 29;
        typeOrdinals[ViewType.AD_NO_AD.ordinal()] = 30;
    }
}
