/*
 * Sends FCM tokens and incoming data messages either to Flap or to Briefing's pending message
 * queue. Briefing gets them only when the app is Briefing Plus and the user is anonymous. Token
 * requests go through requestToken, which asks FirebaseInstanceId for the token and passes it, or
 * null, to a register, unregister or user-change callback. Two values are shared by these
 * callbacks: the persisted fcmRegisteredWithFlap flag and the in-memory registering flag. Together
 * they stop a register from starting while one is running or after one has succeeded. A new token
 * or a user change clears the persisted flag so that the next register call goes through. Data
 * messages go first to ExternalPushHandler, then either to Briefing or to NotificationPresenter.
 */
package flipboard.fcm

import android.content.Context

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import flipboard.json.JsonUtils
import app.toolkit.booleanPref
import app.rx.ApiSubscriber
import app.rx.EventHolder

import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationPresenter
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.User
import flipboard.util.ExternalPushHandler
import flipboard.util.LauncherShortcutManager
import flipboard.util.Logger

object FcmRegistrar {
    /**
     * Set to true just before a Flap register request starts and set back to false in its
     * doFinally, whether the request succeeded or failed.
     */
    private var registering = false
    private var notified = false
    private val logger = Logger.create("fcm")
    /**
     * Delegate built on the global shared preferences; it backs fcmRegisteredWithFlap.
     */
    private val registeredPreference = GlobalPrefs.getGlobalSharedPrefs().booleanPref()
    /**
     * Receives every message meant for Briefing: new tokens, data messages, and the user-change
     * messages posted by UserChangeCallback.
     */
    private val pendingMessages = EventHolder<BriefingMessage>()
    /**
     * tells us if we have registered the device's token with Flap.
     */
    private var fcmRegisteredWithFlap: Boolean by registeredPreference 

    /**
     * Returns false only when the app is Briefing Plus and another Flipboard app is installed.
     * Outside Briefing Plus it is always true.
     */
    private fun canShowNotification(): Boolean {
        return !FlipboardManager.instance.isBriefingPlus || !LauncherShortcutManager.isOtherFlipboardInstalled(FlipboardManager.instance.appContext)
    }

    /**
     * True when messages for [user] go to Briefing rather than to Flap.
     */
    private fun routesToBriefing(user: User): Boolean {
        return FlipboardManager.instance.isBriefingPlus && user.isAnonymous()
    }

    /**
     * The lock covers only starting the token request. The callback runs later, when the Firebase
     * task completes, and does not hold this lock.
     */
    @Synchronized
    private fun enqueueRegister(user: User) {
        requestToken(RegisterTokenCallback(user))
    }

    private fun enqueueUnregister(user: User) {
        // An anonymous or logged-out previous user causes no unregister request at all.
        if (user.isLoggedIn) {
            requestToken(UnregisterTokenCallback(user))
        }
    }

    /**
     * Registers the current user's token.
     */
    @JvmStatic
    fun registerCurrentUser() {
        enqueueRegister(FlipboardManager.instance.user)
    }

    /**
     * Registers the given user's token.
     */
    fun registerUser(user: User) {
        enqueueRegister(user)
    }

    /**
     * Entry point for user transitions. If you find yourself notifying the system of a user transition, use this.
     */
    fun onUserChanged(current: User, previous: User?) {
        previous?.let { enqueueUnregister(it) }
        // Clears the flag so that the register for the new user is not skipped as already done.
        fcmRegisteredWithFlap = false
        // Briefing gets a UserChangeMessage on every user change, whichever way messages are
        // routed.
        requestToken(UserChangeCallback(current, previous))

        // Routing is decided from the user FlipboardManager holds when this runs, not from
        // current.
        if (!routesToBriefing(FlipboardManager.instance.user)) {
            enqueueRegister(current)
        }
    }

    @JvmStatic
    fun requestToken(onToken: (token: String?) -> Unit) {
        FirebaseInstanceId.getInstance().let { fbInstanceId ->
            fbInstanceId.instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult> { instanceIdResultTask ->
                try {
                    // Reading result throws if the task failed, so the callback then receives
                    // null. An exception thrown by onToken itself is caught here as well, and
                    // onToken is called a second time with null.
                    onToken(instanceIdResultTask.result?.token)
                } catch (e: Exception) {
                    onToken(null)
                }
            })
        }
    }

    fun onNewToken(token: String) {
        logger.takeIf { it.isEnabled }?.d("Got a new token: $token, user anonymous: ${FlipboardManager.instance.user.isAnonymous()}")
        // Flap has not seen this token yet, so the flag is cleared before the token is routed.
        fcmRegisteredWithFlap = false
        if (routesToBriefing(FlipboardManager.instance.user)) {
            logger.takeIf { it.isEnabled }?.d("Sending token to Briefing")
            pendingMessages.post(TokenMessage(token))
        } else {
            logger.takeIf { it.isEnabled }?.d("Sending token to Flipboard")
            enqueueRegister(FlipboardManager.instance.user)
        }
        // The external handler gets every new token, whichever way it was routed.
        ExternalPushHandler.updateToken(FlipboardManager.instance.appContext, token)
    }

    /**
     * @param context used to handle the message
     * @param data    message's data.
     */
    fun handleDataMessage(context: Context, data: Map<String, String>) {
        // A true return means ExternalPushHandler consumed the message, and nothing else is done
        // with it.
        if (!ExternalPushHandler.handleMessage(context, data)) {
            if (routesToBriefing(FlipboardManager.instance.user)) {
                pendingMessages.post(DataMessage(context, data))
            } else {
                if (canShowNotification() && !notified) {
                    NotificationPresenter.show(context, toNotificationMessage(data))
                }
            }
        }
    }

    /**
     * A missing key leaves its field null. A value that is not a number, such as dateSent "abc",
     * only logs a warning and leaves the field as it was. group is parsed from a JSON string and
     * is assigned only when parsing returns non-null.
     */
    private fun toNotificationMessage(map: Map<String, String>): NotificationMessage {
        return NotificationMessage().apply {
            uid = map["uid"]
            title = map["title"]
            alert = map["alert"]
            actionURL = map["actionURL"]
            ignoreUid = map["ignoreUid"]
            smallImage = map["smallImage"]
            largeImage = map["largeImage"]

            try {
                val dateSentString = map["dateSent"]
                if (dateSentString != null) {
                    dateSent = java.lang.Long.parseLong(dateSentString)
                }
            } catch (e: NumberFormatException) {
                Logger.main.takeIf { it.isEnabled }?.w("notification dateSent is not a number", e)
            }

            usage_event_type = map["usage_event_type"]
            flab_cell_id = map["flab_cell_id"]
            flab_experiment_id = map["flab_experiment_id"]
            try {
                val expireAtString = map["expireAt"]
                if (expireAtString != null) {
                    expireAt = java.lang.Long.parseLong(expireAtString)
                }
            } catch (e: NumberFormatException) {
                Logger.main.takeIf { it.isEnabled }?.w("notification expireAt is not a number", e)
            }

            val groupString = map["group"]
            if (groupString != null) {
                val parsedGroup = JsonUtils.fromJson(groupString, NotificationMessage.Group::class.java)
                if (parsedGroup != null) {
                    group = parsedGroup
                }
            }
        }
    }

    private class RegisterTokenCallback internal constructor(private val user: User) : (String?) -> Unit {
        override fun invoke(token: String?) {
            // With no token there is nothing to register; the failure is only logged and there is
            // no retry.
            if (token == null) {
                logger.takeIf { it.isEnabled }?.d("FCM token is null when trying to register")
                return
            }
            logger.takeIf { it.isEnabled }?.d("Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registering")
            // Skips the request if Flap already has the token or if another register request is
            // still running.
            if (!fcmRegisteredWithFlap && !registering) {
                logger.takeIf { it.isEnabled }?.d("User logged in: ${user.isLoggedIn}, can show ${canShowNotification()}")
                if (user.isLoggedIn && canShowNotification() && !routesToBriefing(user)) {
                    // Set before the asynchronous call so that a second callback arriving in the
                    // meantime sees it and skips.
                    registering = true
                    logger.takeIf { it.isEnabled }?.d("Actually starting to register with flap")
                    // On success the token is marked registered, on error the failure is logged,
                    // and in both cases registering is cleared afterwards.
                    FlipboardManager.instance.flapClient.network.registerNotificationToken(token)
                            .subscribeOn(Schedulers.io())
                            .compose(FlipboardManager.instance.networkManager.trackBackgroundRequests("register fcm token"))
                            .doOnComplete(RegisterSuccessAction)
                            .doOnError(RegisterFailureAction)
                            .doFinally(RegisterFinishAction)
                            .subscribe(ApiSubscriber())
                }
            }
        }

        /**
         * Only a completed request sets the flag. After a failure it stays false, so the next
         * register call tries again.
         */
        private object RegisterSuccessAction : Action {
            override fun run() {
                fcmRegisteredWithFlap = true
                logger.takeIf { it.isEnabled }?.d("Successfully registered with flap")
            }
        }

        private object RegisterFailureAction : Consumer<Throwable> {
            override fun accept(error: Throwable) {
                Logger.main.takeIf { it.isEnabled }?.w("registerNotification failed: $error")
            }
        }

        private object RegisterFinishAction : Action {
            override fun run() {
                registering = false
            }
        }
    }

    /**
     * Sends the unregister request even if the token is null. It does not touch
     * fcmRegisteredWithFlap, and a failure is only logged.
     */
    private class UnregisterTokenCallback(private val user: User) : (String?) -> Unit {
        override fun invoke(token: String?) {
            FlipboardManager.instance.flapClient.network.unregisterNotificationToken(user.uid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnComplete(Action { logger.takeIf { it.isEnabled }?.d("Device unregistered on server: $user") })
                    .doOnError(UnregisterFailureAction)
                    .subscribe(ApiSubscriber())
        }

        private object UnregisterFailureAction : Consumer<Throwable> {
            override fun accept(error: Throwable) {
                Logger.main.takeIf { it.isEnabled }?.w("unregisterNotification failed: $error")
            }
        }
    }

    /**
     * Posts the user change even when the token request failed and the token is null.
     */
    private class UserChangeCallback(private val current: User, private val previous: User?) : (String?) -> Unit {
        override fun invoke(token: String?) {
            pendingMessages.post(UserChangeMessage(current, previous, token))
        }
    }
}
