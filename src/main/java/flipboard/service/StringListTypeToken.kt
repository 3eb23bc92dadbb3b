package flipboard.service

import toolkit.json.JsonTypeToken

/**
 * Type token so JSON decoding keeps the List<String?> element type.
 */
class StringListTypeToken : JsonTypeToken<List<String?>?>()
