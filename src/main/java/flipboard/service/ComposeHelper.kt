package flipboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import flipboard.model.Magazine
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * What the compose screen needs from the server: the magazines the user may flip into, and a
 * picked or captured picture stored on the server to be flipped.
 */
class ComposeHelper {

    /** The magazines the user owns or contributes to, as the server lists them now (fetched on the IO threads). */
    fun fetchMagazines(): Observable<List<Magazine>> =
        FlipboardManager.instance.flapClient.network.getToc().map { it.magazines.orEmpty() }.subscribeOn(Schedulers.io())

    /**
     * Reads the picture at [uri], scaled down so its longer side is at most [maxSize] pixels, and
     * stores it on the server, on the IO threads. Emits the address it is served at (the key to flip)
     * with the picture.
     */
    fun loadImage(context: Context, uri: Uri, maxSize: Int): Observable<Pair<String, Bitmap>> =
        Observable.fromCallable { decode(context, uri, maxSize) }
            .flatMap { bitmap ->
                val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                // PNG ignores the quality of 100 and is lossless; the bytes go as one unwrapped
                // base64 line.
                FlipboardManager.instance.flapClient.network.uploadImage(Base64.encodeToString(png, Base64.NO_WRAP))
                    .map { result ->
                        val url = result.url
                        // A refused store or a missing url ends the stream with the server's
                        // message.
                        if (!result.success || url == null) throw IOException(result.errormessage ?: "the picture was not stored")
                        Pair(url, bitmap)
                    }
            }
            .subscribeOn(Schedulers.io())

    private fun decode(context: Context, uri: Uri, maxSize: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the size; no pixels are decoded.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles while the halved size still reaches maxSize. Example: 4000 px, maxSize 1000:
        // 4000/2 = 2000 and 4000/4 = 1000 pass, 4000/8 = 500 stops, so sample is 4 and the decode
        // is 1000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IOException("$uri is not a picture")
        val longer = maxOf(decoded.width, decoded.height)
        // Sampling gets within a factor of two; the exact scale follows only when still too large.
        if (longer <= maxSize) {
            return decoded
        }
        val scale = maxSize.toFloat() / longer
        // Keeps the aspect ratio. Example: 1500x1000, maxSize 1000, scale 0.667 gives 1000x666.
        // coerceAtLeast(1) keeps a very thin picture off a zero size, which createScaledBitmap
        // refuses.
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
    }
}
