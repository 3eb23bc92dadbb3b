/*
 * Inflates the action list item layout for the given parent and keeps its title, description, icon
 * and selected-checkmark views so callers can fill them.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

/**
 * View holder for the views of an action list item.
 */
class ActionListItemHolder(parent: ViewGroup) {
    /**
     * attachToRoot is false, so the parent only supplies layout params and the caller must add
     * itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon)
    val checkmarkView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
