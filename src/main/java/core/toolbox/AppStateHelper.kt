/*
 * Counts the activities that are between onActivityStarted and onActivityStopped, using callbacks
 * registered on the Application when the object is first touched. A change from zero to one
 * started activity emits Foreground, and a change from one to zero emits Background. Each event
 * carries the activity that caused it and is published through the subject that [events] exposes.
 * Only changes after a subscriber subscribes reach it.
 */
package core.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops). Watching starts on first use.
 */
object AppStateHelper {

    sealed class StateChange(val activity: Activity) {
        class Foreground(activity: Activity) : StateChange(activity)
        class Background(activity: Activity) : StateChange(activity)
    }

    /**
     * toSerialized delivers onNext calls one at a time. A PublishSubject keeps no last value, so a
     * late subscriber is not told the current state.
     */
    private val subject = PublishSubject.create<StateChange>().toSerialized()
    private var started = 0

    val events: Observable<StateChange>
        get() = subject

    init {
        val app = FlipboardManager.instance.appContext.applicationContext as Application
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the old count. With nothing started, the first start
                // sees 0, emits Foreground and leaves 1. A second start goes from 1 to 2 and emits
                // nothing.
                if (started++ == 0) subject.onNext(StateChange.Foreground(activity))
            }

            override fun onActivityStopped(activity: Activity) {
                // The pre-decrement compares the new count. With two started, one stop goes from 2
                // to 1 silently. The last stop goes from 1 to 0 and emits Background with the
                // stopping activity.
                if (--started == 0) subject.onNext(StateChange.Background(activity))
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
