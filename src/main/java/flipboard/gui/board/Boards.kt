package flipboard.gui.board

import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.createMagazine.CreateCustomMagazineActivity.MagazineType
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.section.SectionNavigator
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Request code of the magazine and board creation screen; its result comes back to the home. */
const val REQUEST_CREATE_MAGAZINE = 1338

/**
 * Opens the screen that builds a board from sources the user picks, rooted in the topic
 * [rootTopicId] when one is given (an empty id means none). With [addToHome] the new board is
 * added to the home carousel.
 */
fun createBoard(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, rootTopicId: String) {
    // An empty id becomes null, meaning no root topic.
    startCreation(activity, MagazineType.Board, addToHome, navFrom, rootTopicId.takeIf { it.isNotEmpty() })
}

/**
 * Opens the screen that creates a magazine; with [addToHome] it is added to the home carousel.
 */
fun launchCreateMagazine(activity: FlipboardActivity, addToHome: Boolean, navFrom: String) {
    startCreation(activity, MagazineType.Magazine, addToHome, navFrom, null)
}

/**
 * The creation screen answers with the new magazine's id, which the home reads in its
 * onActivityResult for [REQUEST_CREATE_MAGAZINE].
 */
private fun startCreation(activity: FlipboardActivity, type: MagazineType, addToHome: Boolean, navFrom: String, rootTopicId: String?) {
    // The request code lets the home recognise the result in onActivityResult.
    CreateCustomMagazineActivity.start(activity, type, addToHome, navFrom, REQUEST_CREATE_MAGAZINE, rootTopicId)
}

/**
 * Logs the outcome of making a board of [type]: [success] is 1 or 0, [boardId] the new board when
 * there is one.
 */
fun logBoardCreation(type: String, success: Int, navFrom: String, boardId: String? = null) {
    UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine).apply {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.success, success)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        set(UsageEvent.CommonEventData.section_id, boardId)
    }.submit()
}

/**
 * Lets the user personalize the new board [section]: its suggested sources are listed with check
 * boxes, and those checked join the board's topic when the sheet is confirmed. While the sheet is
 * open the section is marked as being personalized; [onDone] runs when the sheet closes, however
 * it was closed.
 */
fun showEditBoardFlow(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
    val sheet = BottomSheetDialog(activity)
    val view = LayoutInflater.from(activity).inflate(R.layout.edit_board_sheet, null)
    view.findViewById<TextView>(R.id.edit_board_title).text = activity.getString(R.string.edit_board_title_format, section.title)
    val list = view.findViewById<LinearLayout>(R.id.edit_board_sources)
    // Every suggested source starts checked. Each box is paired with its source so the choice can
    // be read when the sheet is confirmed.
    val boxes = section.suggestedSources.map { source ->
        CheckBox(activity).apply {
            text = source.section.title
            isChecked = true
            list.addView(this)
        } to source
    }
    view.findViewById<TextView>(R.id.edit_board_done).setOnClickListener {
        // Remote ids of the checked sources, in the order they were suggested.
        val chosen = boxes.filter { it.first.isChecked }.map { it.second.section.remoteId }
        // With nothing checked no update is sent, but the tap is still logged with number_items 0.
        if (chosen.isNotEmpty()) {
            // The board keeps the topic it was made from; the chosen sources join it.
            FlipboardManager.instance.flapClient.network.updateBoard(section.remoteId, listOfNotNull(section.meta.rootTopic) + chosen)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiSubscriber())
        }
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.type, "personalize_board")
            set(UsageEvent.CommonEventData.method, method)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.number_items, chosen.size)
        }.submit()
        // Dismissing fires the dismiss listener, so onDone runs after Done too.
        sheet.dismiss()
    }
    sheet.setContentView(view)
    // Runs however the sheet closes, whether by Done, back, swipe or a tap outside. It clears
    // personalizing and calls onDone.
    sheet.setOnDismissListener {
        section.setPersonalizing(false)
        onDone()
    }
    sheet.show()
}

/**
 * Opens the board of the magazine just made (a group magazine shows as its board), coming from
 * the section [parentSectionId] when there is one.
 */
fun showMagazineBoard(magazine: Magazine, activity: FlipboardActivity, parentSectionId: String?, navFrom: String) {
    // Only the magazine's remote id is passed on.
    SectionNavigator.fromSectionId(magazine.remoteid).launchActivity(activity, navFrom, parentSectionId)
}

/**
 * Tells the user that no board about [title] can be made because they have reached the most
 * boards they may have.
 */
fun showMaxBoardsDialog(activity: FlipboardActivity, title: String?) {
    ConfirmDialog().apply {
        setTitleRes(R.string.home_maximum_number_error_title)
        // A null title is shown as empty.
        setMessage(activity.getString(R.string.home_maximum_number_error_message_format, title.orEmpty()))
        setPositiveButton(R.string.ok_button)
    }.show(activity, "max_boards")
}
