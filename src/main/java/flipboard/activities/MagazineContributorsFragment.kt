/*
 * Lists the contributors that the network returns for the section id argument, using a
 * FollowersAdapter. A tap on a person opens that person's feed link as a section. The request
 * starts in onCreateView on an IO thread and its answer is handled on the main thread. A failure
 * shows an error text in the list's message view instead of the list.
 */
package flipboard.activities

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
import flipboard.gui.followers.FollowersAdapter
import flipboard.gui.section.SectionNavigator
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * The people who make the magazine of the section id argument: its owner and its contributors; a
 * tap opens the person's profile.
 */
class MagazineContributorsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.generic_list)
        val message = view.findViewById<TextView>(R.id.generic_list_message)
        val adapter = FollowersAdapter()
        // The tapped entry's feed link becomes a section, launched with magazine_contributors as
        // where the user came from.
        adapter.setSectionListener { SectionNavigator.factory.createFromFeedLink(it).launchActivity(inflater.context, "magazine_contributors") }
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        // A missing argument sends an empty id; the request is not skipped.
        val sectionId = arguments?.getString(ARG_SECTION_ID).orEmpty()
        FlipboardManager.instance.flapClient.network.getContributors(sectionId)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : ApiSubscriber<UserListResult>() {
                    override fun onNext(t: UserListResult) {
                        // A null item list shows as an empty list rather than as an error.
                        adapter.setItems(t.items.orEmpty(), false)
                    }

                    override fun onFailure(t: Throwable) {
                        // The message view is shown only on failure; a success leaves it as the
                        // layout sets it.
                        message.setText(R.string.find_friends_request_error_text)
                        message.visibility = View.VISIBLE
                    }
                })
        return view
    }

    companion object {
        private const val ARG_SECTION_ID = "extra_section_id"

        @JvmStatic
        fun newInstance(sectionId: String?): MagazineContributorsFragment {
            val fragment = MagazineContributorsFragment()
            fragment.arguments = Bundle().apply { putString(ARG_SECTION_ID, sectionId) }
            return fragment
        }
    }
}
