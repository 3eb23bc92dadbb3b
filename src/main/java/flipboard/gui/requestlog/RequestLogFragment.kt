/*
 * Lists the app's recorded API requests. The view is returned at once, and the list stays blank
 * until the entries come back. Entries are loaded from RequestLogStore on an IO thread. Back on
 * the main thread, an adapter is installed over them. Each row uses the platform two-line list
 * item: the first line is formatted from the method, status, size and time, and the second line is
 * the address.
 */
package flipboard.gui.requestlog

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import flipboard.app.R
import flipboard.io.RequestLogStore
import flipboard.model.RequestLogEntry
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import io.reactivex.Observable

/**
 * The request log (a debug tool): the app's recent API requests as [RequestLogStore] recorded
 * them, newest first, each with its method, status, size, time and address.
 */
class RequestLogFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.generic_list)
        val message = view.findViewById<TextView>(R.id.generic_list_message)
        list.layoutManager = LinearLayoutManager(inflater.context)
        // Reading the store off the main thread keeps view creation quick, so the list and message
        // fill in only when onNext arrives.
        Observable.fromCallable { RequestLogStore.loadEntries() }
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : ApiSubscriber<List<RequestLogEntry>>() {
                    override fun onNext(t: List<RequestLogEntry>) {
                        list.adapter = EntryAdapter(t)
                        // The empty text is set on every load, but the next line shows it only
                        // when the loaded list has no entries.
                        message.setText(R.string.request_log_empty)
                        message.visibility = if (t.isEmpty()) View.VISIBLE else View.GONE
                    }
                })
        return view
    }

    private class EntryAdapter(private val entries: List<RequestLogEntry>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = entries[position]
            val context = holder.itemView.context
            // Only the time of day is shown, in the device's 12- or 24-hour format, with no date.
            val time = DateFormat.getTimeFormat(context).format(entry.startTimeUTC)
            // Arguments go in the order method, status, size, time, which request_log_entry_format
            // must expect.
            holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text =
                    context.getString(R.string.request_log_entry_format, entry.httpMethod, entry.statusCode, entry.responseSizeBytes, time)
            holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = entry.url
        }
    }
}
