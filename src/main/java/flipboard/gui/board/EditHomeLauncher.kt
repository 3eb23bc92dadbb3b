/*
 * Builds a bottom sheet whose list is backed by the sections field. Favorites fetched from the
 * server fill that field, drags reorder it and each row's remove button shrinks it, and every
 * change is reported to the adapter by position. The done button logs a tap with the list's size,
 * sends a copy of the list to the server and closes the sheet. Both network calls run on io and
 * deliver their results on the main thread.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.NetworkProvider
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Edit home: a sheet listing the sections of the home carousel (after the cover stories, which
 * always come first). They can be dragged into a new order or removed; "done" saves the list, and
 * the carousel follows the saved favorites.
 */
class EditHomeLauncher(private val activity: FlipboardActivity, private val method: UsageEvent.MethodEventData) {
    /**
     * The adapter, the drag callback and the remove buttons all share this list. Adapter positions
     * index straight into it, so every change to it needs a matching notify call on the adapter.
     */
    private val sections = ArrayList<Section>()

    fun launch() {
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.edit_home_sheet, null)
        val list = view.findViewById<RecyclerView>(R.id.edit_home_list)
        val adapter = FavoritesAdapter()
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // Only up and down drags are enabled and the swipe directions are zero, so onSwiped is
        // never needed and does nothing.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // Moves one entry; e.g. from 0 to 2 on [A, B, C], removeAt leaves [B, C] and add
                // at 2 gives [B, C, A].
                sections.add(to, sections.removeAt(from))
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
        }).attachToRecyclerView(list)

        view.findViewById<View>(R.id.edit_home_done).setOnClickListener {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "edit_home_done")
                set(UsageEvent.CommonEventData.method, method)
                set(UsageEvent.CommonEventData.number_items, sections.size)
            }.submit()
            // A copy is sent, so later changes to sections can't alter the list being saved; this
            // call is not bound to the activity the way the fetch is.
            NetworkProvider.setFavorites(ArrayList(sections))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ApiSubscriber())
            sheet.dismiss()
        }

        // When the favorites arrive they replace the whole list, so a reorder or removal made
        // before they load is overwritten; the fetch is bound to the activity.
        NetworkProvider.getFavorites()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { favorites ->
                sections.clear()
                sections.addAll(favorites)
                adapter.notifyDataSetChanged()
            }
            .bindToActivity(activity)
            .subscribe(ApiSubscriber())

        sheet.setContentView(view)
        sheet.show()
    }

    private inner class FavoritesAdapter : RecyclerView.Adapter<FavoriteHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteHolder {
            return FavoriteHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_home_row, parent, false))
        }

        override fun onBindViewHolder(holder: FavoriteHolder, position: Int) {
            holder.titleView.text = sections[position].title
        }

        override fun getItemCount() = sections.size
    }

    private inner class FavoriteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.edit_home_row_title)

        init {
            itemView.findViewById<View>(R.id.edit_home_row_remove).setOnClickListener {
                // adapterPosition is NO_POSITION while the row is not bound to a place in the
                // adapter, and a tap at that moment is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    sections.removeAt(position)
                    // bindingAdapter is the FavoritesAdapter that bound this holder, so the
                    // removal is announced at the same index that left the list.
                    bindingAdapter?.notifyItemRemoved(position)
                }
            }
        }
    }
}
