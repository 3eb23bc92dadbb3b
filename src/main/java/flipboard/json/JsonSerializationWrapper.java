package flipboard.json;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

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

    /** Reads one object from [in]; what does not parse reads as null. The stream is left open. */
    public static <T> T readObject(InputStream in, Class<? super T> type) {
        try {
            // Gson's I/O errors are JsonParseExceptions too, so they also give null. An empty
            // stream gives null as well.
            return JsonUtils.getGson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), (Type) type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Reads one object from a file; a missing or unreadable file reads as null. */
    public static <T> T readObject(File file, Class<? super T> type) {
        // The file is closed whether it parses or not. A missing file throws
        // FileNotFoundException, so it reads as null.
        try (InputStream in = new FileInputStream(file)) {
            return readObject(in, type);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes [object] as JSON to a file, replacing what it held; returns false when it could not. */
    public static boolean writeObject(Object object, File file) {
        // FileOutputStream truncates the file before writing, so a failed write can leave it empty
        // or partly written.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            JsonUtils.getGson().toJson(object, out);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The object as JSON text. */
    public static String serialize(Object object) {
        return JsonUtils.getGson().toJson(object);
    }

    /** Writes the object as JSON to [out]; the stream is flushed and left open. */
    public static void serialize(Object object, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonUtils.getGson().toJson(object, writer);
        // Flushed rather than closed, so the caller's stream stays open. Without the flush, the
        // tail of the text could stay in the writer's buffer.
        writer.flush();
    }

    /**
     * Reads a JSON array of [type] objects from [in]; null when [in] holds no array or it does not
     * parse. The stream is left open.
     */
    public static <T> Iterator<T> read(InputStream in, Class<T> type) {
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<T> list = new ArrayList<>();
            // Throws IllegalStateException when the first token is not an array start; this is
            // caught below and gives null.
            reader.beginArray();
            while (reader.hasNext()) {
                list.add(JsonUtils.getGson().<T>fromJson(reader, type));
            }
            reader.endArray();
            // The whole array is read before returning, so one bad element makes the result null
            // for all of them.
            return list.iterator();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** The JSON objects that follow one another in [in], read one at a time. */
    public static <T> ObjectStream<T> streamObjects(InputStream in, Class<T> type) {
        return new ObjectStream<>(in, type);
    }

    /** Iterates the objects of a stream of concatenated JSON values; close it when done. */
    public static final class ObjectStream<T> implements Iterator<T>, Closeable {
        private final JsonReader reader;
        private final Class<T> type;

        ObjectStream(InputStream in, Class<T> type) {
            this.reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Lenient, so several top-level values may follow one another; a strict reader rejects
            // the second one.
            this.reader.setLenient(true);
            this.type = type;
        }

        @Override
        public boolean hasNext() {
            try {
                // Iterator methods cannot throw IOException, so a read failure is rethrown as
                // JsonParseException.
                return reader.peek() != JsonToken.END_DOCUMENT;
            } catch (IOException e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public T next() {
            // Past the end, this throws NoSuchElementException as Iterator requires, rather than
            // handing Gson an ended stream.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return JsonUtils.getGson().fromJson(reader, type);
        }

        @Override
        public void close() {
            try {
                // Closing the reader also closes the stream it was given.
                reader.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }
}
