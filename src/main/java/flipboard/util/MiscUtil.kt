package flipboard.util

import android.app.Activity
import android.graphics.Bitmap
import flipboard.service.FlipboardManager
import java.io.File
import java.io.FileOutputStream

object MiscUtil {

    /** Writes the bitmap to [file] as a JPEG. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        // use closes the stream even when compress throws, so the file is never left open.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        }
    }

    /** Opens a web address inside the app, in the context of the section it came from. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, sectionId: String?) {
        // A null sectionId skips the lookup, and the URL then opens with a null section.
        val section = sectionId?.let { FlipboardManager.instance.user.findSectionById(it) }
        IntentUtil.openUrl(activity, url, null, section)
    }

    private const val JPEG_QUALITY = 90
}
