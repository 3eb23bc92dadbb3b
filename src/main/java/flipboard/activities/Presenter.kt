package flipboard.activities

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.FragmentEvent

/**
 * A part of a screen with its own lifecycle (a fragment page), to which Rx streams can be bound.
 */
interface Presenter : LifecycleProvider<FragmentEvent>
