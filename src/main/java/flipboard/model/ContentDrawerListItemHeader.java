package flipboard.model;

/**
 * A header of a content list: a title over the entries that follow it, with an optional line under
 * the title.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    private final String title;

    public ContentDrawerListItemHeader(String title, String description) {
        // The title is fixed at construction, the description goes to the inherited field, and
        // icon stays null.
        this.title = title;
        this.description = description;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
