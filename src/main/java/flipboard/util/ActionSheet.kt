package flipboard.util

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.app.R

/**
 * A list of actions that slides up from the bottom of the screen. Picking an action closes the
 * sheet and runs it; an action may show a check mark for the option now in force.
 */
class ActionSheet private constructor(private val activity: Activity) {
    /**
     * One dialog per sheet; show, dismiss and the cancel listener all act on it.
     */
    private val dialog = BottomSheetDialog(activity)
    /**
     * Rows go here, between the headers and spinner above and the submit button below.
     */
    private val items = LinearLayout(activity)
    private val root = LinearLayout(activity)
    private val titleView = TextView(activity)
    private val messageView = TextView(activity)
    private val loadingView = ProgressBar(activity)
    private val submitView = Button(activity)

    /**
     * The children of root, in order, are title, message, spinner, rows and submit; all but the
     * rows start hidden.
     */
    init {
        items.orientation = LinearLayout.VERTICAL
        val padding = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_padding)
        // Vertical padding only, since the headers get their own sides.
        items.setPadding(0, padding, 0, padding)
        root.orientation = LinearLayout.VERTICAL
        for (header in listOf(titleView, messageView)) {
            header.setPadding(padding, padding, padding, 0)
            header.setTextColor(ContextCompat.getColor(activity, R.color.text_black))
            // Headers stay hidden until setTitle or setMessage gives them text.
            header.visibility = View.GONE
            root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Keeps the current typeface family and makes it bold.
        titleView.setTypeface(titleView.typeface, android.graphics.Typeface.BOLD)
        // Links in a message (the sections a reason names) take taps.
        messageView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        loadingView.visibility = View.GONE
        root.addView(loadingView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
        root.addView(items, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        submitView.setText(R.string.done_button)
        submitView.visibility = View.GONE
        root.addView(submitView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Content is set once; later rows go into items, which is already part of root.
        dialog.setContentView(root)
    }

    fun setTitle(titleRes: Int) {
        titleView.setText(titleRes)
        titleView.visibility = View.VISIBLE
    }

    fun setMessage(message: CharSequence) {
        messageView.text = message
        messageView.visibility = View.VISIBLE
    }

    /**
     * Adds a row with [title]; a tap runs [listener] with the row's views, and closes the sheet
     * first unless [dismissOnClick] is false (rows that toggle a choice before a submit).
     */
    fun addItem(title: CharSequence, dismissOnClick: Boolean = true, listener: (ActionListItemHolder) -> Unit) {
        val holder = ActionListItemHolder(items)
        holder.titleView.text = title
        holder.descriptionView.visibility = View.GONE
        holder.iconView.visibility = View.GONE
        // INVISIBLE rather than GONE, so the check mark keeps its space in every row.
        holder.checkmarkView.visibility = View.INVISIBLE
        holder.itemView.setOnClickListener {
            if (dismissOnClick) {
                // Closed before the listener runs.
                dialog.dismiss()
            }
            // The holder lets the listener update the row, such as its check mark, while the sheet
            // stays open.
            listener(holder)
        }
        items.addView(holder.itemView)
    }

    /** A view of [layoutRes] made for this sheet, to be added with [addCustomView]. */
    fun inflateCustomView(layoutRes: Int): View = LayoutInflater.from(activity).inflate(layoutRes, items, false)

    fun addCustomView(view: View) {
        // Added as it is after the existing rows, with no padding or click handling applied.
        items.addView(view)
    }

    /** While loading, a spinner shows above the rows. */
    fun setLoading(loading: Boolean) {
        // Only the spinner changes; the rows stay as they are and still take taps.
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Shows a submit button under the rows that runs [listener]; the listener closes the sheet. */
    fun setOnSubmitListener(listener: View.OnClickListener) {
        // The button does not close the sheet by itself.
        submitView.setOnClickListener(listener)
        submitView.visibility = View.VISIBLE
    }

    /** Runs [listener] when the sheet is closed without a choice (back, or a tap outside). */
    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        // A cancel only; calling dismiss does not run this listener.
        dialog.setOnCancelListener(listener)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * A plain text row; a tap always closes the sheet before the listener runs.
     */
    fun addItem(titleRes: Int, checked: Boolean = false, listener: () -> Unit) {
        val row = CheckedTextView(activity)
        val padding = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_padding)
        row.setPadding(padding, padding, padding, padding)
        row.setText(titleRes)
        row.setTextColor(ContextCompat.getColor(activity, R.color.text_black))
        // Only the option in force shows a mark.
        if (checked) {
            // Rows that are not checked get no check mark drawable at all.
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
        // Height comes from a dimension resource, so it scales with screen density.
        val height = activity.resources.getDimensionPixelSize(R.dimen.action_sheet_divider_height)
        items.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }

    fun show() {
        // A finishing activity gets no sheet, and show does nothing then.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object {
        /**
         * The only way to build a sheet, since the constructor is private.
         */
        @JvmStatic
        fun create(activity: Activity): ActionSheet = ActionSheet(activity)
    }
}
