package flipboard.sharepackages

import android.app.Activity
import android.content.Intent
import app.usage.UsageEvents
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Hands an item to the app the user picked to share it with: the share intent gets the item's
 * title and address, the share is logged with the target package, and the app is started.
 */
object SharePackageHandler {

    @JvmStatic
    fun share(activity: Activity, section: Section?, item: FeedItem, intent: Intent, navFrom: String): Observable<Intent> {
        // The intent is filled only once the caller subscribes. The extras go on the intent passed
        // in, which is changed in place.
        return Observable.fromCallable {
            item.getTitle()?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            intent.putExtra(Intent.EXTRA_TEXT, item.getSourceURL())
            intent
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { shareIntent ->
                    UsageEvents.itemEvent(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                            UsageEvent.EventAction.share, section, item, shareIntent.component?.packageName)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                    // This runs on the main thread. The usage event gets the target package, which
                    // is null when the intent names no component.
                    activity.startActivity(shareIntent)
                }
    }
}
