/*
 * Drives sign-in, account creation and log-out, and reports each outcome to usage tracking and
 * analytics. The SSO, password and credential entry points each build a network observable,
 * sometimes prefixed by an upsync of pending user state. Each then inspects the returned UserInfo
 * in doOnNext: a null or failed response goes to onSignInFailure, and a good one updates
 * experiments and the current User before onSignInSuccess. Both helpers log first and then hand
 * the SignInResultListener call to FlipboardManager.post, and stream errors reach the same failure
 * path through doOnError.
 */
package flipboard.util

import android.os.Bundle
import app.experiments.Experiments
import flipboard.app.firstlaunch.FirstLaunchState
import flipboard.app.R
import app.util.Callback
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.io.NetworkProvider
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

object SignInHelper {
    @JvmStatic
    fun trackActivation(navFrom: String) {
        // The method and pending section id are attached only when set and are cleared right
        // after, so each one goes out with a single activation.
        val eventBuilder = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        val method = FirstLaunchState.method
        if (method != null) {
            eventBuilder.set(UsageEvent.CommonEventData.method, method)
            FirstLaunchState.method = null
        }
        val sectionId = FirstLaunchState.pendingSectionId
        if (sectionId != null) {
            eventBuilder.set(UsageEvent.CommonEventData.section_id, sectionId)
            FirstLaunchState.pendingSectionId = null
        }
        eventBuilder.submit()
        // After submitting, this sets launch variant 3 and mirrors the activation to the analytics
        // log (with navFrom as source) and to Adjust.
        LaunchVariant.setVariant(3)
        FlipboardManager.instance.analytics.logEvent("activated", Bundle().apply { putString("source", navFrom) })
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    /**
     * A missing pref_pending_account_details flag reads as false, so the result then depends on
     * hasAccount alone.
     */
    @JvmStatic
    val hasAccountOrPendingDetails: Boolean
        get() = FlipboardManager.instance.user.hasAccount() ||
                FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)

    /** True while the user has no account yet (nor one waiting for its details). */
    @JvmStatic
    fun needsSignIn(): Boolean = !hasAccountOrPendingDetails

    /**
     * Maps "googleplus" to google. Any other unlisted string, "flipboard" included, throws
     * IllegalArgumentException rather than reaching a listener.
     */
    fun parseSignInMethod(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "twitter" -> SignInMethod.twitter
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    // Sends any pending user state before the sign-in request continues.
    private fun upsyncBeforeSignIn(loginOnSuccess: Observable<UserInfo>): Observable<UserInfo> {
        var resultObs = loginOnSuccess

        // Only briefing-plus builds queue the task and upsync. Otherwise the login observable is
        // returned unchanged.
        if (FlipboardManager.instance.isBriefingPlus) {
            val user = FlipboardManager.instance.user
            // This task flags a login as pending. When it runs is up to User.
            user.addTask(object : User.Task {
                override fun run(): Boolean {
                    user.isLoginPending = true
                    return true
                }
            })

            val pendingState: UserState? = user.pendingState

            if (pendingState != null) {
                // The pending state is cleared before the upsync is chained, so only this sign-in
                // sends it.
                user.pendingState = null
                // flatMap subscribes to the login only after upsync emits. An upsync error is
                // reported here and still passes down the chain, so the login is skipped and the
                // caller's doOnError handles it.
                resultObs = user.upsync(pendingState)
                        .doOnError { throwable: Throwable ->
                            ErrorReporter.report(RuntimeException("Error upsyncing state before creating an account", throwable))
                        }
                        .flatMap { _: UserState -> loginOnSuccess }
            }
        }

        return resultObs
    }

    fun signInWithSsoToken(serviceIdentifier: String, token: String, from: String?, referringUsername: String?,
                           isLogin: Boolean, resultListener: SignInResultListener) {
        // The identifier is parsed first, so an unsupported service throws even when the token is
        // blank.
        val signInMethod = SignInHelper.parseSignInMethod(serviceIdentifier)
        // A blank token such as "  " fails at once with type empty_token and makes no network
        // call.
        if (token.isBlank()) {
            onSignInFailure(resultListener, signInMethod, null, UsageEvent.EventDataType.empty_token.name, isLogin)
            return
        }

        // isLogin picks the login or connect request, and also decides whether the manager is
        // reset once the user info is applied.
        val loginOnSuccess = if (isLogin)
            FlipboardManager.instance.flapClient.network.loginWithSsoToken(serviceIdentifier, token, from, referringUsername)
        else
            FlipboardManager.instance.flapClient.network.connectWithSsoToken(serviceIdentifier, token, from, referringUsername)

        // An error from the upsync or the request reaches the doOnError below, which uses the
        // exception message as both the shown text and the logging type.
        PrefReader.observe(upsyncBeforeSignIn(loginOnSuccess))
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        onSignInFailure(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", isLogin)
                        return@doOnNext
                    }
                    if (!userInfo.success) {
                        // The server's error code, as text, becomes the logging type.
                        onSignInFailure(resultListener, signInMethod, userInfo.errormessage, userInfo.errorcode.toString(), isLogin)
                        return@doOnNext
                    }
                    Experiments.saveServerExperiments(userInfo.experiments)
                    // Success is reported only from the applyUserInfo callback, after any reset.
                    // hasToc fills the success call's login flag, so hasToc, not isLogin, picks
                    // between the logged_in and created_account events.
                    FlipboardManager.instance.applyUserInfo(userInfo, object : Callback<FlipboardManager, FlipboardManager.LoginStep, Any> {
                        override fun onResult(u: FlipboardManager, loginStep: FlipboardManager.LoginStep, o: Any?) {
                            if (isLogin) {
                                FlipboardManager.instance.reset()
                            }
                            onSignInSuccess(resultListener, signInMethod, userInfo.hasToc, null)
                        }
                    })
                }
                .doOnError { e ->
                    onSignInFailure(resultListener, signInMethod, e.message, e.message, isLogin)
                }
                .subscribe(ApiSubscriber())
    }

    fun signInWithPassword(usernameOrEmail: String, password: String, from: String?, smartLockIdToken: String?,
                           resultListener: SignInResultListener) {
        val tocFlavor = if (FlipboardManager.instance.isBriefingPlus) "briefing_plus" else "flipboard"
        // Smart Lock counts as used whenever an id token is given. This credential is handed to
        // the success callback.
        val credential = UserCredential(usernameOrEmail, from, password, smartLockIdToken, smartLockIdToken != null, false)
        val loginOnSuccess = FlipboardManager.instance.flapClient.network.connect(usernameOrEmail, from, password, null, tocFlavor, smartLockIdToken)
        // As on the SSO path, the upsync is wrapped around the raw request, so its failure reaches
        // the failure handler below.
        val signInObservable = PrefReader.observe(upsyncBeforeSignIn(loginOnSuccess))
                .doOnNext { userInfo ->
                    when {
                        // Failures on this path log a null type under signup, because isLogin is
                        // always false here.
                        userInfo == null -> onSignInFailure(resultListener, SignInHelper.SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                        !userInfo.success -> onSignInFailure(resultListener, SignInHelper.SignInMethod.flipboard, userInfo.errormessage, null, false)
                        else -> {
                            Experiments.saveServerExperiments(userInfo.experiments)
                            // Account data is read from the nested userInfo when present,
                            // otherwise from the response itself.
                            val loginUser = userInfo.userInfo ?: userInfo
                            val newUserId = loginUser.userid
                            val currentUser = FlipboardManager.instance.user
                            // A different user id installs a fresh User and resets the old one;
                            // services and magazines are then written to the installed user.
                            if (newUserId != currentUser.uid) {
                                FlipboardManager.instance.setUser(User(newUserId))
                                currentUser.reset()
                            }
                            FlipboardManager.instance.user.setServices(loginUser.myServices, loginUser.myReadLaterServices)
                            FlipboardManager.instance.user.setMagazines(loginUser.magazines)
                            // As on the SSO path, hasToc fills the login flag of the success
                            // report.
                            onSignInSuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, credential)
                        }
                    }
                }
                .doOnError { onSignInFailure(resultListener, SignInMethod.flipboard, null, null, false) }

        signInObservable.subscribe(ApiSubscriber())
    }

    fun signInWithCredentials(usernameOrEmail: String, password: String, idToken: String?, usesSmartLock: Boolean, resultListener: SignInResultListener) {
        // The credential carries no from value and no saved-credential flag, then follows
        // loginWithCredential.
        val userCredential = UserCredential(usernameOrEmail, null, password, idToken, idToken != null, false)
        loginWithCredential(userCredential, usesSmartLock, resultListener)
    }

    fun loginWithCredential(userCredential: UserCredential, usesSmartLock: Boolean, resultListener: SignInResultListener) {
        // Smart Lock use is sent as true or left null, never false. Unlike the other two paths, no
        // pending state is upsynced first.
        val loginOnSuccess = FlipboardManager.instance.flapClient.network.login(userCredential.email, userCredential.password,
                if (usesSmartLock) true else null)
        PrefReader.observe(loginOnSuccess)
                .doOnNext { userInfo ->
                    if (!userInfo.success) {
                        var errorMessage: String?
                        when (userInfo.errorcode) {
                            // The server's message is shown only when loginDetails.error is 3111;
                            // otherwise the generic unauthorized text is used. For example, 1107
                            // with error 3111 shows errormessage, while 1102 without loginDetails
                            // shows the generic text. Every other code shows the try-again text.
                            1102, 1107 -> {
                                val loginDetails = userInfo.loginDetails
                                errorMessage = if (loginDetails != null && loginDetails.error == 3111) {
                                    userInfo.errormessage
                                } else {
                                    FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                                }
                            }
                            else -> errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                        }

                        // The numeric code is logged as the type whichever message is shown, and
                        // the failure counts as a sign-in.
                        onSignInFailure(resultListener, SignInMethod.flipboard, errorMessage, userInfo.errorcode.toString(), true)
                        return@doOnNext
                    }

                    Experiments.saveServerExperiments(userInfo.experiments)
                    val loginUser = userInfo.userInfo ?: userInfo
                    // A new User is built here even when the id is unchanged. It gets its services
                    // and magazines before it is installed.
                    val newUser = User(loginUser.userid)
                    newUser.setServices(loginUser.myServices, loginUser.myReadLaterServices)
                    newUser.setMagazines(loginUser.magazines)
                    FlipboardManager.instance.setUser(newUser)
                    // Sync and the favorites fetch start right after the install. The favorites
                    // result is not used here.
                    FlipboardManager.instance.user.sync()
                    NetworkProvider.getFavorites().subscribe(ApiSubscriber())
                    // Success waits for the sync to end, and a failed sync counts as ended too. In
                    // either case the manager is reset and success is reported with the login flag
                    // true.
                    FlipboardManager.instance.user.observeSync(object : Callback<User, User.SyncStatus, Any> {
                        override fun onResult(user: User, syncStatus: User.SyncStatus, o: Any?) {
                            if (syncStatus == User.SyncStatus.SYNC_FAILED || syncStatus == User.SyncStatus.SYNC_SUCCEEDED) {
                                FlipboardManager.instance.reset()
                                onSignInSuccess(resultListener, SignInMethod.flipboard, true, userCredential)
                            }
                        }
                    })
                }
                .doOnError {
                    val errorMessage: String
                    // The offline text is shown only when the network manager reports no
                    // connection. No logging type is recorded.
                    if (!FlipboardManager.instance.networkManager.isConnected) {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                    } else {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    onSignInFailure(resultListener, SignInMethod.flipboard, errorMessage, null, true)
                }
                .subscribe(ApiSubscriber())
    }

    private fun onSignInSuccess(resultListener: SignInResultListener, signInMethod: SignInMethod, isLogin: Boolean,
                                credential: SignInHelper.UserCredential?) {
        // The smart_lock_usage_type entry is added only for Smart Lock credentials. The listener
        // is called after the analytics event is logged.
        val eventName = if (isLogin) "logged_in" else "created_account"
        FlipboardManager.instance.analytics.logEvent(eventName, Bundle().apply {
            putString("method", signInMethod.name)
            if (credential != null && credential.usesSmartLock) {
                putString("smart_lock_usage_type", if (credential.isSavedCredential) "saved_credential" else "sign_in_hint")
            }
        })
        FlipboardManager.instance.post {
            resultListener.onSuccess(signInMethod, isLogin, credential)
        }
    }

    private fun onSignInFailure(resultListener: SignInResultListener, signInMethod: SignInMethod, message: String?,
                                loggingType: String?, isLogin: Boolean) {
        // The error event is submitted before onError is posted, and the message passed on may be
        // null.
        trackSignInError(loggingType, signInMethod, isLogin)
        FlipboardManager.instance.post {
            resultListener.onError(message)
        }
    }

    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter,
    }

    /**
     * The two flags are exposed only through usesSmartLock and isSavedCredential, which
     * onSignInSuccess reads.
     */
    class UserCredential(val email: String, val from: String?, val password: String, val smartLockIdToken: String?,
                         private val smartLockUsed: Boolean, private val savedCredential: Boolean) {

        val usesSmartLock: Boolean
            get() = smartLockUsed

        val isSavedCredential: Boolean
            get() = savedCredential
    }

    interface SignInResultListener {
        /**
         * Indicates that we have successfully signed in with the given account.
         */
        fun onSuccess(signInMethod: SignInMethod, isLogin: Boolean, credential: UserCredential?)

        fun onError(errorMessage: String?)
    }

    fun logOut(createFirstSectionsOnLogout: Boolean, navFrom: String) {
        // Unless first sections are to be created on logout, briefing-plus builds record an
        // activation (which also sets variant 3), other builds set variant 2, and first-run
        // sections are shown.
        if (!createFirstSectionsOnLogout) {
            if (FlipboardManager.instance.isBriefingPlus) {
                trackActivation(navFrom)
            } else {
                LaunchVariant.setVariant(2)
            }
            FirstLaunchManager.showFirstRunSections()
        }
        // These steps run on every logout: reset, clearing the logged-in flag and removing the
        // key_playstore_flipit_redirect preference.
        FlipboardManager.instance.reset()
        FlipboardManager.instance.isLoggedIn = false
        FlipboardManager.instance.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * The logging type may be null. The sign-in method is the target, and isLogin maps to nav_from
     * signin or signup.
     */
    fun trackSignInError(loggingType: String?, signInMethod: SignInMethod, isLogin: Boolean) {
        val eventBuilder = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        eventBuilder.set(UsageEvent.CommonEventData.type, loggingType)
        eventBuilder.set(UsageEvent.CommonEventData.target_id, signInMethod)
        eventBuilder.set(UsageEvent.CommonEventData.nav_from, if (isLogin) "signin" else "signup")
        eventBuilder.submit()
    }
}
