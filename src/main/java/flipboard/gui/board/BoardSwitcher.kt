/*
 * Builds the sheet, its list and the list's adapter in one call. The sheet opens at once with an
 * empty list, and the groups fetched from the network fill it when they arrive on the main thread.
 * Each row's colour and tap action depend on whether its group is the section now shown.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.IntentUtil
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The quick switcher of a community group: a sheet listing the groups the user belongs to, the
 * one shown now marked; a tap on another opens it.
 */
object BoardSwitcher {
    fun open(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        val list = RecyclerView(activity)
        // Shared by the adapter and the fetch callback; both touch it only on the main thread.
        val groups = ArrayList<Magazine>()
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.boards_recycler_row, parent, false)
                return object : RecyclerView.ViewHolder(row) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val group = groups[position]
                // Groups are matched to the shown section by remote id.
                val current = group.remoteid == section.remoteId
                val titleView = holder.itemView.findViewById<TextView>(R.id.boards_recycler_row_title)
                titleView.text = group.title
                // The current group is drawn in brand red, the others in the carousel title
                // colour.
                titleView.setTextColor(activity.resources.getColor(if (current) R.color.brand_red else R.color.home_carousel_title, null))
                holder.itemView.setOnClickListener {
                    sheet.dismiss()
                    // A tap on the current group only closes the sheet.
                    if (!current) {
                        IntentUtil.openMagazine(activity, group, navFrom)
                    }
                }
            }

            override fun getItemCount() = groups.size
        }
        // The request runs on the io scheduler, and its results are handled on the main thread,
        // where the adapter may be changed.
        FlipboardManager.instance.flapClient.network.getCommunities()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Each response replaces the whole list, so a repeated emission adds no
                // duplicates.
                groups.clear()
                groups.addAll(it)
                list.adapter?.notifyDataSetChanged()
            }
            .bindToActivity(activity)
            .subscribe(ApiSubscriber())
        list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        list.visibility = View.VISIBLE
        sheet.setContentView(list)
        sheet.show()
    }
}
