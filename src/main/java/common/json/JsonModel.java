package common.json;

import flipboard.json.JsonUtils;

/**
 * Base of the objects that are sent to a server or kept as JSON: written out, one is its JSON text.
 */
public abstract class JsonModel {
    @Override
    public String toString() {
        // Logging a model, or joining it into a string, writes out all of its JSON.
        return JsonUtils.toJson(this);
    }
}
