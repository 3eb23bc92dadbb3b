/*
 * Opens a bottom sheet prefilled with the section's title and description, with three actions,
 * each of which closes the sheet. Save trims the fields, refuses an empty title and sends the edit
 * to the server; the new values are written onto the section only when the server answers.
 * Contributors opens a generic fragment screen for the magazine. Invite fetches the invite link
 * and then the section's share URL, and hands both to the contributor invitation.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Edits a magazine of the user: its title and description. Saving sends them to the server and
 * shows them on the section at once. Its contributors are listed, and more invited by mail with the
 * magazine's invite link from the server.
 */
object MagazineEditor {
    fun open(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.magazine_editor, null)
        val titleField = view.findViewById<EditText>(R.id.magazine_editor_title)
        val descriptionField = view.findViewById<EditText>(R.id.magazine_editor_description)
        titleField.setText(section.title)
        descriptionField.setText(section.description)
        view.findViewById<TextView>(R.id.magazine_editor_save).setOnClickListener {
            val title = titleField.text.toString().trim()
            // A blank title puts an error on the field and returns without dismissing the sheet,
            // so the user can correct it.
            if (title.isEmpty()) {
                titleField.error = activity.getString(R.string.magazine_editor_title_required)
                return@setOnClickListener
            }
            // An empty description is sent and stored as null rather than as an empty string.
            val description = descriptionField.text.toString().trim().takeIf { it.isNotEmpty() }
            // The sheet is dismissed and the usage event logged right away, without waiting for
            // this request to finish.
            FlipboardManager.instance.flapClient.network.editMagazine(section.remoteId, title, description)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Runs on the main thread only after the server has accepted the edit, so the
                    // section keeps its old values if the request fails.
                    section.title = title
                    section.description = description
                }
                .subscribe(ApiSubscriber())
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine).apply {
                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                set(UsageEvent.CommonEventData.type, "edit_magazine")
                set(UsageEvent.CommonEventData.method, method)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
            sheet.dismiss()
        }
        view.findViewById<TextView>(R.id.magazine_editor_contributors).setOnClickListener {
            // The magazine's remote id travels as the extra_section_id extra, for the opened
            // screen to read.
            activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(R.string.magazine_editor_contributors), 16, navFrom)
                .putExtra("extra_section_id", section.remoteId))
            sheet.dismiss()
        }
        view.findViewById<TextView>(R.id.magazine_editor_invite).setOnClickListener {
            val client = FlipboardManager.instance.flapClient
            // The two requests run one after the other, and their results are paired as (invite
            // link, share URL); onNext passes them in that order.
            client.network.getContributorInviteLink(section.remoteId)
                .flatMap { invite -> client.getSectionShareUrl(activity, section.remoteId, section.title, section.imageUrl, false, navFrom).map { invite.url!! to it } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToActivity(activity)
                .subscribe(object : ApiSubscriber<Pair<String, String>>() {
                    override fun onNext(t: Pair<String, String>) {
                        // The sender name is the user's flipboard account name, or an empty string
                        // when the user has no such account.
                        SocialActions.inviteContributor(activity, FlipboardManager.instance.user.getAccount("flipboard")?.name.orEmpty(), section.title.orEmpty(),
                            t.first, t.second, null, section.remoteId, section.meta.partnerId, navFrom)
                    }
                })
            // The sheet closes at once; the invitation opens later, when both requests have
            // answered, and only while the activity is still alive.
            sheet.dismiss()
        }
        sheet.setContentView(view)
        sheet.show()
    }
}
