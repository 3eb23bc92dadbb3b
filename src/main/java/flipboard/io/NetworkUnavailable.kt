package flipboard.io

/**
 * Emitted when the network cannot be used: no connection, mobile data turned off, or the app paused.
 */
class NetworkUnavailable : NetworkState()
