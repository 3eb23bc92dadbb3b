/*
 * Runs a bottom-sheet flow that creates either a magazine (plain or group) or a board built from
 * chosen sources, then returns the new id to the caller. The launching activity calls start(), and
 * onCreate() turns the intent extras into a starting Mode. Each Mode's modeId selects the
 * ViewFlipper child on show: 0 is the form, 1 the source picker and 2 the section search. Because
 * of this, the picker and search views must be added to the flipper in that order before mode
 * switches to them. Only one createButton exists, and its click handler dispatches on the current
 * mode. Back presses are handled by listeners that each mode registers through the mode setter.
 */
package flipboard.createMagazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import com.jakewharton.rxbinding3.widget.textChanges

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.UiStrings
import flipboard.gui.board.CreationUsage
import flipboard.gui.board.NavigationManager
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.search.SectionSearchPresenter
import flipboard.io.NetworkProvider
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxBoardsException
import flipboard.service.RootTopicState
import flipboard.service.Section
import flipboard.service.User
import flipboard.sources.SourcePickerPresenter
import flipboard.toolbox.PrefReader
import flipboard.toolkit.hideKeyboard
import app.rx.ApiSubscriber

import io.reactivex.Observable

class CreateCustomMagazineActivity : FlipboardActivity() {
    // modeId is the index of the ViewFlipper child shown for the mode
    sealed class Mode(val modeId: Int, val lastMode: Mode?, val backPressedListener: FlipboardActivity.BackPressedListener?) {
        /**
         * Both magazine modes and the board mode show the form at index 0 and have no previous
         * mode or back listener; they differ only in the labels and actions chosen from them.
         */
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        class BoardMode : Mode(0, null, null)
        /**
         * Remembers the mode it was opened from, so that leaving the search returns here. Its back
         * listener undoes the picker.
         */
        class SourcesMode(lastMode: Mode, backPressedListener: FlipboardActivity.BackPressedListener) : Mode(1, lastMode, backPressedListener)
        class SectionMode(lastMode: Mode, backPressedListener: FlipboardActivity.BackPressedListener) : Mode(2, lastMode, backPressedListener)
    }

    /**
     * key is the integer passed as the intent extra and matched in onCreate(); a missing extra
     * reads as 0, and any unmatched key falls back to board mode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2);
    }

    private val contentSheetView: View by UiStrings.bind(this, R.id.create_magazine_content)
    private val spaceView: View by UiStrings.bind(this, R.id.create_magazine_space)
    val titleView: FLEditText by UiStrings.bind(this, R.id.create_magazine_title)
    private val descriptionView: FLEditText by UiStrings.bind(this, R.id.create_magazine_description)
    private val createButton: IconButton by UiStrings.bind(this, R.id.create_magazine_button)
    private val privacyTextView: TextView by UiStrings.bind(this, R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by UiStrings.bind(this, R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by UiStrings.bind(this, R.id.create_magazine_mode_text)
    /**
     * The initial BoardMode is assigned straight to the backing field, so the setter's view
     * updates only run from the first assignment in onCreate(), after the layout exists.
     */
    var mode: Mode = Mode.BoardMode()
        set(value) {
            // a listener of a mode that is left backwards is no longer needed
            if (field.modeId >= value.modeId) {
                // Example: moving from SectionMode (2) to SourcesMode (1) unregisters the search
                // listener, while moving forward from SourcesMode (1) to SectionMode (2) leaves
                // the picker's listener registered underneath the new one.
                field.backPressedListener?.let { unregisterBackPressedListener(it) }
            }
            val board = value is Mode.BoardMode
            if (board) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            field = value
            // The flipper shows the child whose index equals modeId, so the target view must
            // already have been added.
            viewFlipper.displayedChild = value.modeId
            value.backPressedListener?.let { registerBackPressedListener(it) }
            // INVISIBLE rather than GONE keeps the toggle's space in the layout, so the form does
            // not shift between board and magazine modes.
            privacyToggle.visibility = if (board) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(
                when {
                    board -> R.string.make_a_magazine_for_specific_sources_title
                    value is Mode.GroupMagazineMode -> R.string.make_a_magazine_for_sharing_in_group_title
                    else -> R.string.make_a_magazine_for_collecting_title
                }
            )
        }
    private val viewFlipper: ViewFlipper by UiStrings.bind(this, R.id.create_magazine_view_flipper)
    private var addToHome = false
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    private var sectionView: View? = null
    private var navFrom: String? = null

    /**
     * Holds the remoteIds of the sources chosen in the picker; it is sent when the board is
     * created and cleared when the picker is backed out of.
     */
    private var selectedSourceIds: List<String> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        addToHome = intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        rootTopicId = intent.getStringExtra(EXTRA_ROOT_TOPIC_ID)
        title = intent.getStringExtra(EXTRA_TITLE)
        sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val prefillTitle = intent.getStringExtra(EXTRA_PREFILL_TITLE)
        val prefillVisibility = intent.getStringExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY)
        // Stays null when no visibility was prefilled, which lets the toggle fall back to the
        // per-mode default below.
        val prefillPrivate = prefillVisibility?.let { it == MagazineVisibility.privateMagazine.key }

        val magazineType = intent.getIntExtra(EXTRA_MAGAZINE_TYPE, 0)
        // Must run after setContentView(), because the setter writes to the privacy, mode-label
        // and flipper views.
        mode = when (magazineType) {
            MagazineType.Magazine.key -> Mode.MagazineMode()
            MagazineType.GroupMagazine.key -> Mode.GroupMagazineMode()
            else -> Mode.BoardMode()
        }
        // A prefilled visibility wins; otherwise group magazines start private and the rest start
        // public. Example: no prefill in group mode gives null ?: true, so the toggle is checked.
        privacyToggle.isChecked = prefillPrivate ?: (mode is Mode.GroupMagazineMode)

        spaceView.setOnClickListener {
            finish()
        }

        // RxBinding's textChanges emits the current text on subscribe, so an empty title starts
        // the button disabled; distinctUntilChanged only re-applies the state when the title flips
        // between blank and non-blank.
        titleView.textChanges().map { it.isNotBlank() }.distinctUntilChanged().doOnNext {
            setCreateButtonEnabled(it)
        }.subscribe()

        // Set after the text subscription exists, so a prefilled title also enables the button.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
            titleView.requestFocus()
        }

        // One button serves every step: in the search it closes the search, in the picker it
        // creates the board, on the board form it opens the picker, and in the magazine modes it
        // creates the magazine.
        createButton.setOnClickListener {
            when (mode) {
                is Mode.SectionMode -> closeSectionSearch()
                is Mode.SourcesMode -> {
                    createBagBoard(
                        titleView.text.toString(),
                        descriptionView.text.toString(),
                        selectedSourceIds
                    )
                }
                is Mode.BoardMode -> {
                    showSourcePicker()
                }
                is Mode.MagazineMode, is Mode.GroupMagazineMode -> createMagazine()
            }
        }

        // Posted so that it runs after layout, when heights are known. Example: a 600px sheet and
        // a 100px button start 700px down, and both slide up over 300 ms.
        contentSheetView.post {
            contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height
            contentSheetView.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)

            createButton.translationY = createButton.height.toFloat()
            createButton.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
        }
        NavigationManager.trackOpened(sectionId, rootTopicId, navFrom)
    }

    /**
     * Dims the label as well as disabling the button, so the look matches the state.
     */
    private fun setCreateButtonEnabled(enabled: Boolean) {
        createButton.setTextColor(PrefReader.getColor(this,
            if (enabled) R.color.white else R.color.white_50))
        createButton.isEnabled = enabled
    }

    /**
     * The first callback receives the current selection and enables Done only when it is
     * non-empty. The second callback opens section search for this picker.
     */
    private fun showSourcePicker() {
        val sourcePicker = SourcePickerPresenter(this, {
            setCreateButtonEnabled(it.isNotEmpty())
            selectedSourceIds = it.map { it.remoteId }
        }) {
            setSectionSearch(it)
        }
        // Added as the flipper's second child, which is what SourcesMode's index 1 points to.
        viewFlipper.addView(sourcePicker.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // Back from the picker removes it with its selection, restores the Next label and returns
        // to the board form. Returning true marks the back press as consumed.
        val listener = FlipboardActivity.BackPressedListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            viewFlipper.removeView(sourcePicker.view)
            selectedSourceIds = listOf()
            createButton.setText(R.string.next_button)
            setCreateButtonEnabled(true)
            mode = Mode.BoardMode()
            true
        }
        // The current board mode becomes lastMode, and the back listener is registered by the mode
        // setter.
        mode = Mode.SourcesMode(mode, listener)
        createButton.setText(R.string.done_button)
        // Done stays disabled until the picker reports at least one selected source.
        setCreateButtonEnabled(false)
        hideKeyboard()
    }

    override val screenName: String = "create_custom_magazine"

    /**
     * The visibility is read from the toggle at click time, and the request chain adds the
     * magazine to the user, optionally adds it to home, then reports the result and closes the
     * sheet.
     */
    private fun createMagazine() {
        val magazineVisibility = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }

        createButton.showProgress(getString(R.string.create_magazine_progress_text))
        PrefReader.observeOnMain(
                PrefReader.subscribeOnIo(FlipboardManager.instance.flapClient.network.createMagazine(
                        titleView.text.toString(),
                        descriptionView.text?.let { PrefReader.trimmed(it) }?.toString(),
                        magazineVisibility.key))
                        .map {
                            // A response without a magazine is turned into an error, so it takes
                            // the doOnError path instead of emitting null.
                            it.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
                        }
                        .flatMap { magazine ->
                            FlipboardManager.instance.user.addMagazine(magazine)
                            // When adding to home, the magazine is emitted only after addSection
                            // emits, so the result is not sent before the home section is added.
                            if (addToHome) {
                                NetworkProvider.addSection(
                                        Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null,
                                                magazine.magazineVisibility == MagazineVisibility.privateMagazine),
                                        EXTRA_NAV_FROM_MAGAZINE_CREATION)
                                        .map { magazine }
                            } else {
                                Observable.just(magazine)
                            }
                        })
                .doOnTerminate {
                    // Runs on both success and error, so the progress state never sticks.
                    createButton.hideProgress()
                }
                .doOnError {
                    CreationUsage.track(
                            visibility = magazineVisibility,
                            isSuccessful = 0,
                            fromModule = navFrom
                    )

                    ConfirmDialog().apply {
                        setTitleRes(R.string.compose_upload_failed_title)
                        setMessage(R.string.please_try_again_later)
                    }.show(this, "error_creating_magazine")

                    it.printStackTrace()
                }
                .doOnNext { magazine ->
                    if (mode is Mode.GroupMagazineMode) {
                        val user = FlipboardManager.instance.user
                        // A locally known section is preferred; otherwise one is built from the
                        // magazine, marked private when the magazine is not visible.
                        val section = user.findSectionById(magazine.remoteid)
                                ?: Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, !magazine.isMagazineVisible)

                        // The root-topic event is posted only for group magazines with a non-blank
                        // rootTopicId.
                        rootTopicId?.takeIf { it.isNotBlank() }?.let {
                            User.eventBus.post(RootTopicState(user, section, it, title))
                        }
                    }
                    CreationUsage.track(
                            visibility = magazineVisibility,
                            isSuccessful = 1,
                            fromModule = navFrom,
                            targetId = magazine.getAuthStrippedRemoteId(),
                            targetName = magazine.title
                    )
                    // The caller reads EXTRA_MAGAZINE_ID, EXTRA_ADD_TO_HOME and, for group
                    // magazines only, EXTRA_MAGAZINE_WAS_GROUP.
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(EXTRA_MAGAZINE_ID, magazine.remoteid)
                        putExtra(EXTRA_ADD_TO_HOME, addToHome)
                        if (mode is Mode.GroupMagazineMode) {
                            putExtra(EXTRA_MAGAZINE_WAS_GROUP, true)
                        }
                    })
                    // This is the overridden finish(), so the sheet animates away before the
                    // activity closes.
                    finish()
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * Mirrors createMagazine() for boards: a blank description is sent as null, BoardCreated is
     * posted with the first result's id, and the board is optionally added to home before the
     * result is returned.
     */
    private fun createBagBoard(title: String, description: String, sources: List<String>) {
        createButton.showProgress(getString(R.string.create_magazine_progress_text))
        PrefReader.observeOnMain(
                PrefReader.subscribeOnIo(FlipboardManager.instance.flapClient.network.createBagBoard(
                        title,
                        if (description.isBlank()) null else description,
                        sources))
                        .flatMap { boardResponse ->
                            NetworkProvider.homeEvents.post(
                                    NetworkProvider.HomeEvent.BoardCreated(boardResponse.results.first().remoteid))
                            if (addToHome) {
                                // If results is empty, first() throws inside flatMap, and that
                                // surfaces through doOnError like a network failure.
                                NetworkProvider.addSection(Section(boardResponse.results.first()), EXTRA_NAV_FROM_BOARD_CREATION)
                                        .map { boardResponse }
                            } else {
                                Observable.just(boardResponse)
                            }
                        })
                .doFinally {
                    // doFinally also runs if the subscription is disposed, not only on completion
                    // or error.
                    createButton.hideProgress()
                }
                .doOnError {
                    CreationUsage.track(
                            type = "bag_feed",
                            isSuccessful = 0,
                            fromModule = navFrom)

                    ConfirmDialog().apply {
                        // Hitting the board limit gets its own message; every other error shows
                        // the generic retry text.
                        val errorMessage = if (it is MaxBoardsException)
                            R.string.home_maximum_number_error_message else R.string.please_try_again_later
                        setTitleRes(R.string.compose_upload_failed_title)
                        setMessage(errorMessage)
                    }.show(this, "error_creating_board")

                    it.printStackTrace()
                }
                .doOnNext {
                    // The same first result that was posted as BoardCreated is tracked and
                    // returned to the caller.
                    val board = it.results[0]
                    CreationUsage.track(
                            type = "bag_feed",
                            isSuccessful = 1,
                            fromModule = navFrom,
                            toSection = board)
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(EXTRA_MAGAZINE_ID, board.remoteid)
                        putExtra(EXTRA_ADD_TO_HOME, addToHome)
                    })
                    finish()
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * The search view becomes the flipper's third child, matching SectionMode's index 2. Picking a
     * section hands it to the picker and leaves the search.
     */
    private fun setSectionSearch(sourcePicker: SourcePickerPresenter) {
        sectionView = SectionSearchPresenter(this, null, true) {
            sourcePicker.addSection(it)
            closeSectionSearch()
        }.view
        viewFlipper.addView(sectionView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // Enabled so that the shared button can act as a way out of the search, since in
        // SectionMode it only closes it.
        setCreateButtonEnabled(true)
        mode = Mode.SectionMode(mode, FlipboardActivity.BackPressedListener {
            closeSectionSearch()
            true
        })
    }

    // leaves the section search and returns to the mode it was opened from
    private fun closeSectionSearch() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        sectionView?.let { viewFlipper.removeView(it) }
        sectionView = null
        // Example: from SectionMode this goes back to the SourcesMode that opened it, and the
        // setter unregisters the search listener.
        mode.lastMode?.let { mode = it }
        // Button state follows the picker's selection again, because the search had forced it on.
        setCreateButtonEnabled(selectedSourceIds.isNotEmpty())
    }

    /**
     * Every exit, including a tap on the space above the sheet, slides the visible part down by
     * its height plus the button's height and only really finishes when that 300 ms animation
     * ends.
     */
    override fun finish() {
        // On the form (child 0) only the sheet slides; in the picker or search the whole flipper
        // slides.
        val targetView = if (viewFlipper.displayedChild == 0) {
            contentSheetView
        } else {
            viewFlipper
        }
        targetView.animate()
                .translationY(targetView.height.toFloat() + createButton.height)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@CreateCustomMagazineActivity.finish()
                        // No window transition, because the slide-out animation already played.
                        overridePendingTransition(0, 0)
                    }
                })

        createButton.animate()
                .translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
    }

    companion object {
        private const val EXTRA_MAGAZINE_TYPE = "magazine_type"
        private const val EXTRA_ADD_TO_HOME = "add_to_home"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_ROOT_TOPIC_ID = "rootTopicId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_PREFILL_TITLE = "extra_prefill_title"
        private const val EXTRA_PREFILL_MAGAZINE_VISIBILITY = "extra_prefill_magazine_visibility"
        /**
         * Public so that the caller can read the created id from the result intent.
         */
        const val EXTRA_MAGAZINE_ID = "magazine_id"
        const val EXTRA_MAGAZINE_WAS_GROUP = "magazine_was_group"
        private const val EXTRA_NAV_FROM_BOARD_CREATION = "board_creation"
        private const val EXTRA_NAV_FROM_MAGAZINE_CREATION = "magazine_creation"

        /**
         * Starts the flow for a result. The prefill extras are written only when given, so
         * onCreate() reads them back as null and falls back to its defaults.
         */
        fun start(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = null
        ) {
            Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra(EXTRA_MAGAZINE_TYPE, type.key)
                putExtra(EXTRA_ADD_TO_HOME, addToHome)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_ROOT_TOPIC_ID, rootTopicId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SECTION_ID, sectionId)
                if (prefillTitle != null) {
                    putExtra(EXTRA_PREFILL_TITLE, prefillTitle)
                }
                if (prefillVisibility != null) {
                    putExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY, prefillVisibility.key)
                }
            }.also {
                activity.startActivityForResult(it, requestCode)
                // Turns off the window transition so that only the sheet's own slide-up animation
                // is seen.
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
