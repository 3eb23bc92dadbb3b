/*
 * Binds a SponsorHeaderItem to the sponsor header layout, showing the sponsor's name and, when an
 * image is present, that image cropped to a circle.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_sponsor_header, parent, false)) {
    private val icon: FLMediaView = itemView.findViewById(R.id.package_sponsor_header_icon)
    private val nameView: TextView = itemView.findViewById(R.id.package_sponsor_header_name)

    override fun bind(packageItem: PackageItem) {
        packageItem as SponsorHeaderItem

        // The icon is cleared before anything is loaded so a reused holder drops the previous
        // sponsor's image; with no image the icon is hidden instead.
        icon.clear()
        val sponsorImageUrl = packageItem.sponsorImage
        if (sponsorImageUrl != null) {
            icon.visibility = View.VISIBLE
            val loader = ImageLoader.with(itemView.context)
            loader.circleCrop()
            loader.load(sponsorImageUrl).into(icon)
        } else {
            icon.visibility = View.GONE
        }

        nameView.text = packageItem.name
    }
}
