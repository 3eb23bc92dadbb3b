package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * A search for sections to pick: a query field and the sections the server finds for it, asked
 * again a moment after the user stops typing. With [pickMode] a tap on a result hands that section
 * to [onSectionPicked]; otherwise it opens the section.
 */
class SectionSearchPresenter(
    private val activity: FlipboardActivity,
    container: ViewGroup?,
    private val pickMode: Boolean,
    private val onSectionPicked: (Section) -> Unit
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.search_presenter, container, false)
    private val queryView: EditText = view.findViewById(R.id.search_presenter_query)
    private val resultsView: RecyclerView = view.findViewById(R.id.search_presenter_results)
    private val emptyView: TextView = view.findViewById(R.id.search_presenter_empty)
    private val results = ArrayList<SearchResultItem>()

    init {
        resultsView.layoutManager = LinearLayoutManager(activity)
        resultsView.adapter = ResultsAdapter()
        RxTextView.textChanges(queryView)
            .map { it.toString().trim() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .switchMap { text ->
                if (text.isEmpty()) {
                    Observable.just(emptyList())
                } else {
                    FlipboardManager.instance.flapClient.network.search(text)
                        .subscribeOn(Schedulers.io())
                        .map { it.results.orEmpty() }
                        .onErrorReturnItem(emptyList())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(activity.bindToLifecycle())
            .subscribe(object : ApiSubscriber<List<SearchResultItem>>() {
                override fun onNext(found: List<SearchResultItem>) {
                    results.clear()
                    results.addAll(found)
                    resultsView.adapter?.notifyDataSetChanged()
                    emptyView.visibility = if (found.isEmpty() && queryView.text.isNotBlank()) View.VISIBLE else View.GONE
                }
            })
        queryView.requestFocus()
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder =
            ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_row, parent, false))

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
                if (pickMode) {
                    onSectionPicked(Section(item))
                } else {
                    SectionNavigator.factory.createFromSearchResult(item).launch(activity, "search")
                }
            }
        }
    }
}
