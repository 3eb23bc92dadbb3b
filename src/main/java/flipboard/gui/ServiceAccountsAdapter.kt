/*
 * Keeps one flat list of rows, with the optional title header first, and serves it to a list view
 * as two view types. Headers cannot be tapped; entries can. An entry row shows a title, a
 * description and an icon. It shows a sign-out button only for a service the current user has an
 * account on. Pressing that button opens a confirmation dialog whose positive button asks
 * FlipboardManager to log out of that service.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.model.ContentDrawerListItemHeader
import flipboard.service.FlipboardManager
import flipboard.toolbox.Joiner
import flipboard.util.ImageLoader

/**
 * The rows of the accounts list: headers, the services the user is signed in to, each with its
 * sign-out button, and the services the user can sign in to. A [title], when given, heads the rows.
 */
class ServiceAccountsAdapter(
        private val activity: FlipboardActivity,
        private val title: String?,
        items: List<ContentDrawerListItem>?) : BaseAdapter() {

    private val rows = ArrayList<ContentDrawerListItem>()

    init {
        setItems(items.orEmpty())
    }

    /** Shows [items] in place of the rows shown so far. */
    fun setItems(items: List<ContentDrawerListItem>) {
        // Clearing and then re-adding the title header on each call keeps it first and keeps only
        // one of it.
        rows.clear()
        title?.let { rows.add(ContentDrawerListItemHeader(it, null)) }
        rows.addAll(items)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): ContentDrawerListItem = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * itemType values are used directly as view types, so ListView needs them to fall between 0
     * and 1 for its view recycling to work.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = getItem(position).itemType

    /**
     * Only entry rows react to taps; header rows are disabled.
     */
    override fun isEnabled(position: Int): Boolean = getItemViewType(position) == ContentDrawerListItem.TYPE_ENTRY

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        if (item.itemType == ContentDrawerListItem.TYPE_HEADER) {
            // The cast needs the header layout's root to be a TextView. A recycled header view
            // only comes back for another header, because headers and entries have separate view
            // types.
            val header = (convertView ?: LayoutInflater.from(activity).inflate(R.layout.content_drawer_row_header, parent, false)) as TextView
            header.text = item.title
            return header
        }
        val row = convertView ?: LayoutInflater.from(activity).inflate(R.layout.service_account_row, parent, false)
        row.findViewById<TextView>(R.id.service_account_title)!!.text = item.title
        val description = row.findViewById<TextView>(R.id.service_account_description)!!
        val icon = row.findViewById<ImageView>(R.id.service_account_icon)!!
        val entry = item as? ContentDrawerListItemBase
        description.text = entry?.description
        // The description is hidden when the entry has none or when the row is not a
        // ContentDrawerListItemBase.
        description.visibility = if (entry?.description == null) View.GONE else View.VISIBLE
        // Clearing the icon first keeps a recycled row from showing the previous row's image when
        // this row has no icon or its icon has not loaded yet.
        icon.setImageDrawable(null)
        // Loads the icon from its URL, cropped to a circle when the entry asks for round clipping.
        entry?.icon?.let { url ->
            val request = ImageLoader.with(activity).load(url)
            (if (entry.clipRound) request.circleCrop() else request).into(icon)
        }
        // Only a service the user is signed in to can be signed out of.
        val service = item as? ConfigService
        val signOut = row.findViewById<View>(R.id.service_account_sign_out)!!
        // A row counts as signed in only when it is a ConfigService and the user holds an account
        // under that service's id.
        val signedIn = service != null && FlipboardManager.instance.user.getAccount(service.id) != null
        signOut.visibility = if (signedIn) View.VISIBLE else View.GONE
        // Setting a null listener on rows that are not signed in removes a listener left over on a
        // recycled row.
        signOut.setOnClickListener(if (signedIn) View.OnClickListener { confirmSignOut(service!!) } else null)
        return row
    }

    /** Asks before signing the user out of [service]; the list changes once the server has done it. */
    private fun confirmSignOut(service: ConfigService) {
        val dialog = ConfirmDialog()
        dialog.setTitle(Joiner.format(activity.getString(R.string.confirm_sign_out_title_format), service.getName()))
        dialog.setMessage(Joiner.format(activity.getString(R.string.confirm_sign_out_msg_format), service.getName()))
        dialog.setPositiveButton(R.string.sign_out)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // This starts the logout and does not touch the rows itself.
                FlipboardManager.instance.logout(service.id)
            }
        })
        dialog.show(activity, "sign_out")
    }
}
