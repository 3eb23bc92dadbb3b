/*
 * Builds the flip sheet's view once, in the constructor. The caption starts with the given text,
 * and the user's magazines are added as one tappable row each, with an empty notice when there are
 * none. Tapping a row sends a compose request off the main thread, carrying the caption, the
 * item's source URL and that magazine as target, and handles the result on the main thread.
 * Success records the flip, submits a usage event and tells doneListener; failure passes a message
 * to the Listener from setListener. A sending flag and the progress view are set before the
 * request and reset once it ends.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.rx.ApiSubscriber
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipIntoMagazineResult
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The sheet that flips an item into one of the user's magazines: a caption to add and the list of
 * magazines; picking one sends the flip. [doneListener] hears of a flip that went through, the
 * [Listener] of a cancel or a failure.
 */
class FlipSheetView(private val activity: FlipboardActivity,
                    private val section: Section?,
                    private val item: FeedItem,
                    caption: String?,
                    private val navFrom: String,
                    private val doneListener: FlipDoneListener) {

    interface FlipDoneListener {
        fun onFlipped(magazine: Magazine)
    }

    interface Listener {
        fun onCancel()

        fun onError(message: String)
    }

    private val root: View = LayoutInflater.from(activity).inflate(R.layout.flip_sheet, null, false)
    private val captionView: EditText = root.findViewById<EditText>(R.id.flip_sheet_caption)!!
    private val magazineList: LinearLayout = root.findViewById<LinearLayout>(R.id.flip_sheet_magazines)!!
    private val progressView: View = root.findViewById<View>(R.id.flip_sheet_progress)!!
    private var listener: Listener? = null
    private var sending = false

    init {
        captionView.setText(caption)
        // Cancel only notifies the listener; closing the sheet is left to it.
        root.findViewById<View>(R.id.flip_sheet_cancel)!!.setOnClickListener { listener?.onCancel() }
        // A magazine to flip into can be made from here; the sheet closes as the creation screen opens.
        root.findViewById<View>(R.id.flip_sheet_create_magazine)!!.setOnClickListener {
            listener?.onCancel()
            flipboard.gui.board.launchCreateMagazine(activity, false, "flip_sheet")
        }
        val magazines = FlipboardManager.instance.user.magazines
        // The empty notice shows when the user has no magazines, and the list then gets no rows.
        root.findViewById<View>(R.id.flip_sheet_empty)!!.visibility = if (magazines.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(activity)
        for (magazine in magazines) {
            // Inflated against the list with attach false so its layout params resolve, then added
            // explicitly below at full width.
            val row = inflater.inflate(R.layout.flip_sheet_magazine_row, magazineList, false) as TextView
            row.text = magazine.title
            row.setOnClickListener { flipInto(magazine) }
            magazineList.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Until this is called, cancel, create-magazine and error events reach no one, since each call
     * goes through the null-safe listener.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** The view to show in the sheet. */
    fun rootView(): View = root

    private fun flipInto(magazine: Magazine) {
        // An item without a source URL cannot be flipped, so the tap does nothing.
        val url = item.getSourceURL()
        // One flip at a time; a second tap while sending is ignored.
        if (sending || url == null) {
            return
        }
        sending = true
        progressView.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient.network
                .compose(captionView.text.toString(), magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
                .subscribeOn(Schedulers.io())
                .map(FlipIntoMagazineResult)
                .observeOn(AndroidSchedulers.mainThread())
                .bindToActivity(activity)
                .doOnNext {
                    FlipboardManager.instance.user.onItemFlipped(true)
                    UsageEvents.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, magazine.remoteid)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit(true)
                    doneListener.onFlipped(magazine)
                }
                .doOnError {
                    // The message depends on connectivity at the moment of failure: the offline
                    // text when the network manager reports no connection, otherwise the generic
                    // one.
                    val message = activity.getString(if (!FlipboardManager.instance.networkManager.isConnected) R.string.flip_error_offline else R.string.flip_error_generic)
                    listener?.onError(message)
                }
                .doFinally {
                    // Runs after success or error alike, so a later tap can send again and the
                    // progress view hides.
                    sending = false
                    progressView.visibility = View.GONE
                }
                .subscribe(ApiSubscriber())
    }
}
