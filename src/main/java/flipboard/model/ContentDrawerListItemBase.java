package flipboard.model;

/**
 * An entry of a content list with the picture and the line shown under its title.
 */
public abstract class ContentDrawerListItemBase implements ContentDrawerListItem {
    /** The URL of the entry's picture; null when it has none. */
    public String icon;
    /** Whether the picture is shown clipped to a circle (a person's avatar). */
    public boolean clipRound;
    public String description;

    @Override
    public int getItemType() {
        // Every subclass is an entry unless it overrides this, as the header does.
        return TYPE_ENTRY;
    }
}
