/*
 * Type token for a nullable map keyed by nullable strings with star-projected values.
 */
package flipboard.service

import flipboard.json.JsonTypeToken

class WildcardMapTypeToken : JsonTypeToken<Map<String?, *>?>()
