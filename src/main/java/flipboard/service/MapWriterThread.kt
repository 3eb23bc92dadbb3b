/*
 * Once started, serializes a map into a file through JsonSerializationWrapper on its own named
 * thread.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import java.io.File

class MapWriterThread(
    private val map: Map<*, *>,
    private val file: File,
    name: String
) : Thread(name) {
    override fun run() {
        JsonSerializationWrapper.writeObject(map, file)
    }
}
