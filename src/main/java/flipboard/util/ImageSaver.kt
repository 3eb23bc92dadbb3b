/*
 * Loads an item's image as a bitmap on the io scheduler and writes it into the shared pictures
 * store as a JPEG. Back on the main thread, it shows a success toast and submits a usage event. An
 * error at any step ends in an error toast instead.
 */
package flipboard.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import app.rx.ApiSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Keeps a copy of an item's picture in the device's pictures. */
object ImageSaver {
    @JvmStatic
    fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // With no available image, it returns without a toast or event.
        val image = item.getPrimaryItem().getAvailableImage() ?: return
        ImageLoader.with(activity).load(image).asBitmap()
                .subscribeOn(Schedulers.io())
                .map { bitmap -> store(activity, bitmap, item.getPrimaryItem().getTitle()) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    activity.toast().showSuccess(activity.getString(R.string.image_saved))
                    // This event is recorded only after the write succeeded, tagged with the type
                    // "save_image".
                    UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_action, section, item, null)
                            .set(UsageEvent.CommonEventData.type, "save_image")
                            .submit()
                }
                .doOnError { activity.toast().showError(activity.getString(R.string.image_save_failed)) }
                .subscribe(ApiSubscriber())
    }

    /**
     * Names the entry after the title plus ".jpg" (a title "Story" gives "Story.jpg", a null title
     * gives "image.jpg") and returns the new entry's address.
     */
    private fun store(activity: FlipboardActivity, bitmap: Bitmap, title: String?): String {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, (title ?: "image") + ".jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("The pictures cannot be written")
        // A null stream or a failed compress throws, so doOnError shows the failure toast.
        activity.contentResolver.openOutputStream(uri).use { out ->
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw IllegalStateException("The picture could not be written")
            }
        }
        return uri.toString()
    }
}
