/*
 * Builds a bottom-sheet prompt from a layout. The constructor inflates the view, fills in the
 * title and message, and hides both buttons; each button setter then reveals and wires one of
 * them. Callers go through create, then set buttons and a dismiss listener, then call show. A
 * button that is never set stays hidden. A click runs its optional action before it dismisses the
 * sheet, so the dismiss listener runs after that action.
 */
package flipboard.gui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.app.R

/**
 * A prompt that slides up from the bottom of the screen with a title, a message and up to two
 * buttons. Each button runs its action and closes the prompt; any way of closing it runs the
 * dismiss listener.
 */
class InfoPrompt private constructor(activity: Activity, title: CharSequence, message: CharSequence, isCancelable: Boolean) {

    private val dialog = BottomSheetDialog(activity)
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.info_prompt, null)
    private val positiveButton: TextView = view.findViewById(R.id.info_prompt_positive_button)
    private val negativeButton: TextView = view.findViewById(R.id.info_prompt_negative_button)

    init {
        view.findViewById<TextView>(R.id.info_prompt_title).text = title
        view.findViewById<TextView>(R.id.info_prompt_message).text = message
        // Both buttons start hidden and only bindButton makes one visible, so a prompt with no
        // buttons set shows none.
        positiveButton.visibility = View.GONE
        negativeButton.visibility = View.GONE
        dialog.setContentView(view)
        // When false, the user cannot cancel the sheet with the back press or a tap outside it, so
        // closing is left to the buttons or to code.
        dialog.setCancelable(isCancelable)
    }

    fun setPositiveButton(textResId: Int, action: (() -> Unit)? = null) {
        bindButton(positiveButton, textResId, action)
    }

    fun setNegativeButton(textResId: Int, action: (() -> Unit)? = null) {
        bindButton(negativeButton, textResId, action)
    }

    fun setOnDismissListener(listener: () -> Unit) {
        // Replaces any earlier listener, and it runs however the sheet closes, including after a
        // button's action.
        dialog.setOnDismissListener { listener() }
    }

    fun show() {
        dialog.show()
    }

    private fun bindButton(button: TextView, textResId: Int, action: (() -> Unit)?) {
        // Calling the same setter again relabels the same button and replaces its click action.
        button.setText(textResId)
        button.visibility = View.VISIBLE
        // The action runs first and then the sheet closes; with a null action the button only
        // closes the sheet.
        button.setOnClickListener {
            action?.invoke()
            dialog.dismiss()
        }
    }

    companion object {
        fun create(activity: Activity, title: CharSequence, message: CharSequence, isCancelable: Boolean = true): InfoPrompt {
            return InfoPrompt(activity, title, message, isCancelable)
        }

        /**
         * Resolves both strings from the activity's resources, then builds the prompt the same way
         * as the CharSequence overload.
         */
        fun create(activity: Activity, titleResId: Int, messageResId: Int, isCancelable: Boolean = true): InfoPrompt {
            return InfoPrompt(activity, activity.getString(titleResId), activity.getString(messageResId), isCancelable)
        }
    }
}
