package flipboard.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.app.R

/**
 * A list of actions that slides up from the bottom of the screen. Picking an action closes the
 * sheet and runs it; an action may show a check mark for the option now in force.
 */
class ActionSheet private constructor(private val activity: Activity) {
    private val dialog = BottomSheetDialog(activity)
    private val items = LinearLayout(activity)

    init {
        items.orientation = LinearLayout.VERTICAL
        val padding = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_padding)
        items.setPadding(0, padding, 0, padding)
        dialog.setContentView(items)
    }

    fun addItem(titleRes: Int, checked: Boolean = false, listener: () -> Unit) {
        val row = CheckedTextView(activity)
        val padding = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_padding)
        row.setPadding(padding, padding, padding, padding)
        row.setText(titleRes)
        row.setTextColor(ContextCompat.getColor(activity, R.color.text_black))
        // Only the option in force shows a mark.
        if (checked) {
            row.setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
            row.isChecked = true
        }
        row.setOnClickListener {
            dialog.dismiss()
            listener()
        }
        items.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun addDivider() {
        val divider = View(activity)
        divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray_light))
        val height = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_divider_height)
        items.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }

    fun show() {
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity): ActionSheet = ActionSheet(activity)
    }
}
