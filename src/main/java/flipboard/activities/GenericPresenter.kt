/*
 * Builds the message list view once, in the constructor, from the user's notifications section as
 * it is at that moment. It then hands that same view, a fixed name and a localized title to its
 * GenericActivity host. MessageAdapter binds each message's title and caption into a reused
 * comment row through MessageHolder.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * The message center shown by [GenericActivity]: the messages the user received (the items of the
 * user's notifications section), newest first as the section keeps them.
 */
class GenericPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    /**
     * Inflated with no parent, so the host sets the layout parameters when it attaches the view.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.message_center, null, false)

    init {
        // Read only once, so messages that reach the section later appear only in a new presenter.
        // A null item list counts as empty and shows the empty notice.
        val messages = FlipboardManager.instance.user.notificationsSection.items.orEmpty()
        val list = view.findViewById<RecyclerView>(R.id.message_center_list)!!
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = MessageAdapter(messages)
        view.findViewById<View>(R.id.message_center_empty)!!.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun getName(): String = "message_center"

    override fun getView(): View = view

    override fun getTitle(): String = activity.getString(R.string.message_center_title)

    private class MessageAdapter(private val messages: List<FeedItem>) : RecyclerView.Adapter<MessageHolder>() {
        override fun getItemCount(): Int = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
            return MessageHolder(LayoutInflater.from(parent.context).inflate(R.layout.comments_row, parent, false))
        }

        override fun onBindViewHolder(holder: MessageHolder, position: Int) {
            // Each message reuses the comment row layout: its title goes in the author view and
            // its caption in the text view.
            val message = messages[position]
            holder.titleView.text = message.getTitle()
            holder.textView.text = message.getCaptionText()
        }
    }

    private class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById<TextView>(R.id.comments_row_author)!!
        val textView: TextView = view.findViewById<TextView>(R.id.comments_row_text)!!
    }
}
