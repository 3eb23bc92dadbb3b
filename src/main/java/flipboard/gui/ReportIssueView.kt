/*
 * A scrolling form that collects a bug report and turns it into a JiraClient.Issue. The type,
 * area, reproducibility and locale spinners copy each choice into a selected* field, and
 * buildIssue reads those fields together with the text boxes. While the reporter name is typed, it
 * is checked against a Jira user search, which colours the field and offers suggestions.
 * restoreIssue puts a saved issue back into the widgets. onFinishInflate must run before
 * restoreIssue or buildIssue, because it fills locales and sets the lateinit selectedLocale.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.widget.RxTextView
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.JiraClient
import flipboard.util.errorAnimator
import flipboard.util.loc
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import app.rx.ApiSubscriber
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.Locale
import java.util.concurrent.TimeUnit

class ReportIssueView : ScrollView {
    private val reporterLoading by bindView<FLBusyView>(R.id.debug_username_loading)
    private val reporterImage by bindView<ImageView>(R.id.debug_username_status)
    private val reporter by bindView<MaterialAutoCompleteTextView>(R.id.debug_reporter)
    private val type by bindView<Spinner>(R.id.debug_type)
    private val areaLabel by bindView<View>(R.id.debug_area_label)
    private val area by bindView<Spinner>(R.id.debug_area)
    private val repro by bindView<Spinner>(R.id.debug_repro)//Reproducibility
    private val locale by bindView<Spinner>(R.id.debug_locale)
    private val summary by bindView<FLEditText>(R.id.debug_summary)
    private val issue by bindView<FLEditText>(R.id.debug_issue)
    private val stepsToRepro by bindView<FLEditText>(R.id.debug_steps_to_repro)
    private val expectedResult by bindView<FLEditText>(R.id.debug_expected_result)
    private val actualResult by bindView<FLEditText>(R.id.debug_actual_result)
    private val attachment by bindView<ImageView>(R.id.debug_attachment)

    /**
     * The selected* fields hold the current choices. They are changed by the spinner listeners and
     * by restoreIssue, and read only by buildIssue.
     */
    private var selectedType = IssueType.Bug
    private var selectedArea = Area.NOTHING
    private var selectedRepro = Reproducibility.DidNotTry
    /**
     * This is assigned in onFinishInflate. Reading it earlier, for example by calling buildIssue
     * on a view that was never inflated, throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedLocale: LocaleOption
    private var locales: List<LocaleOption> = listOf()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        val typeAdapter: EnumAdapter<IssueType> = EnumAdapter(context, IssueType::class.java)
        type.adapter = typeAdapter
        // The spinner is selected by enum ordinal, and the listener maps a position back through
        // getItem, so the code relies on adapter position matching ordinal.
        type.setSelection(selectedType.ordinal)
        type.onItemSelectedListener = object : SimpleItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedType = typeAdapter.getItem(position) as IssueType
            }
        }

        val areaAdapter: EnumAdapter<Area> = EnumAdapter(context, Area::class.java)
        area.adapter = areaAdapter
        area.setSelection(selectedArea.ordinal)
        area.onItemSelectedListener = object : SimpleItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedArea = areaAdapter.getItem(position) as Area
            }
        }

        val reproAdapter: EnumAdapter<Reproducibility> = EnumAdapter(context, Reproducibility::class.java)
        repro.adapter = reproAdapter
        repro.setSelection(selectedRepro.ordinal)
        repro.onItemSelectedListener = object : SimpleItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedRepro = reproAdapter.getItem(position) as Reproducibility
            }
        }

        val currentLocale = resources.configuration.loc()
        // Every locale the JVM reports becomes an option. The stored value is Locale.toString(),
        // and restoreIssue later matches against that value.
        locales = Locale.getAvailableLocales().map { LocaleOption(it.displayName, it.toString()) }
        // indexOfFirst returns -1 when no display name matches the current configuration, so
        // coerceAtLeast(0) falls back to the first locale in the list.
        val defaultLocale = locales.indexOfFirst { it.displayName == currentLocale.displayName }.coerceAtLeast(0)
        val localeAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, locales)
        localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        // The field is set directly rather than through the listener, so that selectedLocale is
        // initialised even if no selection event ever fires.
        selectedLocale = locales[defaultLocale]
        locale.adapter = localeAdapter
        locale.setSelection(defaultLocale)
        locale.onItemSelectedListener = object : SimpleItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedLocale = locales[position]
            }
        }

        val prefs: SharedPreferences = FlipboardManager.instance.sharedPreferences
        // A missing preference yields an empty list, and blank entries are dropped. Because a
        // string set has no fixed order, the name prefilled below is whichever entry the set
        // yields first.
        val allIdentifiers = prefs.getStringSet("report_issue_previously_used_identifiers", null)?.filterNotNull()?.filterNot { it.isBlank() }?.toMutableList() ?: mutableListOf()
        if (allIdentifiers.isNotEmpty()) {
            reporter.setText(allIdentifiers[0])
        }
        // This is subscribed after the prefill. RxTextView.textChanges emits the current text on
        // subscribe, so a prefilled name is checked at once.
        observeReporterInput()
    }


    /**
     * Each keystroke shows the busy view and resets the text colour. debounce waits for 500 ms of
     * quiet, so typing "ab" quickly triggers one search, for "ab". switchMap drops a search that
     * is still running when newer text arrives, and the results are handled on the main thread.
     */
    private fun observeReporterInput() {
        RxTextView.textChanges(reporter)
                .doOnNext {
                    reporterLoading.visibility = View.VISIBLE
                    reporterImage.visibility = View.GONE
                    reporter.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap(UserSearch)
                .subscribeOnIo().observeOnMain()
                .doOnNext(object : Consumer<List<JiraClient.User>> {
                    override fun accept(users: List<JiraClient.User>) {
                        reporterLoading.visibility = View.GONE
                        // No match is shown as a red name with a down-vote icon. Blank input also
                        // ends up here, because UserSearch returns an empty list for it.
                        if (users.isEmpty()) {
                            reporterImage.setImageResource(R.drawable.actionsheet_votedown)
                            reporterImage.visibility = View.VISIBLE
                            reporter.setTextColor(ContextCompat.getColor(context, R.color.red))
                            (reporter.adapter as ArrayAdapter<*>?)?.clear()
                            reporter.dismissDropDown()
                        } else if (users.size == 1 && users[0].name == reporter.text.toString()) {
                            reporterImage.setImageResource(R.drawable.vip_account)
                            reporterImage.visibility = View.VISIBLE
                            reporter.dismissDropDown()
                        } else {
                            reporter.dismissDropDown()
                            // Any other result replaces the dropdown with the returned user names
                            // as suggestions.
                            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, ArrayList<String>(users.map { it.name }))
                            adapter.notifyDataSetChanged()
                            reporter.setAdapter(adapter)
                            reporter.showDropDown()
                        }
                    }
                })
                .subscribe(ApiSubscriber())
    }

    /**
     * The annotated flag preselects AML first. A non-null issue then overrides the area with its
     * own. Only the spinner selection is set there, so selectedArea follows through the spinner
     * listener.
     */
    fun restoreIssue(imageUri: Uri, annotated: Boolean, issue: JiraClient.Issue?) {
        attachment.setImageURI(imageUri)

        if (annotated) {
            area.setSelection(Area.AML.ordinal)
        }

        issue?.let {
            reporter.setText(it.fields.reporterIdentifier)
            summary.setText(it.fields.summary)
            this.issue.setText(it.fields.issue)
            stepsToRepro.setText(it.fields.stepsToRepro)
            expectedResult.setText(it.fields.expectedResult)
            actualResult.setText(it.fields.actualResult)

            // selectedArea and selectedType are set directly and also pushed to their spinners, so
            // they are correct even before any selection event fires.
            selectedArea = it.fields.selectedArea
            area.setSelection(selectedArea.ordinal)

            // fromValue uses first, so an issue-type id that matches no constant throws
            // NoSuchElementException.
            selectedType = IssueType.fromValue(it.fields.issuetype.id)
            type.setSelection(selectedType.ordinal)

            // When isFlipboardOrApcrProject is true, selectedRepro and its spinner keep their
            // current values.
            if (!it.fields.isFlipboardOrApcrProject) {
                selectedRepro = Reproducibility.fromValue(it.fields.reproducibility.id)
                repro.setSelection(selectedRepro.ordinal)
            }

            // The match is by Locale.toString() value. If no option matches, the locale chosen in
            // onFinishInflate stays selected.
            it.fields.locale.let { locString ->
                for ((index, value) in locales.withIndex()) {
                    if (value.value == locString) {
                        selectedLocale = value
                        locale.setSelection(index)
                        break
                    }
                }
            }
        }
    }

    /**
     * Validation runs in a fixed order: empty reporter, then a reporter that matches the email
     * pattern, then an area of NOTHING. The first failure animates the field, shows a toast and
     * returns null. The context must be a FlipboardActivity, or the cast throws
     * ClassCastException.
     */
    fun buildIssue(): JiraClient.Issue? {
        val reporterId = reporter.text.toString()
        if (reporterId.isEmpty()) {
            reporter.errorAnimator().start()
            ToastUtils.show(context as FlipboardActivity, this.resources.getString(R.string.report_issue_error_message_enter_username))
            return null
        }

        // Text matching Android's email pattern is refused, so the reporter must be given as a
        // user name.
        if (Patterns.EMAIL_ADDRESS.matcher(reporterId).matches()) {
            reporter.errorAnimator().start()
            ToastUtils.show(context as FlipboardActivity, this.resources.getString(R.string.report_issue_error_message_cannot_use_email))
            return null
        }

        if (selectedArea == Area.NOTHING) {
            area.errorAnimator().start()
            areaLabel.errorAnimator().start()
            ToastUtils.show(context as FlipboardActivity, this.resources.getString(R.string.report_issue_invalid_area))
            return null
        }

        // The texts are read here because the local val issue declared below shadows the issue
        // view property for the rest of the method.
        val issueText = issue.text.toString()
        val stepsToReproText = stepsToRepro.text.toString()
        val expectedResultText = expectedResult.text.toString()
        val actualResultText = actualResult.text.toString()

        val issue = JiraClient.Issue.create()
        // The project comes from the area, for example AND gives "FL". The description joins the
        // four texts with blank lines, so issue "crash" with steps "tap" begins "Issue: crash \n\n
        // Steps to repro: tap \n\n". The summary is not validated and may be empty.
        issue.fields
                .setProject(JiraClient.Issue.Fields.Project.of(selectedArea.jiraProject), selectedArea)
                .setSummary(summary.text.toString())
                .setIssue(issueText)
                .setStepsToRepro(stepsToReproText)
                .setExpectedResult(expectedResultText)
                .setActualResult(actualResultText)
                .setDescription("Issue: " + issueText + " \n\n" +
                        " Steps to repro: " + stepsToReproText + " \n\n" +
                        " Expected Result: " + expectedResultText + " \n\n" +
                        " Actual Result: " + actualResultText + " \n\n")
                .setOsDefaults()
                .setReporterIdentifier(reporterId)
                .setIssuetype(JiraClient.Issue.Fields.FieldId.of(selectedType.value))
                .setReproducibility(JiraClient.Issue.Fields.FieldId.of(selectedRepro.value))
                .setLocale(selectedLocale.value)

        return issue
    }

    /**
     * Blank input returns an empty list without a network call. Search errors are turned into an
     * empty list, so the text stream keeps running and an error looks the same as "no such user".
     */
    private object UserSearch : Function<CharSequence, Observable<List<JiraClient.User>>> {
        override fun apply(username: CharSequence): Observable<List<JiraClient.User>> {
            return if (username.isBlank()) {
                Observable.just(listOf())
            } else {
                JiraClient.getJira().findUser(username.toString())
                        .onErrorReturn(JiraSearchErrorHandler)

            }
        }

        private object JiraSearchErrorHandler : Function<Throwable, List<JiraClient.User>> {
            override fun apply(throwable: Throwable): List<JiraClient.User> {
                println("Got error searching Jira")
                return listOf()
            }
        }
    }

    /**
     * toString returns displayName, which is the text the ArrayAdapter shows in the locale
     * spinner.
     */
    private class LocaleOption(val displayName: String, val value: String) {
        override fun toString(): String {
            return displayName
        }
    }

    /**
     * Each constant's value is sent as the reproducibility FieldId in buildIssue and is read back
     * by fromValue. fromValue throws NoSuchElementException when nothing matches.
     */
    private enum class Reproducibility(val displayName: String, val value: String) {
        DidNotTry("I didn't try", "10920"),
        Always("Always", "10921"),
        Sometimes("Sometimes", "10922"),
        Rarely("Rarely", "10923");

        override fun toString(): String = displayName

        companion object {
            fun fromValue(value: String) = values().first { it.value == value }
        }
    }

    /**
     * The value is sent as the issue-type FieldId, and fromValue maps a stored id back to a
     * constant in the same way.
     */
    private enum class IssueType(val value: String) {
        Bug("1"),
        Task("3"),
        Improvement("4");

        companion object {
            fun fromValue(value: String) = values().first { it.value == value }
        }
    }

    /**
     * jiraProject chooses the Jira project in buildIssue, and toString supplies the label. NOTHING
     * is the initial choice, and buildIssue rejects it, so an area must be picked before an issue
     * can be built.
     */
    enum class Area constructor(val jiraProject: String, val componentName: String?, private val description: String) {
        NOTHING("", null, ""),
        AND("FL", "Android", "Android client issue"),
        TOP("FL", "Topics", "Topic issue"),
        PLAT("FL", "Platform", "General platform issue"),
        AML("AML", null, "Content extraction issue"),
        LOC("LOC", null, "Localization issue"),
        APCR("APCR", null, "Bad Ad");

        override fun toString(): String {
            return description
        }
    }

    companion object
}
