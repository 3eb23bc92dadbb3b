/*
 * Every public fromJson overload funnels into the private fromJson(String, Type). Byte arrays are
 * first decoded as UTF-8, and a JsonTypeToken first supplies its captured generic Type. This keeps
 * the null, empty and parse-failure handling in one place, and all callers share the single Gson
 * built below.
 */
package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The app's one Gson instance and the conversions between model objects and JSON text built on
 * it. Unparseable or empty text reads as null.
 */
public final class JsonUtils {
    /**
     * serializeSpecialFloatingPointValues lets NaN and Infinity be written as JSON instead of
     * making toJson throw.
     */
    private static final Gson gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();

    private JsonUtils() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, (Type) type);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return fromJson(new String(json, StandardCharsets.UTF_8), (Type) type);
    }

    public static <T> T fromJson(String json, JsonTypeToken<T> typeToken) {
        return fromJson(json, typeToken.getType());
    }

    private static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Only parse failures (JsonParseException and its subclasses) turn into null here; other
        // exceptions still reach the caller.
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
