/*
 * Type token describing a nullable list of nullable strings.
 */
package flipboard.service

import flipboard.json.JsonTypeToken

class StringListTypeToken : JsonTypeToken<List<String?>?>()
