package flipboard.util

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService

object AccountUtil {

    /** The icon of a comment count on an item of [service]. */
    @JvmStatic
    fun getCommentIcon(service: ConfigService): Int = R.drawable.attribution_comment

    /** The icon of a like count on an item of [service]. */
    @JvmStatic
    fun getLikeIcon(service: ConfigService): Int = R.drawable.ic_like

    /** The icon of a share count on an item of [service]. */
    @JvmStatic
    fun getShareIcon(service: ConfigService): Int = R.drawable.profile_share

    /** The icon of a flip count. */
    @JvmStatic
    fun getFlipIcon(): Int = R.drawable.ic_flip

    /**
     * Tints an attribution icon: red in the social stream ([showSocialStream], which wins), white
     * over an image ([si]), grey otherwise.
     */
    @JvmStatic
    fun applyIconTint(iconView: FLChameleonImageView, si: Boolean, showSocialStream: Boolean) {
        // showSocialStream is tested first, so when both flags are true the icon is red.
        val colorRes = if (showSocialStream) R.color.brand_red else if (si) R.color.white else R.color.grey_text_attribution
        // The colour resource is resolved against the icon's own context.
        iconView.setDefaultColor(ContextCompat.getColor(iconView.context, colorRes))
    }

    /** Reports a call made off the main thread by [where], which must run on it. */
    @JvmStatic
    fun checkMainThread(where: String) {
        // This only reports; the caller carries on running on whatever thread it is on.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            ErrorReporter.report(IllegalStateException("$where called off the main thread"))
        }
    }

    /** Shows or hides [view] (gone when hidden), fading it when [animate]. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean, animate: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        // With no change there is no animation, so a repeated call does not fade a view that is
        // already shown or hidden.
        if (view.visibility == visibility) return
        if (animate) {
            // The fade starts just before the visibility is set below.
            view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.context,
                    if (visible) android.R.anim.fade_in else android.R.anim.fade_out))
        }
        view.visibility = visibility
    }

    /** Leaves [trace] in the trail that goes with a crash report. */
    @JvmStatic
    fun logTrace(trace: String) = Breadcrumbs.add(trace)

    /** The value with every character an HTTP header cannot carry (controls, non-ASCII) left out. */
    @JvmStatic
    fun sanitizeHeaderValue(value: String): String =
        value.filter { it == '\t' || it in ' '..'~' }

    /** A short confirmation at the bottom of the view, with an optional second line. */
    @JvmStatic
    fun showFeedback(view: View, activity: Activity, messageRes: Int, detail: String?) {
        // The detail goes on a second line; with a null detail only the message shows.
        val message = activity.getString(messageRes).let { if (detail != null) "$it\n$detail" else it }
        // The activity is used only to look up the string; the view anchors the snackbar.
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }
}
