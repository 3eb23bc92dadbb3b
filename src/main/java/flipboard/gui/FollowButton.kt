package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Follows or unfollows its [section] for the user when tapped and shows which of the two a tap
 * does next. A listener set with [setOnClickListener] runs after the follow state changed.
 */
class FollowButton : AppCompatTextView {
    private var from: String? = null
    /**
     * Runs after toggle. The button's own listener stays the one set in init.
     */
    private var afterToggle: View.OnClickListener? = null

    private var section: Section? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        gravity = Gravity.CENTER
        // Calls super because the override below only stores the listener.
        super.setOnClickListener {
            toggle()
            afterToggle?.onClick(this)
        }
        // No section yet, so the button starts showing Follow.
        refresh()
    }

    fun setSection(section: Section?) {
        this.section = section
        refresh()
    }

    /** The screen the button sits on, sent with the follow as where it came from. */
    fun setFrom(navFrom: String?) {
        from = navFrom
    }

    /**
     * Replacing the listener never removes toggling. null only drops the after-toggle call.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        afterToggle = listener
    }

    val isFollowing: Boolean
        get() = section?.isInUserToc() == true

    private fun toggle() {
        // With no section the tap changes nothing, but the after-toggle listener still runs.
        val target = section ?: return
        val user = FlipboardManager.instance.user
        if (target.isInUserToc()) {
            user.unfollowSection(target, true, from, null, null)
        } else {
            user.addSection(target, true, true, from, null)
        }
        // Shows the new state right after the user calls.
        refresh()
    }

    private fun refresh() {
        val following = isFollowing
        setText(if (following) R.string.unfollow_button else R.string.follow_button)
        setTextColor(ContextCompat.getColor(context, if (following) R.color.gray_medium else R.color.brand_red))
        isSelected = following
    }
}
