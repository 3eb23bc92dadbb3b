package flipboard.json;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Writes objects to streams as JSON and reads them back, with the app's Gson instance (JsonUtils).
 * Streams are left open.
 */
public final class JsonSerializer {

    public void write(Object object, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonUtils.getGson().toJson(object, writer);
        // Flushed but not closed, so out stays open. The flush pushes out what the writer
        // buffered.
        writer.flush();
    }

    /** The object of [type] read from [in]; null when the text does not parse as one. */
    public <T> T read(InputStream in, Type type) {
        try {
            // Gson's I/O errors are JsonParseExceptions too, so they also give null. An empty
            // stream reads as null.
            return JsonUtils.getGson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
