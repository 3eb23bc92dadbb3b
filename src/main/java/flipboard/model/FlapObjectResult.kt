package flipboard.model

/**
 * The plain answer of an API action: whether it worked, and why not.
 */
open class FlapObjectResult {
    var success: Boolean = false
    var errormessage: String? = null
    /**
     * Unset fields read success false and errorcode 0, so a bare answer counts as failure.
     */
    var errorcode: Int = 0
}
