/*
 * Posted when the network is usable, flagging whether it is on Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean) : NetworkState()
