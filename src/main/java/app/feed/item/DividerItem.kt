package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType

/** The thick divider row between two content rows. */
class DividerItem : PackageItem(ViewType.DIVIDER, true, false, false)
