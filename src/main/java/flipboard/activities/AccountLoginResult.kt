package flipboard.activities

import android.app.Activity
import android.content.Intent

/**
 * How the account login screen ended: [resultCode] is the activity result; on success the user
 * either created an account ([isSignedUp]), signed in to one they had ([isExistingUser]), or went
 * on without an account (neither).
 */
class AccountLoginResult(val resultCode: Int, val isSignedUp: Boolean, val isExistingUser: Boolean) {

    val isSuccessful: Boolean
        get() = resultCode == Activity.RESULT_OK

    companion object {
        const val EXTRA_SIGNED_UP = "extra_signed_up"
        const val EXTRA_EXISTING_USER = "extra_existing_user"

        fun from(resultCode: Int, data: Intent?): AccountLoginResult {
            return AccountLoginResult(resultCode,
                    data?.getBooleanExtra(EXTRA_SIGNED_UP, false) ?: false,
                    data?.getBooleanExtra(EXTRA_EXISTING_USER, false) ?: false)
        }
    }
}
