package flipboard.service

import android.app.Activity
import android.net.Uri
import flipboard.gui.section.SectionNavigator
import flipboard.util.IntentUtil

/**
 * Opens the app's own `flipboard:` links and web addresses inside the app:
 * `flipboard://showSection/<id>?title=..&imageURL=..&referrer=..` opens a section,
 * `flipboard://addsection/<id>?title=..&imageURL=..` follows one, and web addresses open in the
 * item screen.
 */
object FlipboardUrlHandler {

    /**
     * Opens [uri]; [navFrom] is where the link was tapped and [referrer] the referrer to report
     * instead of the link's own. Returns false for a link the app cannot open.
     */
    @JvmStatic
    fun handleUrl(activity: Activity, uri: Uri, navFrom: String, referrer: String?): Boolean {
        return when (uri.scheme?.lowercase()) {
            "flipboard" -> when (uri.host?.lowercase()) {
                "showsection" -> {
                    // A link with no path names no section and is refused.
                    val sectionId = uri.lastPathSegment ?: return false
                    SectionNavigator.fromSectionFields(sectionId, uri.getQueryParameter("title"), null, "flipboard", uri.getQueryParameter("imageURL"))
                            .launch(activity, referrer ?: uri.getQueryParameter("referrer") ?: navFrom)
                    true
                }
                "addsection" -> openUri(activity, uri)
                else -> false
            }
            "http", "https" -> {
                // Web addresses are always taken, so the caller never falls back to another
                // handler for them.
                IntentUtil.openUrl(activity, uri.toString(), null, null)
                true
            }
            else -> false
        }
    }

    /**
     * Follows the section a `flipboard://addsection/<id>` link names and opens it. Returns false
     * when the link names no section.
     */
    @JvmStatic
    fun openUri(activity: Activity, uri: Uri): Boolean {
        val sectionId = uri.lastPathSegment ?: return false
        val user = FlipboardManager.instance.user
        // The section is followed before it opens, even when the user already has it.
        val section = user.findOrCreateSection(sectionId, uri.getQueryParameter("title"), null, "flipboard", uri.getQueryParameter("imageURL"), false)
        user.addSection(section, true, true, "url_handler", null)
        SectionNavigator.fromSection(section).launch(activity, "url_handler")
        return true
    }
}
