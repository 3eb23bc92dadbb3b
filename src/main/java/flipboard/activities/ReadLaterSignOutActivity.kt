/*
 * Shows the name and username of one account, taken from intent extras, along with a sign-out
 * button. Tapping the button opens a confirmation dialog. If the user confirms, the account is
 * logged out, the result is set to ACCOUNT_LOGGED_OUT and the activity closes. If the user
 * cancels, only the dialog is dismissed.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import flipboard.app.R
import flipboard.toolbox.Joiner
import flipboard.gui.FLStaticTextView
import flipboard.gui.dialog.FlipDialog
import flipboard.service.FlipboardManager

class ReadLaterSignOutActivity : FlipboardActivity() {

    override val screenName: String
        get() = "read_later_sign_out"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val id = extras?.getString("account_id")
        // Without an "account_id" extra the activity closes before any layout is set, so the later
        // steps can rely on extras being non-null.
        if (id == null) {
            finish()
            return
        }

        setContentView(R.layout.read_later_sign_out)

        toolbar!!.title = extras.getString("account_name")

        val username = findViewById<FLStaticTextView>(R.id.read_later_username)
        username!!.text = extras.getString("account_username")

        findViewById<View>(R.id.read_later_sign_out)!!.setOnClickListener { confirmSignOut(id) }
    }

    private fun confirmSignOut(id: String) {
        val account = FlipboardManager.instance.getAccount(id)
        // The dialog's name comes from the account stored in FlipboardManager, not from the
        // "account_name" extra shown in the toolbar.
        val name = account.name

        val builder = FlipDialog.ConfirmationDialogBuilder(this)
        builder.setTitle(Joiner.format(getString(R.string.confirm_sign_out_title_format), name))
        builder.setMessage(Joiner.format(getString(R.string.confirm_sign_out_msg_format), name))
        builder.setPositiveButton(R.string.sign_out, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            flipboardManager.logout(id)
            // The caller can check for result code 10 to learn that the account was signed out.
            setResult(ACCOUNT_LOGGED_OUT)
            finish()
        })
        builder.setNegativeButton(R.string.cancel_button, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        showDialogSafely(builder)
    }

    companion object {

        internal const val ACCOUNT_LOGGED_OUT = 10
    }
}
