package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The ad server's API (Retrofit). AdApi adds the device, locale, advertising and user parameters to
 * every call through its interceptors; a null argument leaves its parameter out.
 */
interface FlintNetwork {

    /**
     * Asks for the ads of a section. An impression of the ad last seen (its value, event and time)
     * can ride along, so no separate impression call is needed.
     */
    @GET("v1/ads/query")
    fun adQuery(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("target") targets: List<String>?,
        @Query("page") landedOnPage: Int,
        @Query("ad_override") adOverride: String?,
        @Query("order_override") orderOverride: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_time") impressionTime: Long?,
        @Query("pages_since_last_ad") pageIndex: Int?,
        @Query("author_id") authorId: String?,
        @Query("connection") connectionType: String,
        @Query("ss_threshold") ssThreshold: Int,
        @Query("author_feed_name") authorFeedName: String?,
        @Query("disable_frequency_cap") disableFrequencyCap: Boolean?,
        @Query("limit") limit: Boolean?,
        @Query("show_gma_first") showGmaFirst: String?,
        @Query("experiments") experiments: List<String>,
        @Query("disable_dfp_budgeting") disableDfpBudgeting: Boolean?,
        @Query("ngl") isNgl: Boolean
    ): Observable<FlintObject>

    /** Reports an event (impression, skipped, unplaced) of the ad with the given impression value. */
    @GET("v1/ads/impression")
    fun adImpression(
        @Query("impression_value") value: String,
        @Query("event") event: String,
        @Query("time") timeMillis: Long,
        @Query("reason") reason: String?,
        @Query("experiments") experiments: List<String>
    ): Observable<FlintObject>

    /** Reports a click on the ad with the given click value. */
    @GET("v1/ads/click")
    fun adClick(
        @Query("click_value") value: String,
        @Query("time") timeMillis: Long,
        @Query("experiments") experiments: List<String>
    ): Observable<FlintObject>

    /** Reports a metric of an ad (its flint key) with its counts. */
    @GET("v1/ads/metric")
    fun adMetric(
        @Query("metric_value") metric: String,
        @Query("time") timeMillis: Long,
        @Query("flip_time") flipTime: Long,
        @Query("opens") opens: Int?,
        @Query("flips") flips: Int?,
        @Query("flag") flag: Int?,
        @Query("experiments") experiments: List<String>
    ): Observable<FlintObject>

    /** The items of a promoted collection. */
    @GET("v1/promoted_collection")
    fun getAdPromotedCollection(
        @Query("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?
    ): Observable<FeedItemStream>
}
