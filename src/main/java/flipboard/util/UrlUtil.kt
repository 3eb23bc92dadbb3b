package flipboard.util

/**
 * The URL without surrounding blanks, a scheme-less "//host/path" given https, and "&amp;" from
 * HTML attributes turned back into "&".
 */
fun String.normalizeUrl(): String {
    val url = trim().replace("&amp;", "&")
    return if (url.startsWith("//")) "https:$url" else url
}
