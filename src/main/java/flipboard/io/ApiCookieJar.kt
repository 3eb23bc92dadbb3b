package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ApiCookieJar : CookieJar {

    private var cookies: List<Cookie> = emptyList()

    /**
     * Replaces the whole stored list on each response, so cookies from an earlier response are
     * dropped, not merged.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isFlipboardHost()) {
            this.cookies = cookies
        }
    }

    fun HttpUrl.isFlipboardHost(): Boolean {
        val host = host()
        return host == "prod.service.example" || host == "staging.service.example"
    }

    /**
     * Cookies go out only to the two listed hosts; any other host gets an empty list.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (url.isFlipboardHost()) {
            cookies
        } else {
            emptyList()
        }
    }
}
