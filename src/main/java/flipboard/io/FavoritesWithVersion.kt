package flipboard.io

import app.json.JsonWrapper
import flipboard.model.FeedSection

/**
 * Pairs a favorites list with the version number it was read at.
 */
class FavoritesWithVersion(val value: List<FeedSection>, val version: Int) : JsonWrapper()
