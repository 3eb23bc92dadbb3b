package flipboard.service

/**
 * Results collected while updating data.
 *
 * @property foundNewUserId whether a new user id was found.
 *
 * @property discoveredNewRevision the newer revision that was discovered, otherwise `0`.
 */
internal data class UpdateResults(var discoveredNewRevision: Int = 0,
                                  var foundNewUserId: Boolean = false)
