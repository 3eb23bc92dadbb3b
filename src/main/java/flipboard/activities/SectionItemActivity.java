/*
 * Base activity that reads a Section and the item being shown from its launch intent. The "sid"
 * extra looks the section up on the current user, and "extra_current_item" looks the item up
 * within that section and passes it through FeedItemHelper.resolve. Subclasses read the protected
 * fields after super.onCreate returns; they stay null when the matching extra is absent.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public abstract class SectionItemActivity extends FlipboardActivity {
    protected Section section;
    protected FeedItem currentItem;
    protected String currentItemId;

    @Override
    public Section getDefaultSection() {
        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to load if the activity is already finishing
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();

        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            section = FlipboardManager.getInstance().getUser().getSectionById(sid);
        }

        // Get the current item.
        String itemId = intent.getStringExtra("extra_current_item");
        // The item is looked up only when a section was found, so an item id without a usable
        // "sid" leaves all three item fields unset.
        if (itemId != null && section != null) {
            currentItemId = itemId;
            currentItem = section.findItemById(itemId);
            currentItem = FeedItemHelper.resolve(currentItem);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the manager's current item for this section when the window detaches; section may
        // still be null here.
        FlipboardManager.getInstance().setCurrentItem(section, null);
    }
}
