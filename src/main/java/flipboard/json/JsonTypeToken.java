package flipboard.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Carries a full generic type to the JSON helpers: subclass it with the wanted type argument,
 * e.g. {@code new JsonTypeToken<List<String>>() {}}, and the argument is read back from the
 * subclass's generic superclass.
 */
public abstract class JsonTypeToken<T> {
    private final Type type;

    protected JsonTypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // A raw subclass has no type argument, and neither has a subclass of a subclass. Both are
        // rejected here.
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("JsonTypeToken must be subclassed with a type argument");
        }
        // The single type argument, e.g. List<String> for new JsonTypeToken<List<String>>() {}.
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
