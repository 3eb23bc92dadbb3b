/*
 * Builds two ConfirmDialog prompts about the user's account. Each one sets a title, message and
 * two buttons, then attaches a listener that acts only on the positive button. It then shows the
 * dialog under a tag. In the email prompt, the resend request runs on the IO scheduler and reports
 * its outcome with a toast on the main thread.
 */
package flipboard.service

import android.widget.Toast
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Prompts about the user's Flipboard account, shown before actions that need one.
 */
object AccountHelper {

    /** Asks an anonymous user to make an account; accepting opens the account screen. */
    @JvmStatic
    fun showSignUpPrompt(activity: FlipboardActivity, navFrom: String) {
        val dialog = ConfirmDialog()
        dialog.setTitleRes(R.string.sign_up_prompt_title)
        dialog.setMessage(R.string.sign_up_prompt_message)
        dialog.setNegativeButton(R.string.not_now_button)
        dialog.setPositiveButton(R.string.sign_up_button)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                AccountLoginActivity.start(activity, navFrom) { }
            }
        })
        // The tag is fixed, so every sign-up prompt shares the same one.
        dialog.show(activity, "sign_up_prompt")
    }

    /**
     * Tells the user that posting to the section [title] needs a confirmed email address; accepting
     * sends the confirmation email to [email] again.
     */
    @JvmStatic
    fun showConfirmEmailPrompt(activity: FlipboardActivity, sectionId: String, title: String?, email: String?, action: String, navFrom: String) {
        val dialog = ConfirmDialog()
        dialog.setTitleRes(R.string.confirm_email_prompt_title)
        // A null email or title is filled in as an empty string in the message.
        dialog.setMessage(activity.getString(R.string.confirm_email_prompt_message_format, email ?: "", title ?: ""))
        dialog.setNegativeButton(R.string.not_now_button)
        dialog.setPositiveButton(R.string.confirm_email_resend_button)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // The request is subscribed on the IO scheduler and observed on the main thread,
                // where the toast is made.
                FlipboardManager.instance.flapClient.network.sendConfirmationEmail()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            Toast.makeText(activity, if (result.success) R.string.confirm_email_sent else R.string.please_try_again_later, Toast.LENGTH_SHORT).show()
                        }, {
                            // A network error and a reply whose success is false both end in the
                            // same try-later toast.
                            Toast.makeText(activity, R.string.please_try_again_later, Toast.LENGTH_SHORT).show()
                        })
            }
        })
        // The tag joins the action and sectionId; for example, action "post" and section "abc"
        // give confirm_email_prompt_post_abc.
        dialog.show(activity, "confirm_email_prompt_${action}_$sectionId")
    }
}
