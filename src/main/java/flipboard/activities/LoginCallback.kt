package flipboard.activities

import android.content.Intent

/**
 * Receives the activity result of the account login screen and hands it on as an
 * [AccountLoginResult].
 */
class LoginCallback(private val callback: (AccountLoginResult) -> Unit) : FlipboardActivity.ActivityResultListener {

    /**
     * The request code is ignored, and every result, including a cancel, is handed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callback(AccountLoginResult.from(resultCode, data))
    }
}
