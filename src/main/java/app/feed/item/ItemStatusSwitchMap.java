package app.feed.item;

import app.feed.item.PackageFeedAdapter.Companion.ViewType;

/**
 * Only the two status types get case numbers. ITEM_STATUS_MEDIUM is left at 0 and goes to default.
 */
public final class ItemStatusSwitchMap
{
    /**
     * Case numbers for switching on the ITEM_STATUS_SECTION and ITEM_STATUS_SMALL item types
     */
    public static final int[] typeOrdinals;

    static {
        // Unmapped entries stay 0, so the switch's default branch handles every other ViewType.
        typeOrdinals = new int[ViewType.values().length];
        typeOrdinals[ViewType.ITEM_STATUS_SECTION.ordinal()] = 1;
        typeOrdinals[ViewType.ITEM_STATUS_SMALL.ordinal()] = 2;
    }
}
