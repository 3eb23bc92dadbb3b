package flipboard.model

/**
 * An image checked to have at least one URL, with its hints already parsed. Built by
 * Image.toValidImage() or, for a single known URL, by create(remoteUrl = ...) or
 * create(userImageURL = ...) for a user's avatar.
 */
data class ValidImage(
        val originalURL: String?,
        val smallURL: String?,
        val mediumURL: String?,
        val largeURL: String?,
        val xlargeURL: String?,
        val originalWidth: Int,
        val originalHeight: Int,
        val attribution: String?,
        val canSaveImage: Boolean,
        val dominantColors: IntArray,
        val canShowFullBleed: Boolean,
        val isStill: Boolean,
        val focus: Focus?,
        val noCrop: Boolean,
        val isUserImage: Boolean
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
                remoteUrl: String? = null,
                smallURL: String? = null,
                mediumURL: String? = null,
                largeURL: String? = null,
                xlargeURL: String? = null,
                originalWidth: Int = 0,
                originalHeight: Int = 0,
                attribution: String? = null,
                canSaveImage: Boolean = false,
                dominantColors: IntArray = IntArray(0),
                canShowFullBleed: Boolean = false,
                isStill: Boolean = true,
                focus: Focus? = null,
                noCrop: Boolean = false,
                userImageURL: String? = null
        ): ValidImage {
            // A lone URL (a remote URL or a user's avatar) stands in for every size.
            val singleUrl = if (smallURL == null && mediumURL == null && largeURL == null && xlargeURL == null) remoteUrl ?: userImageURL else null
            // originalURL is remoteUrl, else userImageURL. Example: create(remoteUrl = "a") gives
            // "a" for all five URLs, while create(remoteUrl = "a", smallURL = "s") leaves medium,
            // large and xlarge null. isUserImage is true whenever userImageURL is given, even
            // beside a remote URL.
            return ValidImage(
                    remoteUrl ?: userImageURL,
                    smallURL ?: singleUrl,
                    mediumURL ?: singleUrl,
                    largeURL ?: singleUrl,
                    xlargeURL ?: singleUrl,
                    originalWidth,
                    originalHeight,
                    attribution,
                    canSaveImage,
                    dominantColors,
                    canShowFullBleed,
                    isStill,
                    focus,
                    noCrop,
                    userImageURL != null
            )
        }
    }
}
