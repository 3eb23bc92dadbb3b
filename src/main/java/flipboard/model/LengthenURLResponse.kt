package flipboard.model

/**
 * A short link resolved to the full URL it stands for.
 */
class LengthenURLResponse {
    var result: String? = null
}
