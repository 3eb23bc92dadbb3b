package flipboard.gui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The app's alert dialogs.
 */
object FlipDialog {
    /**
     * Builds a dialog that asks the user to confirm a choice: a title, a message or a list, and its
     * buttons.
     */
    class ConfirmationDialogBuilder(context: Context) : AlertDialog.Builder(context)
}
