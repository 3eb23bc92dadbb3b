package flipboard.model

/**
 * The brand-safety classification of an ad's page: targeting keys with their values.
 */
class BrandSafetyKeys {
    /**
     * Null when no classification came; each key may carry several values.
     */
    var keys: Map<String, List<String>>? = null
}
