package base.util

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Locale

object IOUtil {

    /** Deletes the directory with everything in it. */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    /** Bytes taken by the files in the directory and all its sub directories. */
    @JvmStatic
    fun directorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** "512 B", "1.5 KB", "12.0 MB", "1.2 GB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        // Below 1 KB the exact count is shown, with no decimal.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        // Scaling stops at TB, so larger sizes show as many TB. For example, 1536 gives "1.5 KB".
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Locale.US keeps the decimal point a dot on every device.
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // closing failed: nothing left to do with the stream
        }
    }
}
