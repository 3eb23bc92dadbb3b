package app.feed.item;

import app.feed.item.PackageFeedAdapter.Companion.ViewType;

/**
 * Only the two image types get case numbers. Every other ViewType reads 0 and goes to default.
 */
public final class ItemImageSwitchMap
{
    /**
     * Case numbers for switching on the ITEM_IMAGE and ITEM_IMAGE_FULL_PAGE item types
     */
    public static final int[] typeOrdinals;

    static {
        typeOrdinals = new int[ViewType.values().length];
        typeOrdinals[ViewType.ITEM_IMAGE.ordinal()] = 1;
        typeOrdinals[ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 2;
    }
}
