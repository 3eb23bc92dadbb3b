/*
 * Declares a FragmentHost that passes null to its parent constructor and adds nothing of its own.
 */
package flipboard.util

class DefaultFragmentHost : FragmentHost(null)
