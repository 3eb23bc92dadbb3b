/*
 * Passes only NetworkAvailable states, so RxJava streams skip every other network state.
 */
package flipboard.service

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import io.reactivex.functions.Predicate

internal object IoTypeFilter : Predicate<NetworkState> {
    override fun test(it: NetworkState): Boolean = it is NetworkAvailable
}
