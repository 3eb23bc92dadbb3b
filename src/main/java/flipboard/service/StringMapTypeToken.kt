/*
 * Type token describing a nullable map from nullable strings to nullable values.
 */
package flipboard.service

import flipboard.json.JsonTypeToken

class StringMapTypeToken : JsonTypeToken<Map<String?, Any?>?>()
