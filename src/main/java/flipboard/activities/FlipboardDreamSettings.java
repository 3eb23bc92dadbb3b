/*
 * A settings screen with one choice: whether the daydream fetches items on Wi-Fi only, always or
 * never. The choice is stored in shared preferences under "daydream_fetch_items" as the enum name.
 * A two-row list shows a header and one clickable row whose footer names the current mode.
 * Clicking that row opens a single-choice dialog, and a selection saves the mode and redraws the
 * list.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.DialogDismissListener;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * Ordinals double as indexes into labelIds and as dialog item positions, so the constant order
     * must match getLabelIds.
     */
    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    static public FetchMode getFetchMode() {
        // Falls back to WIFI_ONLY when nothing is stored; valueOf throws IllegalArgumentException
        // if the stored string names no constant.
        return FetchMode.valueOf(FlipboardManager.getInstance().getSharedPreferences().getString("daydream_fetch_items", FetchMode.WIFI_ONLY.name()));
    }

    /**
     * Indexed by FetchMode ordinal: 0 Wi-Fi only, 1 always, 2 never.
     */
    final int[] labelIds = getLabelIds();
    SettingsAdapter settingsAdapter;
    FetchMode fetchMode;

    private static int[] getLabelIds() {
        int[] ids;
        ids = new int[3];
        ids[0] = R.string.settings_daydream_auto_update_wifi;
        ids[1] = R.string.settings_daydream_auto_update_always;
        ids[2] = R.string.widget_config_never;
        return ids;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchMode = getFetchMode();

        setContentView(R.layout.settings_screen);
        getToolbar().setTitle(getText(R.string.settings_daydream));
        ListView listView = findViewById(R.id.settings_listview);
        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);
        // Opened from outside the app, so the launch source is recorded as system settings.
        if (!launchedByFlipboard) {
            FlipboardManager.getInstance().setLaunchSource("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the manager is locked.
        if (flipboardManager.isLocked()) {
            return;
        }
        switch (settingsAdapter.getItemViewType(position)) {
            case 0: // No clicking headers
                break;
            default:
                ConfirmDialog confirmDialog = new ConfirmDialog();
                String[] items = new String[labelIds.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = getResources().getString(labelIds[i]);
                }
                // Preselects the current mode; the chosen index maps back through values()[which].
                confirmDialog.setSingleChoiceItems(items, fetchMode.ordinal());
                confirmDialog.setDialogListener(new DialogDismissListener() {
                    @Override
                    public void onItemSelected(androidx.fragment.app.DialogFragment fragment, int which) {
                        fetchMode = FetchMode.values()[which];
                        // Saves the mode, then redraws the rows so the footer shows the new label.
                        sharedPreferences.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                        settingsAdapter.notifyDataSetChanged();
                        fragment.dismiss();
                    }
                });
                confirmDialog.show(getSupportFragmentManager(), "daydream_update");
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    /**
     * A fixed list: position 0 is the header with view type 0, and position 1 is the fetch-mode
     * row with type 1.
     */
    class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0: return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // The header reuses convertView, but the click row is always inflated fresh.
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                    }
                    FLStaticTextView title = view.findViewById(R.id.title);
                    title.setText("");
                    break;
                case 1:
                    view = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                    FLStaticTextView textView = view.findViewById(R.id.settings_click_row_text);
                    FLStaticTextView footerTextView = view.findViewById(R.id.settings_click_row_footer);
                    textView.setText(getResources().getString(R.string.settings_daydream_auto_update));
                    // The footer reads the label for the current mode by ordinal.
                    footerTextView.setText(getResources().getString(labelIds[fetchMode.ordinal()]));
                    footerTextView.setVisibility(View.VISIBLE);
                    break;
            }
            return view;
        }
    }
}
