/*
 * Records API requests through an OkHttp interceptor and keeps them as JSON files in a requestLogs
 * folder under the app cache directory. For API requests, the interceptor captures the URL, start
 * time, job ID, method, status, size and the decoded JSON body, or else the thrown exception. It
 * then passes the entry to writeAndPrune, which writes one file per entry and keeps only the 50
 * newest. loadEntries reads the files back newest first. After logging, the interceptor returns
 * the response or rethrows the IOException that proceed raised.
 */
package flipboard.io

import flipboard.json.JsonSerializationWrapper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import okhttp3.Interceptor
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Stores logs of API requests in the cache directory.
 */
object RequestLogStore {

    private val logDir: File

    init {
        val dir = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs")
        // A plain file named requestLogs would stop mkdirs from creating the folder, so that file
        // is removed first.
        if (dir.isFile) {
            dir.delete()
        }
        dir.mkdirs()
        logDir = dir
    }

    val interceptor: Interceptor = LoggingInterceptor

    private object LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val logEntry = RequestLogEntry()

            logEntry.url = request.url().toString()
            // The wall-clock start time also becomes the first part of the log file name in
            // writeAndPrune.
            logEntry.startTimeUTC = System.currentTimeMillis()

            var response: Response? = null
            var exception: IOException? = null

            try {
                response = chain.proceed(request)
                // Updating URL here as the response might have a different URL than the
                // request because of redirects.
                response?.request()?.url()?.toString()?.let { logEntry.url = it }
            } catch (e: IOException) {
                // The exception is held rather than thrown here, so a failed request is still
                // logged before it is rethrown at the end.
                exception = e
            }

            // API requests are logged whether they produced a response or proceed threw; a failed
            // one is logged with its exception.
            if (logEntry.isFlipboardApiRequest) {
                try {
                    // When proceed threw, response is still null at this point.
                    logEntry.flJobId = FlipboardManager.instance.networkManager.getJobId(response)
                    logEntry.httpMethod = request.method()

                    if (exception != null) {
                        logEntry.response = HashMap()
                        logEntry.response["exception"] = exception.toString()
                    } else if (response != null) {
                        logEntry.statusCode = response.code()

                        // peekBody copies the body into a separate buffer, so the caller can still
                        // read the original body. The Int.MAX_VALUE limit means the whole body is
                        // copied.
                        val body = response.peekBody(Int.MAX_VALUE.toLong())
                        // This is the size of the raw body bytes, before any gzip or deflate
                        // decoding below.
                        logEntry.responseSizeBytes = body.contentLength()

                        // handle potential content encoding
                        var result = body.byteStream()
                        val encoding = response.header("Content-Encoding")
                        // Unlike openResponseStream, this does not throw on an unknown encoding;
                        // the stream is simply left undecoded.
                        if (null != encoding) {
                            when {
                                encoding.equals("gzip", ignoreCase = true) -> result = GZIPInputStream(result)
                                encoding.equals("deflate", ignoreCase = true) -> result = InflaterInputStream(result)
                            }
                        }

                        // using streaming for update feed because it may not fit into memory
                        if (logEntry.url.contains("updateFeed")) {
                            // The update feed is read as a series of Map objects, but all of them
                            // are collected into one list. That is why an OutOfMemoryError is
                            // caught and recorded instead of crashing.
                            val reader = JsonSerializationWrapper.streamObjects(result, Map::class.java)
                            try {
                                val items = reader.asSequence().toList()
                                logEntry.response = HashMap()
                                logEntry.response["streamed"] = items
                            } catch (oo: OutOfMemoryError) {
                                Logger.main.e(oo, "Out of memory parsing network request response for debugging")
                                logEntry.response = HashMap()
                                logEntry.response["client-side error"] = "out of memory while parsing for this log entry"
                            }
                            finally {
                                // The reader is closed whether parsing succeeded or ran out of
                                // memory.
                                reader.close()
                            }
                        } else {
                            // Any other API body is parsed as a single JSON object into a map.
                            logEntry.response = JsonSerializationWrapper.readObject(result, Map::class.java)
                        }
                    }
                } catch (e2: Exception) {
                    // Any failure while filling the entry still lets it be written, with the
                    // message stored under client-side error.
                    Logger.main.d(e2, "Request was: " + logEntry.url)
                    logEntry.response = HashMap()
                    logEntry.response["client-side error"] = e2.message
                }

                // The entry is marked finished even when capture failed above.
                logEntry.finished = true
                writeAndPrune(logEntry)
            }

            if (exception != null) {
                throw exception
            } else {
                // response is non-null here, because proceed either returned it or threw an
                // IOException that set exception.
                return response!!
            }
        }
    }

    /**
     * Reads every file in the folder, newest first by modification time. Files for which
     * readObject gives null are skipped, and a folder that cannot be listed gives an empty list.
     */
    fun loadEntries(): List<RequestLogEntry> {
        val entries = mutableListOf<RequestLogEntry>()
        logDir.listFiles()?.let { files ->
            files.sortedWith(NewestFirstComparator)
                    .forEach {
                        JsonSerializationWrapper.readObject(it, RequestLogEntry::class.java)?.let {
                            entries += it
                        }
                    }
        }
        return entries
    }

    /**
     * Locks RequestLogStore, so concurrent requests write and prune one at a time. For example,
     * start time 1000 and write time 1250 give the name 1000-1250.json, and any file already at
     * that name is deleted first.
     */
    @Synchronized private fun writeAndPrune(entry: RequestLogEntry) {
        val filename = "${entry.startTimeUTC}-${System.currentTimeMillis()}.json"
        val outputFile = File(logDir, filename)
        outputFile.delete()
        JsonSerializationWrapper.writeObject(entry, outputFile)

        // Once sorted newest first, the first 50 files are kept and every later one is deleted, so
        // with 53 files the three oldest go.
        logDir.listFiles()?.let { files ->
            val filesToDelete = files.sortedWith(RetainNewestComparator)
                    .drop(50)

            filesToDelete.forEach { it.delete() }
        }
    }

    /**
     * Compares the second file's lastModified to the first's, so newer files sort first.
     */
    object NewestFirstComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            return compareValues(o2.lastModified(), o1.lastModified())
        }
    }

    /**
     * Uses the same newest-first order as NewestFirstComparator, so pruning keeps the most
     * recently modified files.
     */
    object RetainNewestComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            return compareValues(o2.lastModified(), o1.lastModified())
        }
    }
}
