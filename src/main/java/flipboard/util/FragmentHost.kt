package flipboard.util

import androidx.fragment.app.Fragment

/**
 * Holds the fragment that a screen hosts; null while it hosts none.
 */
open class FragmentHost(val fragment: Fragment?)
