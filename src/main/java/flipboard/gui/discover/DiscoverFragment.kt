/*
 * Inflates the generic_list layout, puts a vertical FollowRowAdapter on its RecyclerView and asks
 * the server for recommended boards. The response's editorialResults go into the adapter; a failed
 * request instead fills the message view with an error text. The request starts on every view
 * creation, and nothing here retries it.
 */
package flipboard.gui.discover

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
import flipboard.gui.section.FollowRowAdapter
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * Topics to discover: the ones the server recommends, each with a follow button; a tap opens the
 * topic.
 */
class DiscoverFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.generic_list)
        val message = view.findViewById<TextView>(R.id.generic_list_message)
        val adapter = FollowRowAdapter("discover")
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        FlipboardManager.instance.flapClient.network.getRecommendedBoards(null)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : ApiSubscriber<flipboard.service.RecommendedBoardsResponse>() {
                    override fun onNext(t: flipboard.service.RecommendedBoardsResponse) {
                        // Only editorialResults are used: each TopicInfo is wrapped in its own
                        // Section, in the server's order, so five topics give the adapter five
                        // sections.
                        adapter.setSections(t.editorialResults.map { topic: TopicInfo -> Section(topic) })
                    }

                    override fun onFailure(t: Throwable) {
                        // Only this error path shows the message view; a successful response never
                        // touches it.
                        message.setText(R.string.find_friends_request_error_text)
                        message.visibility = View.VISIBLE
                    }
                })
        return view
    }
}
