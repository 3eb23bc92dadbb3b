/*
 * start() packs every option into intent extras, and onCreate reads them back, shows the matching
 * controls and wires the buttons. The password path and the Google path both call SignInHelper
 * with a listener built by resultListener. A success goes to onSignedIn, which sets RESULT_OK with
 * the existing-user flag, then either finishes or turns the screen into a signed-in confirmation.
 * An error re-enables the controls and shows the message. loginMode is the only state saved across
 * recreation, and signedIn changes what the submit button does.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.FirstLaunchManager
import flipboard.util.SignInHelper

/**
 * Signs the user in to an account, or creates one, with an e-mail address and a password, or with
 * a Google account's token. The
 * screen ends with RESULT_OK once signed in (or, where allowed, when the user skips), and the
 * caller learns through [AccountLoginResult] which of these happened.
 */
class AccountLoginActivity : FlipboardActivity() {
    private lateinit var titleView: TextView
    private lateinit var subjectView: TextView
    private lateinit var emailView: EditText
    private lateinit var passwordView: EditText
    private lateinit var errorView: TextView
    private lateinit var submitButton: Button
    private lateinit var switchModeButton: TextView
    private lateinit var googleButton: View
    private lateinit var skipButton: View
    private lateinit var progressView: View

    /**
     * Stays "unknown" when the intent carries no value; it is passed to the tap logging and to the
     * account-creation and Google sign-in calls.
     */
    private var navFrom = "unknown"
    /**
     * True means the screen is on signing in, false means it is on creating an account. The switch
     * button flips it, and onSaveInstanceState keeps it.
     */
    private var loginMode = false
    /**
     * Only passed on to FirstLaunchManager.logSignInTap.
     */
    private var existingUserVariant = false
    private var finishOnSuccess = false
    /**
     * Set once a sign-in succeeds while the screen stays open; from then on the submit button
     * closes the screen instead of submitting.
     */
    private var signedIn = false

    override val screenName: String
        get() = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom
        // Saved state wins over the intent, so a mode the user switched to survives recreation.
        // The saved bundle always holds this key because onSaveInstanceState writes it.
        loginMode = savedInstanceState?.getBoolean(EXTRA_LOGIN_MODE) ?: intent.getBooleanExtra(EXTRA_LOGIN_MODE, false)
        existingUserVariant = intent.getBooleanExtra(EXTRA_EXISTING_USER_VARIANT, false)
        finishOnSuccess = intent.getBooleanExtra(EXTRA_FINISH_ON_SUCCESS, false)

        // Each of these ids must be in account_login; a missing one throws here during creation.
        titleView = findViewById<TextView>(R.id.account_login_title)!!
        subjectView = findViewById<TextView>(R.id.account_login_subject)!!
        emailView = findViewById<EditText>(R.id.account_login_email)!!
        passwordView = findViewById<EditText>(R.id.account_login_password)!!
        errorView = findViewById<TextView>(R.id.account_login_error)!!
        submitButton = findViewById<Button>(R.id.account_login_submit)!!
        switchModeButton = findViewById<TextView>(R.id.account_login_switch_mode)!!
        skipButton = findViewById<View>(R.id.account_login_skip)!!
        googleButton = findViewById<View>(R.id.account_login_google)!!
        progressView = findViewById<View>(R.id.account_login_progress)!!

        val backButton = findViewById<View>(R.id.account_login_back)!!
        // The back button is shown unless the caller passed showBack = false.
        backButton.visibility = if (intent.getBooleanExtra(EXTRA_SHOW_BACK, true)) View.VISIBLE else View.GONE
        // Leaving by back before any setResult gives the platform's default RESULT_CANCELED. After
        // onSignedIn, its RESULT_OK stands.
        backButton.setOnClickListener { onBackPressed() }

        val subject = intent.getStringExtra(EXTRA_LOGIN_SUBJECT)
        // Blank text such as "   " hides the line just as a missing subject does.
        if (subject.isNullOrBlank()) {
            subjectView.visibility = View.GONE
        } else {
            subjectView.text = getString(R.string.account_login_subject_format, subject)
            subjectView.visibility = View.VISIBLE
        }

        // Skipping goes on without an account: a successful end that is not a sign-in.
        skipButton.visibility = if (intent.getBooleanExtra(EXTRA_ALLOW_SKIP, false)) View.VISIBLE else View.GONE
        skipButton.setOnClickListener {
            // existingUser = false, so the caller sees isSuccessful true and isExistingUser false,
            // which is the same as after creating an account.
            setResult(Activity.RESULT_OK, resultData(existingUser = false))
            finish()
        }

        // Hides any error from the other mode; the typed email and password are kept.
        switchModeButton.setOnClickListener {
            loginMode = !loginMode
            errorView.visibility = View.GONE
            showMode()
        }
        googleButton.setOnClickListener { signInWithGoogle() }
        // One button serves twice: it submits before the sign-in and becomes "Done" after a
        // sign-in that keeps the screen open.
        submitButton.setOnClickListener {
            if (signedIn) {
                finish()
            } else {
                submit()
            }
        }
        // Sets the labels for the starting mode, including a mode restored from saved state.
        showMode()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate and takes precedence over the intent's EXTRA_LOGIN_MODE.
        outState.putBoolean(EXTRA_LOGIN_MODE, loginMode)
    }

    /**
     * Sets the title, submit and switch labels for the current loginMode; it touches nothing else.
     */
    private fun showMode() {
        titleView.setText(if (loginMode) R.string.account_login_title_sign_in else R.string.account_login_title_sign_up)
        submitButton.setText(if (loginMode) R.string.login_button else R.string.account_login_create_button)
        switchModeButton.setText(if (loginMode) R.string.account_login_switch_to_sign_up else R.string.account_login_switch_to_sign_in)
    }

    private fun submit() {
        // The email is trimmed and the password is not, so spaces count in a password.
        val email = emailView.text.toString().trim()
        val password = passwordView.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_login_missing_fields))
            return
        }
        // Logs the tap only after both fields are filled; taps rejected for empty fields are not
        // logged.
        FirstLaunchManager.logSignInTap(existingUserVariant, navFrom, SignInHelper.SignInMethod.flipboard)
        // Disables every button until the listener answers, so a second tap cannot start a second
        // request.
        setBusy(true)
        // The entered email is what the signed-in title shows.
        val listener = resultListener { email }
        // loginMode picks the call: signInWithCredentials for signing in, signInWithPassword
        // (which also gets navFrom) otherwise.
        if (loginMode) {
            SignInHelper.signInWithCredentials(email, password, null, false, listener)
        } else {
            SignInHelper.signInWithPassword(email, password, navFrom, null, listener)
        }
    }

    /**
     * Signs in, or creates an account as the screen is for, with the token of the Google account
     * signed in on the device.
     */
    private fun signInWithGoogle() {
        FirstLaunchManager.logSignInTap(existingUserVariant, navFrom, SignInHelper.SignInMethod.google)
        setBusy(true)
        // The ID token is requested for the server client id held in the string resources.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .build()
        // silentSignIn uses an account already signed in on the device and shows no picker.
        GoogleSignIn.getClient(this, options).silentSignIn().addOnCompleteListener { task ->
            // Without a signed-in account the token is blank, which the sign-in turns down.
            val token = if (task.isSuccessful) task.result.idToken.orEmpty() else ""
            // loginMode decides between sign-in and account creation. The shown name is read only
            // after success, from the user's account under the "flipboard" service, and is empty
            // when there is none.
            SignInHelper.signInWithSsoToken("googleplus", token, navFrom, null, loginMode, resultListener {
                FlipboardManager.instance.user.getAccount("flipboard")?.name.orEmpty()
            })
        }
    }

    /** Ends the sign-in with the account [name] gives, or shows the error. */
    private fun resultListener(name: () -> String) = object : SignInHelper.SignInResultListener {
        override fun onSuccess(signInMethod: SignInHelper.SignInMethod, isLogin: Boolean, credential: SignInHelper.UserCredential?) {
            // Callbacks that arrive when isRunning() is false are dropped, so a screen that is
            // going away sets no result and changes no views.
            if (isRunning()) {
                // isLogin becomes the existing-user flag the caller reads from the result.
                onSignedIn(name(), existingUser = isLogin)
            }
        }

        override fun onError(errorMessage: String?) {
            if (isRunning()) {
                // Re-enables the controls so the user can correct the input and try again.
                setBusy(false)
                showError(errorMessage ?: getString(R.string.please_try_again_later))
            }
        }
    }

    private fun onSignedIn(email: String, existingUser: Boolean) {
        // The result is set before a possible finish so the caller receives it. It is also set
        // when the screen stays, so a later back press still reports success.
        setResult(Activity.RESULT_OK, resultData(existingUser))
        if (finishOnSuccess) {
            finish()
            return
        }
        // Otherwise the screen stays to show who is signed in; its button then closes it.
        signedIn = true
        setBusy(false)
        // Shows the email, or for Google the account name, which may be empty.
        titleView.text = getString(R.string.account_login_signed_in_format, email)
        emailView.visibility = View.GONE
        passwordView.visibility = View.GONE
        errorView.visibility = View.GONE
        switchModeButton.visibility = View.GONE
        googleButton.visibility = View.GONE
        skipButton.visibility = View.GONE
        // The submit button now means "Done"; its listener finishes because signedIn is true.
        submitButton.setText(R.string.done_button)
    }

    private fun resultData(existingUser: Boolean): Intent {
        // The existing-user flag is the only extra. AccountLoginResult.from reads it and takes
        // false when it is missing.
        return Intent().putExtra(AccountLoginResult.EXTRA_EXISTING_USER, existingUser)
    }

    /**
     * Disables or enables the four buttons together and shows or hides the progress; the text
     * fields stay editable.
     */
    private fun setBusy(busy: Boolean) {
        progressView.visibility = if (busy) View.VISIBLE else View.GONE
        submitButton.isEnabled = !busy
        switchModeButton.isEnabled = !busy
        googleButton.isEnabled = !busy
        skipButton.isEnabled = !busy
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_LOGIN_SUBJECT = "extra_login_subject"
        private const val EXTRA_FINISH_ON_SUCCESS = "extra_finish_on_success"
        /**
         * Serves both as the intent extra and as the saved-state key for the mode.
         */
        private const val EXTRA_LOGIN_MODE = "extra_login_mode"
        private const val EXTRA_EXISTING_USER_VARIANT = "extra_existing_user_variant"
        private const val EXTRA_ALLOW_SKIP = "extra_allow_skip"
        private const val EXTRA_SHOW_BACK = "extra_show_back"
        /**
         * Default request code; callers may pass another.
         */
        private const val REQUEST_CODE_LOGIN = 7290

        /**
         * Opens the screen from [activity]; [callback] gets the result when it closes.
         * [startInLoginMode] opens it on signing in rather than creating an account,
         * [existingUserVariant] marks its usage as the variant shown to existing users,
         * [allowSkip] offers going on without an account, [showBack] shows its back button.
         */
        @JvmStatic
        fun start(activity: FlipboardActivity,
                  navFrom: String?,
                  loginContext: LoginContext? = null,
                  finishOnSuccess: Boolean = false,
                  startInLoginMode: Boolean = false,
                  existingUserVariant: Boolean = false,
                  allowSkip: Boolean = false,
                  showBack: Boolean = true,
                  requestCode: Int = REQUEST_CODE_LOGIN,
                  callback: (AccountLoginResult) -> Unit) {
            // A null navFrom or subject is stored as a null extra, which onCreate treats as
            // absent: navFrom stays "unknown" and the subject line hides.
            val intent = Intent(activity, AccountLoginActivity::class.java)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            // Without a loginContext no subject is sent, so the subject line is hidden.
            intent.putExtra(EXTRA_LOGIN_SUBJECT, loginContext?.subject)
            intent.putExtra(EXTRA_FINISH_ON_SUCCESS, finishOnSuccess)
            intent.putExtra(EXTRA_LOGIN_MODE, startInLoginMode)
            intent.putExtra(EXTRA_EXISTING_USER_VARIANT, existingUserVariant)
            intent.putExtra(EXTRA_ALLOW_SKIP, allowSkip)
            intent.putExtra(EXTRA_SHOW_BACK, showBack)
            // The callback is wrapped in LoginCallback and handed to FlipboardActivity's
            // startActivityForResult overload together with the request code.
            activity.startActivityForResult(intent, requestCode, LoginCallback(callback))
        }
    }
}
