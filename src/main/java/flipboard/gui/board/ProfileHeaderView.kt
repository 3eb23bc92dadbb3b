package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The header of the profile page: the user's avatar, name and follower count. A tap on the avatar
 * or name edits the profile; a tap on the count shows the followers.
 */
class ProfileHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val avatarView: ImageView
    private val nameView: TextView
    private val followersView: TextView

    init {
        orientation = VERTICAL
        // The layout is inflated into this view, so this must come before the findViewById calls
        // below, which search its children.
        LayoutInflater.from(context).inflate(R.layout.profile_header_view, this)
        avatarView = findViewById(R.id.profile_header_avatar)
        nameView = findViewById(R.id.profile_header_name)
        followersView = findViewById(R.id.profile_header_followers)
    }

    /**
     * The avatar and the name share one listener, and a later call replaces it on both.
     */
    fun setOnProfileClickListener(listener: () -> Unit) {
        avatarView.setOnClickListener { listener() }
        nameView.setOnClickListener { listener() }
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersView.setOnClickListener { listener() }
    }

    fun setFollowersCount(text: String) {
        followersView.text = text
    }

    /** Shows the profile of [section]: its owner's name and picture. */
    fun bind(section: flipboard.service.Section) {
        // Falls back to the section title when the section has no profile display name.
        nameView.text = section.profileDisplayName ?: section.title
        val imageUrl = section.imageUrl
        // Without an image the default avatar is set directly, replacing any picture loaded
        // before. With one, the default shows until the image loads.
        if (imageUrl == null) {
            avatarView.setImageResource(R.drawable.avatar_default)
        } else {
            ImageLoader.with(context).placeholder(R.drawable.avatar_default).load(imageUrl).into(avatarView)
        }
    }

    /**
     * Shows the signed-in user's flipboard account; a user without one sees the default avatar and
     * the sign-in name.
     */
    fun refresh(context: Context) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account == null) {
            avatarView.setImageResource(R.drawable.avatar_default)
            nameView.text = context.getString(R.string.fl_account_edit_title)
            // The follower count is left as it was.
            return
        }
        nameView.text = account.name
        if (account.icon == null) {
            avatarView.setImageResource(R.drawable.avatar_default)
        } else {
            ImageLoader.with(context).placeholder(R.drawable.avatar_default).load(account.icon).into(avatarView)
        }
    }
}
