/*
 * Takes a user name and password for one outside service and sends them with loginService. On
 * success it stores the returned service lists on the user, sets RESULT_OK and finishes. onCreate
 * finishes at once when the service extra is missing; otherwise it records an enter usage event
 * with the screen that opened it. submit checks the fields, marks the form busy, and shows the
 * server's error or a network message on failure.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.rx.ApiSubscriber
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Signs the user in to an outside service (the "service" extra, a service id) with a user name
 * and a password, through the app's server, which keeps the account. Ends with RESULT_OK once the
 * user has the account; with "viewSectionAfterSuccess" the service's section opens then.
 */
class ServiceLoginActivity : FlipboardActivity() {
    /**
     * Without the service extra, onCreate returns before this or any view field is set. Only the
     * submit button's listener reads these fields, and it is attached after they are set.
     */
    private lateinit var serviceId: String
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText
    private lateinit var errorView: TextView
    private lateinit var submitButton: Button
    private lateinit var progressView: View

    override val screenName: String
        get() = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service")
        if (service == null) {
            finish()
            return
        }
        serviceId = service
        setContentView(R.layout.service_login)
        val serviceName = FlipboardManager.instance.getConfigService(serviceId).getName()
        // The subscribe extra selects the subscribe wording for the title; both formats take the
        // service's name.
        val titleFormat = if (intent.getBooleanExtra("subscribe", false)) R.string.service_login_subscribe_title_format else R.string.service_login_title_format
        findViewById<TextView>(R.id.service_login_title)!!.text = getString(titleFormat, serviceName)
        usernameView = findViewById<EditText>(R.id.service_login_username)!!
        passwordView = findViewById<EditText>(R.id.service_login_password)!!
        errorView = findViewById<TextView>(R.id.service_login_error)!!
        progressView = findViewById<View>(R.id.service_login_progress)!!
        submitButton = findViewById<Button>(R.id.service_login_submit)!!
        submitButton.setOnClickListener { submit() }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, screenName)
                .set(UsageEvent.CommonEventData.target_id, serviceId)
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra("extra_usage_login_opened_from"))
                .submit()
    }

    private fun submit() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        val username = usernameView.text.toString().trim()
        val password = passwordView.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_login_missing_fields))
            return
        }
        // Disabling the button keeps a second tap from starting another request until the answer
        // or error clears it.
        setBusy(true)
        FlipboardManager.instance.flapClient.network
                .loginService(serviceId, username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToActivity(this)
                .doOnNext { userInfo ->
                    setBusy(false)
                    // A reply can arrive without error yet have success false. Its errormessage is
                    // shown, or a generic unauthorized text if it has none.
                    if (userInfo.success) {
                        FlipboardManager.instance.user.setServices(userInfo.myServices, userInfo.myReadLaterServices)
                        onLoggedIn()
                    } else {
                        showError(userInfo.errormessage ?: getString(R.string.generic_unauthorized_err_msg))
                    }
                }
                .doOnError {
                    setBusy(false)
                    // While the device is connected, the user is asked to try again later; when
                    // offline, the offline text is shown.
                    showError(getString(if (FlipboardManager.instance.networkManager.isConnected) R.string.please_try_again_later else R.string.fl_account_login_failed_offline_message))
                }
                .subscribe(ApiSubscriber())
    }

    private fun onLoggedIn() {
        setResult(Activity.RESULT_OK)
        // The section opens before finish, with the opened-from extra, or else this screen's name,
        // as its origin.
        if (intent.getBooleanExtra("viewSectionAfterSuccess", false)) {
            SectionNavigator.fromSectionId(serviceId).launch(this, intent.getStringExtra("extra_usage_login_opened_from") ?: screenName)
        }
        finish()
    }

    private fun setBusy(busy: Boolean) {
        progressView.visibility = if (busy) View.VISIBLE else View.GONE
        submitButton.isEnabled = !busy
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }
}
