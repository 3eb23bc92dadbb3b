/*
 * Decides whether a link opens with the button, based on its source domain, its host name and its
 * query parameters, checked against configured domain, subdomain and parameter lists.
 */
package flipboard.model

data class ButtonDomainConfig(
    val domains: List<String> = listOf(),
    private val excludeParams: List<String> = listOf(),
    private val excludeSubdomains: List<String> = listOf(),
    private val excludeParamsExceptions: Map<String, List<String>> = mapOf(),
    val pubRefParam: String? = null,
    val requireDisclaimer: Boolean = false
) {

    fun shouldOpenWithButton(
        sourceDomain: String,
        hostName: String,
        queryParameters: Map<String, Collection<String>> = mapOf()
    ): Boolean {
        // All three checks must pass: the source domain is listed, the host is not excluded, and
        // no query parameter triggers an exclusion.
        return domains.contains(sourceDomain)
                && !excludeSubdomains.contains(hostName)
                && shouldNotOpenWithButton(queryParameters) == false
    }

    private fun shouldNotOpenWithButton(queryParameters: Map<String, Collection<String>>): Boolean {
        for (queryParam in queryParameters) {
            val exceptionParams = excludeParamsExceptions[queryParam.key]
            // An excluded key blocks only if none of its values are in its exception list; for
            // example, values ["a"] with exceptions ["a"] do not block.
            if (excludeParams.contains(queryParam.key) &&
                (exceptionParams == null || queryParam.value.none { it in exceptionParams })
            ) {
                return true
            }
        }
        return false
    }
}
