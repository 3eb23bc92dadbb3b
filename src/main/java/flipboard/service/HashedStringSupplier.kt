/*
 * Returns MapUtils.hash of the stored value with a fixed suffix appended.
 */
package flipboard.service

import app.util.MapUtils

internal class HashedStringSupplier(private val value: String) : () -> String {
    override fun invoke(): String = MapUtils.hash(value + "YOUR_HASH_SALT")
}
