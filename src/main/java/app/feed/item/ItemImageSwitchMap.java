package app.feed.item;

/**
 * Only the two image types get case numbers. Every other Type2 reads 0 and goes to default.
 */
public final class ItemImageSwitchMap
{
    /**
     * Case numbers for switching on the ITEM_IMAGE and ITEM_IMAGE_FULL_PAGE item types
     */
    public static final int[] typeOrdinals;

    static {
        typeOrdinals = new int[PackageItemKind.Entry.Type2.values().length];
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_IMAGE.ordinal()] = 1;
        typeOrdinals[PackageItemKind.Entry.Type2.ITEM_IMAGE_FULL_PAGE.ordinal()] = 2;
    }
}
