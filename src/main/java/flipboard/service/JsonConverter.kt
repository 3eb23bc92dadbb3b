/*
 * Implements the codec Converter by handing both serialization and parsing straight to JsonUtils,
 * with the object and target class passed through as given.
 */
package flipboard.service

import data.codec.api.Converter
import flipboard.json.JsonUtils

/**
 * This conversion implementation uses JsonUtils.
 */
class JsonConverter : Converter {
    override fun <T> toJson(`object`: T?): String? {
        return JsonUtils.toJson(`object`)
    }

    override fun <T> fromJson(json: String, tClass: Class<T>): T? {
        return JsonUtils.fromJson(json, tClass)
    }
}
