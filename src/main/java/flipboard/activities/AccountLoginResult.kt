package flipboard.activities

import android.app.Activity
import android.content.Intent

/**
 * How the account login screen ended: [resultCode] is the activity result; on success the user
 * either signed in to an account they had ([isExistingUser]), or created one or went on without one.
 */
class AccountLoginResult(val resultCode: Int, val isExistingUser: Boolean) {

    /**
     * Skipping also counts as success, and it reports isExistingUser as false, like a new account.
     */
    val isSuccessful: Boolean
        get() = resultCode == Activity.RESULT_OK

    companion object {
        const val EXTRA_EXISTING_USER = "extra_existing_user"

        fun from(resultCode: Int, data: Intent?): AccountLoginResult {
            // A missing intent or a missing extra reads as not an existing user, as when the
            // screen is left without a result.
            return AccountLoginResult(resultCode, data?.getBooleanExtra(EXTRA_EXISTING_USER, false) ?: false)
        }
    }
}
