/*
 * Numbers the four ValidItem sizes 1 to 4 for a switch. Any other Size constant, such as
 * Undefined, keeps 0 and reaches the default branch.
 */
package app.feed.item;

import flipboard.model.ValidItem;

public final class ValidItemSizeOrderSwitchMap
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
