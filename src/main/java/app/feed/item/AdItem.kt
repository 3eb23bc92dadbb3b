/*
 * Base for package items that carry an ad holder of type T; the margin, spacing and inset flags
 * pass straight to PackageItem.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

abstract class AdItem<T: AdManager2.AdHolder>(viewType: ViewType, val adHolder: T, invertHorizontalMargins: Boolean = false, useDefaultSpacing: Boolean = true, allowInset: Boolean = true)
    : PackageItem(viewType, invertHorizontalMargins, useDefaultSpacing, allowInset)
