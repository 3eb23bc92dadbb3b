package flipboard.model

import app.json.JsonWrapper

class CompanionAds(val companion_ad: Ad?) : JsonWrapper() {

    private var index: Int = 0

    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }

    /**
     * The last-carousel sentinel counts as inside the carousel.
     */
    fun isOutsideCarousel() : Boolean {
        return getIndex() == INDEX_BEFORE_PROMOTED_ITEM || getIndex() == INDEX_AFTER_PROMOTED_ITEM
    }

    fun getIndex() : Int  {
        // Positive values are shifted down by one; zero and negative values are returned as-is
        if (index > 0) {
            return index - 1
        }
        return index
    }
}
