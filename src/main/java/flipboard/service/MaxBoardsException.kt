package flipboard.service

/** The server refused a new board because the user has as many boards as allowed. */
class MaxBoardsException(message: String?) : Exception(message) {
    companion object {
        /** The API's error code for this refusal. */
        const val ERROR_CODE = 1150
    }
}
