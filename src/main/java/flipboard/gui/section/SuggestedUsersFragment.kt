/*
 * Shows people the server suggests a user follow. onCreateView inflates a generic list and gives
 * it a FollowRowAdapter. It then requests suggestions for the user in the arguments on an IO
 * thread and fills the list on the main thread. One message view reports either an empty result or
 * a failed request. newInstance puts the user id and the navigation origin into the arguments, and
 * onCreateView reads both from there.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import flipboard.app.R
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * People the server suggests the user [ARG_USER_ID] follow, each with a follow button; the list is
 * what the "find friends" buttons open.
 */
class SuggestedUsersFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.generic_list)
        val message = view.findViewById<TextView>(R.id.generic_list_message)
        val navFrom = arguments?.getString(ARG_NAV_FROM)
        val adapter = FollowRowAdapter(navFrom)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        // A null or missing user id falls back to the signed-in user's uid, so newInstance(null,
        // ...) shows suggestions for that user.
        val userId = arguments?.getString(ARG_USER_ID) ?: FlipboardManager.instance.user.uid
        // The request runs off the main thread, and the callbacks touch views, so they are
        // delivered on the main thread.
        FlipboardManager.instance.flapClient.network.getSuggestedUsers(userId)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : ApiSubscriber<UserListResult>() {
                    override fun onNext(t: UserListResult) {
                        // A null items list counts as empty, and each suggested user is wrapped in
                        // a Section for the adapter.
                        val people = t.items.orEmpty().map { Section(it) }
                        adapter.setSections(people)
                        // The text is set only for an empty result, but visibility is set on every
                        // result, so a non-empty list hides the message.
                        if (people.isEmpty()) message.setText(R.string.suggested_users_none)
                        message.visibility = if (people.isEmpty()) View.VISIBLE else View.GONE
                    }

                    override fun onFailure(t: Throwable) {
                        message.setText(R.string.find_friends_request_error_text)
                        message.visibility = View.VISIBLE
                    }
                })
        return view
    }

    companion object {
        private const val ARG_USER_ID = "extra_user_id"
        private const val ARG_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun newInstance(userId: String?, navFrom: String?): SuggestedUsersFragment {
            val fragment = SuggestedUsersFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_USER_ID, userId)
                putString(ARG_NAV_FROM, navFrom)
            }
            return fragment
        }
    }
}
