package flipboard.model;

/**
 * One row of a content list (the accounts list, the drawer): a header that names the rows after
 * it, or an entry that can be tapped.
 */
public interface ContentDrawerListItem {
    /**
     * The two values getItemType returns; they must stay distinct.
     */
    int TYPE_HEADER = 0;
    int TYPE_ENTRY = 1;

    /** {@link #TYPE_HEADER} or {@link #TYPE_ENTRY}. */
    int getItemType();

    String getTitle();
}
