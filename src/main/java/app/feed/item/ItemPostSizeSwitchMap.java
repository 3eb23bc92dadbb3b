package app.feed.item;

import app.feed.item.PackageFeedAdapter.Companion.ViewType;

/**
 * Gives each of the four ITEM_POST_* types its own case number. Every other ViewType constant keeps
 * 0, so a switch on this array sends it to the default branch.
 */
public final class ItemPostSizeSwitchMap
{
    /**
     * Case numbers for switching on the ITEM_POST_* item types
     */
    public static final int[] typeOrdinals;

    static {
        // Sized from values() and indexed by ordinal(), so adding or reordering ViewType constants
        // cannot push an index out of range.
        typeOrdinals = new int[ViewType.values().length];
        typeOrdinals[ViewType.ITEM_POST_SMALL.ordinal()] = 1;
        typeOrdinals[ViewType.ITEM_POST_MEDIUM.ordinal()] = 2;
        typeOrdinals[ViewType.ITEM_POST_LARGE.ordinal()] = 3;
        typeOrdinals[ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 4;
    }
}
