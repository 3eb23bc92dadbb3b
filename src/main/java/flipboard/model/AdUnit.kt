package flipboard.model

/**
 * An ad unit of a section or item: which network serves it ("dfp", ...), its unit id there and
 * the targeting keys to send.
 */
class AdUnit {
    var type: String? = null
    var unit_id: String? = null
    /**
     * Read through Gson, numbers here arrive as Double and objects as maps.
     */
    var kvs: Map<String, Any>? = null
}
