package app.feed.item;

import flipboard.model.ValidItem;

/**
 * Only Undefined is mapped, to 1. Every defined size reads 0, so a switch on this array separates
 * Undefined from everything else.
 */
public final class ValidItemUndefinedSizeSwitchMap
{
    /**
     * Case numbers for switching on an item size; only Undefined is mapped
     */
    public static final int[] sizeOrdinals;

    static {
        // Zero-filled by Java, so any size other than Undefined goes to default.
        sizeOrdinals = new int[ValidItem.Size.values().length];
        sizeOrdinals[ValidItem.Size.Undefined.ordinal()] = 1;
    }
}
