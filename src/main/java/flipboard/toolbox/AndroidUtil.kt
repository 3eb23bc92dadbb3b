package flipboard.toolbox

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import java.io.File

/**
 * Android helpers for views, colours, the screen and storage.
 */
object AndroidUtil {

    @JvmStatic
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /** Free bytes on the file system holding the file. */
    @JvmStatic
    fun availableSpace(file: File): Long = StatFs(file.path).availableBytes

    /** The view itself or the first descendant of the given type, depth first. */
    @JvmStatic
    fun <T : View> findViewOfType(view: View, type: Class<T>): T? {
        // The view itself is checked first, so a match at the root returns the root.
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findViewOfType(view.getChildAt(i), type)
                if (found != null) return found
            }
        }
        return null
    }

    /** True when the view is attached, shown and some part of it is inside the window. */
    @JvmStatic
    fun isOnScreen(view: View): Boolean =
        view.isAttachedToWindow && view.isShown && view.getGlobalVisibleRect(Rect())

    /**
     * The view's top-left corner in the coordinates of one of its ancestors, written into [out]
     * when given.
     */
    @JvmStatic
    fun getLocationIn(view: View, ancestor: View, out: IntArray?): IntArray {
        val location = out ?: IntArray(2)
        var x = 0f
        var y = 0f
        var current: View = view
        // If [ancestor] is not above the view, the walk stops at the root, and the result is
        // relative to the root.
        while (current !== ancestor) {
            // Translation and scroll are counted, so this is where the view is drawn; the sum is
            // truncated to whole pixels only at the end.
            x += current.left + current.translationX - current.scrollX
            y += current.top + current.translationY - current.scrollY
            current = current.parent as? View ?: break
        }
        location[0] = x.toInt()
        location[1] = y.toInt()
        return location
    }

    /** Every view between the ancestor and the view (the ancestor's descendants) that does not contain the view. */
    @JvmStatic
    fun viewsNotContaining(view: View, ancestor: View): List<View> {
        val result = ArrayList<View>()
        var child: View = view
        var parent = view.parent
        while (parent is ViewGroup) {
            for (i in 0 until parent.childCount) {
                val sibling = parent.getChildAt(i)
                // Only siblings along the path are collected; the views on the path itself and the
                // ancestor's own siblings are not.
                if (sibling !== child) result.add(sibling)
            }
            if (parent === ancestor) break
            child = parent
            parent = parent.parent
        }
        return result
    }

    /** Sets clipChildren and clipToPadding on every parent from the view up to the ancestor. */
    @JvmStatic
    fun setClipChildren(view: View, ancestor: View, clip: Boolean) {
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = clip
            parent.clipToPadding = clip
            // The ancestor is changed too, then the walk stops; without it on the path, the walk
            // goes on to the root.
            if (parent === ancestor) break
            parent = parent.parent
        }
    }

    /** Draws the overlay colour (with its alpha) over the base colour. */
    @JvmStatic
    fun blendColors(overlay: Int, base: Int): Int {
        // For example, overlay alpha 128 gives a ≈ 0.502, so red 255 over red 0 gives 128. The
        // result is always opaque.
        val a = Color.alpha(overlay) / 255f
        fun mix(o: Int, b: Int) = (o * a + b * (1 - a)).toInt()
        return Color.argb(
            255,
            mix(Color.red(overlay), Color.red(base)),
            mix(Color.green(overlay), Color.green(base)),
            mix(Color.blue(overlay), Color.blue(base))
        )
    }

    /** A file in a sub directory of the app's external cache (internal when there is none), or null when the directory cannot be made. */
    @JvmStatic
    fun createCacheFile(context: Context, dirName: String, fileName: String): File? {
        val dir = File(context.externalCacheDir ?: context.cacheDir, dirName)
        // The directory may already exist or is made here; the file itself is not created.
        if (!dir.exists() && !dir.mkdirs()) return null
        return File(dir, fileName)
    }

    @JvmStatic
    fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else @Suppress("DEPRECATION") Html.fromHtml(html)
}
