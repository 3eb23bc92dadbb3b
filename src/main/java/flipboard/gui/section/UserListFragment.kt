package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import flipboard.gui.followers.FollowersView
import flipboard.service.FlipboardManager

/**
 * The followers of the user in the "extra_user_id" argument (the signed-in user when there is
 * none), as the followers list shows them.
 */
class UserListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val user = FlipboardManager.instance.user
        val userId = arguments?.getString("extra_user_id") ?: user.uid
        // For the signed-in user the key is the name of their "flipboard" account. For anyone else
        // it is the fragment_title argument, which may be null.
        val feedKey = if (userId == user.uid) user.getAccount("flipboard")?.name else arguments?.getString("fragment_title")
        return FollowersView(inflater.context, userId, feedKey).getView()
    }
}
