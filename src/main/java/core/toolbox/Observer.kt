package core.toolbox

/**
 * Told of changes of an observed object [T]: the kind of change [M] and what goes with it [A]
 * (see flipboard.service.Section.addObserver).
 */
interface Observer<T, M, A> {
    /**
     * msg gives the kind of change, and arg carries what goes with it.
     */
    fun update(observable: T, msg: M, arg: A)
}
