// Stand-in for the maker's bottomsheet library's com.flipboard.bottomsheet.commons.IntentPickerSheetView,
// which no Maven registry serves: a sheet listing the activities that can handle an intent (plus any
// mixins), filtered and sorted as set, that reports the one the user picks.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    /** One target of the sheet: an activity that handles the intent, or a mixin added by the app. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        /** Free for the app to attach its own data to a target. */
        public Object tag;

        public ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }

        /** The given intent, aimed at this target. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concreteIntent = new Intent(intent);
            concreteIntent.setComponent(componentName);
            return concreteIntent;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final ListView listView;
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextColor(0xFF000000);
        title.setPadding(padding, padding, padding, padding);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    /** Targets shown besides the activities that handle the intent. */
    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final List<ActivityInfo> targets = loadTargets();
        listView.setAdapter(new TargetAdapter(targets));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onIntentPicked(targets.get(position));
            }
        });
    }

    private List<ActivityInfo> loadTargets() {
        PackageManager packageManager = getContext().getPackageManager();
        List<ActivityInfo> targets = new ArrayList<>(mixins);
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            targets.add(new ActivityInfo(resolveInfo.loadIcon(packageManager), String.valueOf(resolveInfo.loadLabel(packageManager)), componentName));
        }
        if (filter != null) {
            List<ActivityInfo> kept = new ArrayList<>();
            for (ActivityInfo target : targets) {
                if (filter.include(target)) {
                    kept.add(target);
                }
            }
            targets = kept;
        }
        if (sortMethod != null) {
            Collections.sort(targets, sortMethod);
        }
        return targets;
    }

    private static final class TargetAdapter extends BaseAdapter {
        private final List<ActivityInfo> targets;

        TargetAdapter(List<ActivityInfo> targets) {
            this.targets = targets;
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(0xFF000000);
            row.setCompoundDrawablePadding(padding);
            ActivityInfo target = targets.get(position);
            row.setText(target.label);
            Drawable icon = target.icon;
            if (icon != null) {
                int size = (int) (32 * parent.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
            }
            row.setCompoundDrawables(icon, null, null, null);
            return row;
        }
    }
}
