/*
 * Sealed root of the states NetworkClient posts, NetworkAvailable or NetworkUnavailable.
 */
package flipboard.io

sealed class NetworkState
