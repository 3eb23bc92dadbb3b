package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ApiCookieJar : CookieJar {

    private var cookies: List<Cookie> = emptyList()

    /**
     * Merges each response's cookies into the stored list: a new cookie replaces the stored one of
     * the same name, domain and path, and the others are kept.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isFlipboardHost()) {
            this.cookies = this.cookies.filterNot { old -> cookies.any { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() } } + cookies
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
