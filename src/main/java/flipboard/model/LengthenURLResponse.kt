package flipboard.model

import flipboard.json.JsonUtils

/**
 * A short link resolved to the full URL it stands for.
 */
class LengthenURLResponse {
    /**
     * toString writes this object as JSON for storage, so renaming this field changes the stored
     * form.
     */
    var result: String? = null

    /** The response as JSON: the form an install referral is stored in and read back from. */
    override fun toString(): String = JsonUtils.toJson(this)
}
