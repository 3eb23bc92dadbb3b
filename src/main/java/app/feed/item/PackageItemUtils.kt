package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.util.ItemLayoutUtil

/**
 * Public entry point; the returned size is never Undefined, so it can be passed straight to a view
 * type mapping.
 */
fun resolveSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.Size, displayWidth: Int, displayHeight: Int): ValidItem.Size {
	return determineSize(item, image, size, displayWidth, displayHeight)
}

/**
 * An undefined size becomes full page when the item can be shown that way, otherwise the adapter's default size.
 */
private fun determineSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.Size, displayWidth: Int, displayHeight: Int): ValidItem.Size {
	return when (size) {
		ValidItem.Size.Undefined -> {
			// Full page only when the item and its picture fit the given display size.
			if (ItemLayoutUtil.canShowFullPage(item, image, displayWidth, displayHeight)) {
				ValidItem.Size.FullPage
			} else {
				PackageFeedAdapter.defaultSize
			}
		}

		else -> size
	}
}

/**
 * Transforms a collection of [PackageItem]s back into a list of [FeedItem]s.
 */
fun Collection<PackageItem>.toFeedItems(): List<FeedItem> {
	// Order follows the collection, and a holder's items are flattened in place, so indices match
	// the package order.
	val result = mutableListOf<FeedItem>()
	for (packageItem in this) {
		// Package items of any other kind add nothing to the result.
		when (packageItem) {
			is ItemsHolder -> {
				// Checked before ValidItemPackageItem, so a row that is both contributes its list,
				// not its single item.
				result += packageItem.items.map { it.legacyItem }
			}

			is ValidItemPackageItem<*> -> {
				result += packageItem.item.legacyItem
			}

			is CoverItem -> {
				// Covers count here, although doForEachContentItem skips them.
				result += packageItem.coverItem.legacyItem
			}
		}
	}
	return result
}

/**
 * Cover items and any other kinds never reach the action; only holder items and the single wrapped
 * item do.
 */
inline fun PackageItem.doForEachContentItem(action: (ValidItem<FeedItem>) -> Unit) {
	// As in toFeedItems, a holder's list wins over a single wrapped item.
	when (this) {
		is ItemsHolder -> {
			items.forEach { mediaItem ->
				action(mediaItem)
			}
		}

		is ValidItemPackageItem<*> -> {
			action(item)
		}
	}
}
