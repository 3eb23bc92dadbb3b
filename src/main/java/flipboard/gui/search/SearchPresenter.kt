/*
 * Runs a section search over one inflated layout. The constructor attaches an adapter that reads
 * the shared results list. load() feeds the query field through an Rx chain into a network search,
 * and showResults then replaces that list in place and refreshes the adapter. close() disposes the
 * chain and hides the keyboard. A row tap builds a Section from the result for onSectionPicked
 * when that is set, and otherwise launches the result through SectionNavigator.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Search for sections: a query field and the sections the server finds for it, asked again a
 * moment after the user stops typing. A tap on a result opens that section, or, given
 * [onSectionPicked], hands it to that.
 */
class SearchPresenter(
    private val activity: FlipboardActivity,
    container: ViewGroup?,
    private val onSectionPicked: ((Section) -> Unit)? = null
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.search_presenter, container, false)
    private val queryView: EditText = view.findViewById(R.id.search_presenter_query)
    private val resultsView: RecyclerView = view.findViewById(R.id.search_presenter_results)
    private val emptyView: TextView = view.findViewById(R.id.search_presenter_empty)
    /**
     * ResultsAdapter reads this list directly, so showResults must change it in place and then
     * notify the adapter.
     */
    private val results = ArrayList<SearchResultItem>()
    /**
     * Holds the query chain so close() can dispose of it.
     */
    private val subscriptions = CompositeDisposable()

    init {
        resultsView.layoutManager = LinearLayoutManager(activity)
        resultsView.adapter = ResultsAdapter()
    }

    /**
     * Starts listening to the query field; a non-null [query] is filled in and searched at once.
     */
    fun load(query: String?) {
        // The text is set before subscribing, so the field's current value is the chain's first
        // emission, and a given query is searched after the debounce. setSelection puts the caret
        // after it.
        if (query != null) {
            queryView.setText(query)
            queryView.setSelection(query.length)
        }
        queryView.requestFocus()
        // A burst of typing searches only the text left after a 300 ms pause. Trimming lets
        // distinctUntilChanged drop "news " after "news". switchMap drops a search still in flight
        // when newer text arrives, so an older reply cannot overwrite newer results.
        subscriptions.add(
            RxTextView.textChanges(queryView)
                .map { it.toString().trim() }
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap { text ->
                    if (text.isEmpty()) {
                        // A blank query clears the results without a network call.
                        Observable.just(emptyList())
                    } else {
                        // Errors become an empty list, so a failed search shows the empty message
                        // and the chain keeps running.
                        FlipboardManager.instance.flapClient.network.search(text)
                            .subscribeOn(Schedulers.io())
                            .map { it.results.orEmpty() }
                            .onErrorReturnItem(emptyList())
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindToLifecycle())
                .subscribeWith(object : ApiSubscriber<List<SearchResultItem>>() {
                    override fun onNext(found: List<SearchResultItem>) {
                        showResults(found)
                    }
                })
        )
    }

    /** Stops searching and hides the keyboard; the presenter is not used after this. */
    fun close() {
        subscriptions.clear()
        val imm = activity.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(queryView.windowToken, 0)
    }

    private fun showResults(found: List<SearchResultItem>) {
        results.clear()
        results.addAll(found)
        resultsView.adapter?.notifyDataSetChanged()
        // The empty view needs non-blank text in the field, so cleared results after the field is
        // emptied stay silent.
        emptyView.visibility = if (found.isEmpty() && queryView.text.isNotBlank()) View.VISIBLE else View.GONE
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            return ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_row, parent, false))
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bind(results[position])
        }

        override fun getItemCount() = results.size
    }

    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.search_result_row_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.search_result_row_description)

        fun bind(item: SearchResultItem) {
            titleView.text = item.title
            descriptionView.text = item.description
            descriptionView.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            itemView.setOnClickListener {
                // The callback is read at tap time, not at bind time.
                val pick = onSectionPicked
                if (pick != null) {
                    pick(Section(item))
                } else {
                    SectionNavigator.factory.createFromSearchResult(item).launch(activity, "search")
                }
            }
        }
    }
}
