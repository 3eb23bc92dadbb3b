/*
 * Shows the view of one Presenter inside a shared container, picking the presenter from an integer
 * extra that createIntent stores. Only TYPE_MESSAGE_CENTER maps to a real presenter; any other
 * value is sent to ErrorReporter and replaced by a presenter that shows an empty layout. onCreate
 * must set the presenter before building the screen, because the toolbar, the title, touch
 * handling and the content all come from it. After that, screenName and onActivityResult forward
 * to the same presenter.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.util.ErrorReporter

/**
 * Hosts the view of a [Presenter] chosen by the type extra of the launching intent.
 */
@Suppress("NAME_SHADOWING")
class GenericActivity : FlipboardActivity() {
	interface Presenter {
		fun getName(): String
		fun getView(): View
		fun hasToolbar(): Boolean = true
		fun getTitle(): String = ""
		fun shouldStayOpen(): Boolean = true
		/**
		 * Called with the results this activity receives in onActivityResult.
		 */
		fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {}
	}

	/**
	 * Stays null until onCreate runs, so screenName falls back to "unknown_generic" and any
	 * earlier result is dropped.
	 */
	private var presenter: Presenter? = null

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		presenter?.onResult(requestCode, resultCode, data)
	}

	override val screenName: String
		get() = presenter?.getName() ?: "unknown_generic"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A missing extra reads as -1, which takes the fallback branch below.
		val type = intent.getIntExtra(EXTRA_TYPE, -1)
		presenter = if (type == TYPE_MESSAGE_CENTER) {
			GenericPresenter(this)
		} else {
			ErrorReporter.report(IllegalArgumentException("Invalid presenter type for GenericActivity"))
			object : Presenter {
				private val name = "empty_generic_presenter"

				@SuppressLint("InflateParams")
				private val view: View = LayoutInflater.from(this@GenericActivity).inflate(R.layout.generic_empty, null)

				override fun getName(): String = name
				override fun getView(): View = view
				override fun getTitle() = ""
			}
		}

		// Both layouts are expected to hold a fragment_container view, because the presenter's
		// view is added to it whichever branch runs.
		presenter?.apply { 
			if (hasToolbar()) {
				// Only show toolbar if requested
				setContentView(R.layout.fragment_container_with_toolbar)
				val toolbar = findViewById<FLToolbar>(R.id.toolbar)
				setSupportActionBar(toolbar)
				val title = getTitle()
				if (title.isNotBlank()) {
					toolbar.setTitle(title)
				}
			} else {
				setContentView(R.layout.fragment_container)
			}
			// touchEnabled comes from shouldStayOpen, which defaults to true.
			touchEnabled = shouldStayOpen()
			findViewById<ViewGroup>(R.id.fragment_container).addView(getView())
		}
	}

	companion object {
		const val TYPE_MESSAGE_CENTER = 0

		fun createIntent(context: Context, type: Int): Intent {
			val intent = Intent(context, GenericActivity::class.java)
			intent.putExtra(EXTRA_TYPE, type)
			return intent
		}

		fun start(context: Context, type: Int) {
			context.startActivity(createIntent(context, type))
		}

		/**
		 * The key is private, so callers can only set the type through createIntent or start.
		 */
		private val EXTRA_TYPE = "extra_type"
	}
}
