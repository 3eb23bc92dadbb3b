package flipboard.app.flipview

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The flips of every [DetailFlipView]: which view, at what stage, and the page it lands on. */
object FlipEvents {
    enum class State { FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE }

    class FlipEvent(@JvmField val view: DetailFlipView, @JvmField val state: State, @JvmField val page: DetailFlipView.Page?)

    /**
     * Serialized because events arrive from whatever threads the views' executors use.
     */
    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject

    /**
     * Only the flip views post events; others just listen.
     */
    internal fun post(event: FlipEvent) {
        subject.onNext(event)
    }
}
