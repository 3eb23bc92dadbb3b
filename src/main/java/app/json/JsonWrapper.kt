package app.json

import flipboard.json.JsonUtils

/**
 * Base of the app's JSON models: such a model prints as its JSON.
 */
abstract class JsonWrapper {
    /**
     * Every toString, logging included, serializes the whole model.
     */
    override fun toString(): String = JsonUtils.toJson(this)
}
