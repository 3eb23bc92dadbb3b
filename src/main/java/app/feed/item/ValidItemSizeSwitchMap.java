/*
 * Uses the same numbering as ValidItemSizeOrderSwitchMap, Small 1 through FullPage 4, but in its
 * own array, so editing one leaves the other unchanged.
 */
package app.feed.item;

import flipboard.model.ValidItem;

public final class ValidItemSizeSwitchMap
{
    /**
     * Case numbers for switching on an item size
     */
    public static final int[] sizeOrdinals;

    static {
        sizeOrdinals = new int[ValidItem.Size.values().length];
        sizeOrdinals[ValidItem.Size.Small.ordinal()] = 1;
        sizeOrdinals[ValidItem.Size.Medium.ordinal()] = 2;
        sizeOrdinals[ValidItem.Size.Large.ordinal()] = 3;
        sizeOrdinals[ValidItem.Size.FullPage.ordinal()] = 4;
    }
}
