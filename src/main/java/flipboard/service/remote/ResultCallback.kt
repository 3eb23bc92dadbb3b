package flipboard.service.remote

/** The answer of a request made for the user: a result, or the reason it failed. */
interface ResultCallback<T> {
    /**
     * Called with the result of a request that succeeded.
     */
    fun onSuccess(obj: T)

    /**
     * A failure arrives as a message, not as the exception.
     */
    fun onFailure(msg: String)
}
