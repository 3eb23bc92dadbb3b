/*
 * Holds a list of TocSection values with an integer version, as a JsonWrapper.
 */
package flipboard.io

import app.json.JsonWrapper
import flipboard.model.TocSection

class FavoritesWithVersion(val value: List<TocSection>, val version: Int) : JsonWrapper()
