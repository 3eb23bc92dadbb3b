package flipboard.json;

/**
 * Reads model objects from JSON text with the app's Gson instance (JsonUtils); text that does
 * not parse reads as null.
 */
public final class JsonSerializationWrapper {
    private JsonSerializationWrapper() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JsonUtils.fromJson(json, type);
    }
}
