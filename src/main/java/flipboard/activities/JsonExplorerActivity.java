/*
 * A debug browser that shows the raw JSON behind the user's sections and feed items, moving down a
 * level by starting a new copy of itself. Each copy reads a section id, an item id and a display
 * type from its intent. TOP lists the views that can be reached, ALL_SECTIONS lists the user's
 * sections, and SECTION lists a section's items, refreshing the section first when it has none.
 * ITEM turns one item, or the whole section when no item matches, into JSON on a background
 * thread. Tapping a row builds the intent for the next level, and in item view the JSON can be
 * searched with highlighting or shared as plain text.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import flipboard.app.R;
import app.util.MapUtils;
import core.toolbox.Observer;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionLoader;
import flipboard.util.ImageLoader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class JsonExplorerActivity extends FlipboardActivity {
    private FLToolbar toolbar;
    private ListView listView;
    TextView jsonView;
    ProgressBar loadingProgress;
    private ListBackedAdapter adapter;
    /**
     * Set only by the SECTION view when it has to refresh an empty section, and kept so onDestroy
     * can remove it from that section again.
     */
    private Observer<Section, Section.Message, Object> sectionListener;

    /**
     * Ids and models taken from the launching intent in onCreate; past the lookup there, section
     * is never null, while feedItem may be.
     */
    String sectionId;
    Section section;
    FeedItem feedItem;
    String feedItemId;

    /**
     * Comes from the intent and falls back to TOP; onResume checks it to decide whether the
     * section list needs redrawing.
     */
    private DisplayType displayType;

    @Override
    protected void applyOrientation() {
        // Lets the device's rotation settings decide the orientation, so wide JSON can be read in
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Builds the intent used to open another level; a null id is stored as a null extra, and the
     * new instance reads it back as null.
     */
    public Intent createIntent(DisplayType displayType, String sectionId, String feedItemId) {
        Intent intent = new Intent(this, JsonExplorerActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("feedItemId", feedItemId);
        intent.putExtra("displayType", displayType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have called finish, in which case no layout or lookup is
        // done.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.json_explorer_layout);
        listView = findViewById(R.id.debug_listview);
        jsonView = findViewById(R.id.json);
        loadingProgress = findViewById(R.id.loading);
        toolbar = findViewById(R.id.toolbar);
        SearchView searchView = findViewById(R.id.debug_json_search);

        setSupportActionBar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.debug_json_menu_share) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // Only the characters are shared: toString drops the highlight spans added by
                    // a search.
                    intent.putExtra(Intent.EXTRA_TEXT, jsonView.getText().toString());
                    intent.setType("text/plain");
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");


        // Every display type, ALL_SECTIONS included, goes through this lookup, so an id that
        // matches none of the user's sections closes the screen before anything is shown.
        section = FlipboardManager.getInstance().getUser().findSectionById(sectionId);
        if (section == null) {
            finish();
            return;
        }
        // A null item is allowed here; the ITEM view then shows the section's own raw data
        // instead.
        feedItem = section.findItemById(feedItemId);

        displayType = (DisplayType) intent.getSerializableExtra("displayType");
        if (displayType == null) {
            displayType = DisplayType.TOP;
        }

        switch (displayType) {
            case ALL_SECTIONS: {
                toolbar.setTitle("JSON Explorer");

                List<Section> sections = FlipboardManager.getInstance().getUser().getSections();
                // The adapter is kept in the field so onResume can refresh it when the user comes
                // back from a section.
                adapter = new SectionAdapter(sections);

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        // Only the section's remote id and the SECTION type are passed on, with no
                        // item id.
                        intent.putExtra("sectionId", ((Section) parent.getItemAtPosition(position)).getRemoteId());
                        intent.putExtra("displayType", DisplayType.SECTION);
                        startActivity(intent);
                    }
                });
            }
            break;
            case SECTION: {
                Button button = new Button(this);
                button.setText("Section JSON");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes a null item id, so in the new instance the ITEM view falls back
                        // to showing the section's raw data.
                        startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                    }
                });
                // The header shifts list positions by one; the click handler in showFeedItems
                // reads rows through parent.getItemAtPosition, which accounts for the header,
                // instead of indexing the adapter's list.
                listView.addHeaderView(button);
                // A null item list counts as empty, so it also triggers the refresh below.
                final List<FeedItem> items = section.getItems() != null ? section.getItems() : new ArrayList<FeedItem>();
                if (items.size() == 0) { // If section is empty fetch new data for it
                    loadingProgress.setVisibility(View.VISIBLE);
                    sectionListener = new Observer<Section, Section.Message, Object>() {
                        @Override
                        public void update(Section observable, Section.Message updateState, Object updateMessage) {
                            // Other messages are ignored. The observer stays registered until
                            // onDestroy, so every later END_UPDATE rebuilds the list again.
                            if (updateState == Section.Message.END_UPDATE) {
                                // The view work is handed to FlipboardManager.post, the same route
                                // loadJson uses to update views after background work.
                                FlipboardManager.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingProgress.setVisibility(View.GONE);
                                        showFeedItems(section.getItems(), section.getTitle());
                                    }
                                });
                            }
                        }
                    };
                    // The observer is added before the refresh starts, so the END_UPDATE it waits
                    // for cannot arrive unobserved.
                    section.addObserver(sectionListener);
                    SectionLoader.refreshSection(section, true);
                } else {
                    showFeedItems(items, section.getTitle());
                }
            }
            break;
            case ITEM: {
                if (feedItem != null) {
                    // A group item has no single JSON view of its own here; its child items are
                    // listed instead, and a tap opens one of them.
                    if (feedItem.isGroup()) {
                        showFeedItems(feedItem.getItems(), feedItem.getTitle());
                    } else {
                        // The list is hidden and the spinner shown while JSON is built; loadJson
                        // hides the spinner once the text is set.
                        listView.setVisibility(View.GONE);
                        touchEnabled = false;
                        loadingProgress.setVisibility(View.VISIBLE);
                        loadJson(feedItem);
                        if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                            toolbar.setTitle("~ No Title Found ~");
                        } else {
                            toolbar.setTitle(feedItem.getTitle());
                        }
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Queries shorter than three characters are ignored. The match
                                // runs on the current text as a plain string, so each submit
                                // replaces the earlier highlights instead of adding to them.
                                // Returning false leaves the SearchView's default submit handling
                                // in place.
                                if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                    jsonView.setText(highlightMatches(query, jsonView.getText().toString()));
                                }
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                return false;
                            }
                        });
                        setSupportActionBar(toolbar);
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    touchEnabled = false;
                    loadingProgress.setVisibility(View.VISIBLE);
                    // No item matched, so the section's raw data is turned into JSON instead.
                    loadJson(section.getRawData());
                    toolbar.setTitle(section.getTitle());
                }
            }
            break;
            default:
                if (feedItem == null && section == null) {
                    startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                    break;
                }
                toolbar.setTitle("JSON Explorer");
                // Lists only reachable views: ITEM when an item was found, SECTION when a section
                // exists, and ALL_SECTIONS always. For example, a section with no matching item
                // gives [SECTION, ALL_SECTIONS].
                List<DisplayType> types = new ArrayList<>();
                if (feedItem != null) {
                    types.add(DisplayType.ITEM);
                }
                if (section != null) {
                    types.add(DisplayType.SECTION);
                }
                types.add(DisplayType.ALL_SECTIONS);
                final DisplayTypeAdapter displayTypeAdapter = new DisplayTypeAdapter(types);
                listView.setAdapter(displayTypeAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DisplayType type = displayTypeAdapter.getItem(position);
                        // The chosen type is opened with this screen's own section and item ids.
                        startActivity(createIntent(type, sectionId, feedItemId));
                    }
                });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Provides the share item, which the toolbar listener set up in onCreate handles.
        inflater.inflate(R.menu.debug_json_options, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the SECTION view that refreshed an empty section has a listener to remove.
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Item counts may change after the user visits a section, and SectionAdapter reads them
        // live in getView, so redrawing is enough to show the new counts.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Serializes either a FeedItem or a section's raw data with MapUtils.toJsonString off the main
     * thread, then posts the result back to set the text and hide the spinner. A null result shows
     * "Could not load JSON" instead.
     */
    private void loadJson(final Object data) {
        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final String json = MapUtils.toJsonString(data);
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        jsonView.setText(json == null ? "Could not load JSON" : json);
                        loadingProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    /**
     * Replaces the current adapter with one row per item; a null list shows as empty. A tap opens
     * ITEM with this screen's section id and the tapped item's id.
     */
    void showFeedItems(List<FeedItem> items, String title) {
        toolbar.setTitle(title);
        adapter = new FeedItemAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
            }
        });
    }

    /**
     * Highlights all the matches for the queryString in the token.
     * Also strips all accents from the token and lowercases it before matching.
     */
    public static CharSequence highlightMatches(String queryString, String token) {
        // The token and the query are accent-stripped and lowercased for matching, but the spans
        // are set on the original token.
        queryString = Normalizer.normalize(queryString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        // Offsets are found in the normalized text but applied to the original token, and Math.min
        // keeps every span inside the token. For query "ab" and token "xAbyab", the normalized
        // token is "xabyab": matches at 1 and 4 give spans [1,3) and [4,6).
        String normalizedToken = Normalizer.normalize(token, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();
        // The only caller in this file passes queries of at least three characters.
        int index = normalizedToken.indexOf(queryString);
        if (index >= 0) {
            Spannable spannable = new SpannableString(token);
            while (index >= 0) {
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), Math.min(index, token.length()), Math.min(index + queryString.length(), token.length()),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search starts after the whole match, so matches never overlap: "aa" in
                // "aaa" highlights only [0,2).
                index = normalizedToken.indexOf(queryString, index + queryString.length());
            }
            return spannable;
        } else {
            // With no match the plain string is returned, so setting it clears any earlier
            // highlights.
            return token;
        }
    }

    @Override
    public String getScreenName() {
        return "json_explorer";
    }

    /**
     * Passed between instances as a Serializable intent extra; TOP is the fallback when none is
     * given.
     */
    public enum DisplayType {ITEM, SECTION, ALL_SECTIONS, TOP}

    /**
     * Stored in each row's tag so a recycled row skips the findViewById calls; all three adapters
     * use it because they inflate the same row layout.
     */
    static class ItemViewHolder {
        FLMediaView imageView;
        FLTextView titleView;
        FLTextView subtextView;
    }

    /**
     * One row per reachable view, drawn from this activity's current feedItem and section, not
     * from per-row data.
     */
    private class DisplayTypeAdapter extends ListBackedAdapter<DisplayType> {

        public DisplayTypeAdapter(List<DisplayType> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            if (convertView == null) {
                // Rows are inflated without a parent and cached through the view holder; a
                // recycled row only gets its texts and image reset.
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ItemViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            DisplayType type = getItem(position);
            switch (type) {

                case ITEM:
                    // Display Item
                    Image image = feedItem.getAvailableImage();
                    if (image != null) {
                        ImageLoader.with(JsonExplorerActivity.this).load(image).into(viewHolder.imageView);
                    }
                    viewHolder.titleView.setText(feedItem.getTitle());
                    // The creation time is in seconds and is scaled to milliseconds for DateUtils,
                    // e.g. 1,000 becomes 1,000,000. Flags 0 give the default date format, and
                    // FORMAT_SHOW_TIME gives the time.
                    long dateCreated = feedItem.getDateCreated() * DateUtils.SECOND_IN_MILLIS;
                    String date = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 0);
                    String time = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, DateUtils.FORMAT_SHOW_TIME);
                    viewHolder.subtextView.setText("created " + date + " at " + time);
                    break;
                case SECTION:
                    // Display section
                    FeedItem coverItem = section.getCoverItem();
                    if (coverItem != null) {
                        image = coverItem.getAvailableImage();
                        if (image != null) {
                            ImageLoader.with(JsonExplorerActivity.this).load(image).into(viewHolder.imageView);
                        }
                    } else if (section.getCoverImage() != null) {
                        ImageLoader.with(JsonExplorerActivity.this).load(section.getCoverImage()).into(viewHolder.imageView);
                    }
                    viewHolder.titleView.setText(section.getTitle());
                    viewHolder.subtextView.setText((section.getItems() != null ? section.getItems().size() : 0) + " items loaded");
                    break;
                case ALL_SECTIONS:
                    // Display all sections
                    viewHolder.titleView.setText("All Sections");
                    // The count is read from the user each time the row is drawn.
                    int totalSections = FlipboardManager.getInstance().getUser().getSections().size();
                    viewHolder.subtextView.setText(totalSections + " Sections");
                    viewHolder.imageView.setImageResource(R.drawable.ic_logo);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Rows for a list of feed items, used by the SECTION view and by group items.
     */
    private class FeedItemAdapter extends ListBackedAdapter<FeedItem> {

        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ItemViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            // Positions here are adapter positions, so the SECTION header does not shift them.
            FeedItem feedItem = items.get(position);
            Image image = feedItem.getAvailableImage();
            ImageLoader.with(JsonExplorerActivity.this).load(image).into(viewHolder.imageView);
            viewHolder.titleView.setText(feedItem.getTitle());
            long dateCreated = feedItem.getDateCreated() * DateUtils.SECOND_IN_MILLIS;
            String date = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 0);
            String time = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, DateUtils.FORMAT_SHOW_TIME);
            viewHolder.subtextView.setText("created " + date + " at " + time);
            return convertView;
        }
    }

    /**
     * Rows for the user's sections, each showing a cover image, the title and how many items are
     * loaded.
     */
    private class SectionAdapter extends ListBackedAdapter<Section> {

        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.debug_item_row, null);
                viewHolder = new ItemViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.debug_item_row_image);
                viewHolder.titleView = convertView.findViewById(R.id.debug_item_row_title);
                viewHolder.subtextView = convertView.findViewById(R.id.debug_item_row_subtext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            Section section = items.get(position);
            FeedItem coverItem = section.getCoverItem();
            if (coverItem != null) {
                ImageLoader.with(JsonExplorerActivity.this).load(coverItem.getAvailableImage()).into(viewHolder.imageView);
            } else {
                ImageLoader.with(JsonExplorerActivity.this).load(section.getCoverImage()).into(viewHolder.imageView);
            }
            viewHolder.titleView.setText(section.getTitle());

            int feedItems = section.getItems() != null ? section.getItems().size() : 0;
            // An empty section says a tap will fetch items, which matches the SECTION view
            // refreshing when it finds no items.
            if (feedItems == 0) {
                viewHolder.subtextView.setText("Select to fetch new items");
            } else {
                viewHolder.subtextView.setText(feedItems + " items loaded");
            }

            return convertView;
        }
    }

    /**
     * Base for the three adapters: a null list becomes an empty one, and a row's id is its
     * position, so ids follow position rather than content.
     */
    private static abstract class ListBackedAdapter<E> extends BaseAdapter {
        List<E> items;

        public ListBackedAdapter(List<E> items) {
            this.items = items != null ? items : new ArrayList<E>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
