package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

/**
 * Search on a phone: the search presenter as a screen of its own.
 */
class SearchPhoneActivity : FlipboardActivity() {
    private lateinit var presenter: SearchPresenter

    override val screenName = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = SearchPresenter(this, null)
        setContentView(presenter.view)
        // When the extra is missing this is null. The field then starts empty and nothing is
        // searched until the user types.
        presenter.load(intent.getStringExtra(EXTRA_QUERY))
    }

    override fun onDestroy() {
        // The presenter is only set once super.onCreate has returned. This check keeps onDestroy
        // from throwing when it was never set.
        if (::presenter.isInitialized) {
            presenter.close()
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_QUERY = "extra_search_query"

        /** Opens the search screen, with [query] already searched when one is given. */
        @JvmStatic
        fun start(context: Context, query: String?) {
            context.startActivity(Intent(context, SearchPhoneActivity::class.java).putExtra(EXTRA_QUERY, query))
        }
    }
}
