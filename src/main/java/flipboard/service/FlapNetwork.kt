package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.UserInfo
import flipboard.model.UserListResult
import flipboard.model.UserState
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.model.flapresponse.ContentGuideResponse
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's API ("flap"), relative to the `server_baseurl` setting. Every request also carries the
 * user id and device id as query parameters (added by [FlapClient]). Answers are JSON.
 */
interface FlapNetwork {

    // ---- accounts

    /** Signs in to an existing account. */
    @FormUrlEncoded
    @POST("v1/users/login")
    fun login(@Field("email") email: String, @Field("password") password: String,
              @Field("smartlock") usesSmartLock: Boolean?): Observable<UserInfo>

    /** Signs in with a user name or email and password, making the account when there is none. */
    @FormUrlEncoded
    @POST("v1/users/connect")
    fun connect(@Field("username") usernameOrEmail: String, @Field("from") from: String?,
                @Field("password") password: String, @Field("realName") realName: String?,
                @Field("tocFlavor") tocFlavor: String, @Field("smartLockIdToken") smartLockIdToken: String?): Observable<UserInfo>

    /** Signs in to the account linked to an outside service's token. */
    @FormUrlEncoded
    @POST("v1/users/loginWithSsoToken")
    fun loginWithSsoToken(@Field("service") service: String, @Field("token") token: String,
                          @Field("from") from: String?, @Field("referringUsername") referringUsername: String?): Observable<UserInfo>

    /** Links an outside service's token to this user, making an account when there is none. */
    @FormUrlEncoded
    @POST("v1/users/connectWithSsoToken")
    fun connectWithSsoToken(@Field("service") service: String, @Field("token") token: String,
                            @Field("from") from: String?, @Field("referringUsername") referringUsername: String?): Observable<UserInfo>

    /** Sends the confirmation email of the account again. */
    @POST("v1/users/sendConfirmationEmail")
    fun sendConfirmationEmail(): Observable<FlapObjectResult>

    // ---- the user's sections and state

    /** The user's table of contents: followed sections, magazines and unread notifications. */
    @GET("v1/users/toc")
    fun getToc(): Observable<UserTocResponse>

    /**
     * Retrofit sends each list element as its own "sections" field, and a null navFrom leaves that
     * field out.
     */
    @FormUrlEncoded
    @POST("v1/users/follow")
    fun follow(@Field("sections") sectionIds: List<String>, @Field("navFrom") navFrom: String?): Observable<FlapObjectResult>

    /**
     * Same form as follow: one "sections" field per id, navFrom dropped when null.
     */
    @FormUrlEncoded
    @POST("v1/users/unfollow")
    fun unfollow(@Field("sections") sectionIds: List<String>, @Field("navFrom") navFrom: String?): Observable<FlapObjectResult>

    /** Stores the order of the followed sections. */
    @FormUrlEncoded
    @POST("v1/users/moveSection")
    fun moveSection(@Field("sections") orderedSectionIds: List<String>): Observable<FlapObjectResult>

    /** Stores the user's state (muted authors and sources, as JSON); the answer is the stored state. */
    @FormUrlEncoded
    @POST("v1/users/state")
    fun updateState(@Field("state") stateJson: String): Observable<UserState>

    /** The groups (community magazines) the user belongs to. */
    @GET("v1/users/communities")
    fun getCommunities(): Observable<List<Magazine>>

    // ---- sections

    /** One page of a section: its description and items; pageKey asks for the next page. */
    @GET("v1/sections/feed")
    fun getSectionFeed(@Query("section") sectionId: String, @Query("pageKey") pageKey: String?,
                       @Query("limit") limit: Int?): Observable<SectionFeedResponse>

    /** A page of the people of a group magazine: [type] "members" (everyone in it) or "experts" (who leads it). */
    @GET("v1/sections/communityMembers")
    fun getCommunityMembers(@Query("section") sectionId: String, @Query("type") type: String,
                            @Query("pageKey") pageKey: String?): Observable<CommunityMembersResponse>

    /** Groups of sections related to a section (publishers, topics, ...). */
    @GET("v1/sections/contentGuide")
    fun getContentGuide(@Query("section") sectionId: String): Observable<ContentGuideResponse>

    /** A share address of a section. */
    @GET("v1/sections/shareUrl")
    fun getShareUrl(@Query("section") sectionId: String, @Query("title") title: String?,
                    @Query("imageUrl") imageUrl: String?): Observable<ShareUrlResponse>

    /** Sections (topics, sources, people, magazines) whose names match a query. */
    @GET("v1/sections/search")
    fun search(@Query("q") query: String): Observable<SearchResponse>

    /** Renames a magazine of the user and changes its description. */
    @FormUrlEncoded
    @POST("v1/sections/editMagazine")
    fun editMagazine(@Field("section") sectionId: String, @Field("title") title: String,
                     @Field("description") description: String?): Observable<FlapObjectResult>

    /** Makes a magazine of the user; [visibility] is a MagazineVisibility key. */
    @FormUrlEncoded
    @POST("v1/sections/createMagazine")
    fun createMagazine(@Field("title") title: String, @Field("description") description: String?,
                       @Field("magazineVisibility") visibility: String): Observable<CreateMagazineResponse>

    /** Takes a user off the contributors of a magazine. */
    @FormUrlEncoded
    @POST("v1/sections/removeContributor")
    fun removeContributor(@Field("section") sectionId: String, @Field("userid") userId: String): Observable<FlapObjectResult>

    /** The link that invites someone to contribute to a magazine of the user. */
    @GET("v1/sections/contributorInviteLink")
    fun getContributorInviteLink(@Query("section") sectionId: String): Observable<ShareUrlResponse>

    // ---- boards

    /** Topics offered when the app starts for the first time. */
    @GET("v1/boards/recommended")
    fun getRecommendedBoards(@Query("clientTestGroup") clientTestGroup: Int?): Observable<RecommendedBoardsResponse>

    /**
     * Takes no arguments of its own; the user is the one named by the userid the client adds to
     * every request.
     */
    @GET("v1/boards")
    fun getBoards(): Observable<BoardsResponse>

    /**
     * A null title is left out of the form. rootTopic and each section id are always sent.
     */
    @FormUrlEncoded
    @POST("v1/boards/create")
    fun createBoard(@Field("title") title: String?, @Field("rootTopic") rootTopicId: String,
                    @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    /** Makes a board of the sources the user picked, with no topic at its root. */
    @FormUrlEncoded
    @POST("v1/boards/createBag")
    fun createBagBoard(@Field("title") title: String, @Field("description") description: String?,
                       @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    /** Stores the sections a board is made of. */
    @FormUrlEncoded
    @POST("v1/boards/update")
    fun updateBoard(@Field("section") sectionId: String, @Field("sections") sectionIds: List<String>): Observable<BoardsResponse>

    /** Adds sections to a board and takes others out; [version] is the board's version the change is made on. */
    @FormUrlEncoded
    @POST("v1/boards/updateSections")
    fun updateBoardAddAndRemoveSections(@Field("boardId") boardId: String, @Field("add") addSectionIds: List<String>?,
                                        @Field("remove") removeSectionIds: List<String>?, @Field("version") version: Int): Observable<BoardsResponse>

    /** Takes an item out of a magazine of the user; [removalId] is the id of its flip there. */
    @FormUrlEncoded
    @POST("v1/curator/remove")
    fun removeItem(@Field("section") sectionId: String, @Field("oid") removalId: String): Observable<FlapObjectResult>

    /** Makes an item of a magazine of the user its cover. */
    @FormUrlEncoded
    @POST("v1/curator/promoteToCover")
    fun promoteToCover(@Field("section") sectionId: String, @Field("oid") itemId: String): Observable<FlapObjectResult>

    // ---- social

    @GET("v1/social/commentary")
    fun getCommentary(@Query("oid") itemIds: List<String>): Observable<CommentaryResult>

    /** Adds a comment to an item; with [replyToCommentId], a response to that comment. */
    @FormUrlEncoded
    @POST("v1/social/reply")
    fun reply(@Field("oid") itemId: String, @Field("text") text: String, @Field("replyTo") replyToCommentId: String?): Observable<FlapObjectResult>

    /** Deletes a comment of the user's own. */
    @FormUrlEncoded
    @POST("v1/social/deleteComment")
    fun deleteComment(@Field("oid") itemId: String, @Field("commentid") commentId: String): Observable<FlapObjectResult>

    /**
     * A null pageKey is left out of the query.
     */
    @GET("v1/social/followers")
    fun getFollowers(@Query("userid") userId: String, @Query("pageKey") pageKey: String?): Observable<UserListResult>

    /** People the user [userId] may want to follow: those they do not follow or block yet. */
    @GET("v1/social/suggestedUsers")
    fun getSuggestedUsers(@Query("userid") userId: String): Observable<UserListResult>

    /** The owner and the contributors of a magazine. */
    @GET("v1/sections/contributors")
    fun getContributors(@Query("section") sectionId: String): Observable<UserListResult>

    /**
     * like goes as "true" or "false", so one call serves both liking and unliking. FlapClient
     * treats a result with success false as a failed like.
     */
    @FormUrlEncoded
    @POST("v1/social/like")
    fun like(@Field("oid") itemId: String, @Field("section") sectionId: String?, @Field("like") like: Boolean,
             @Field("navFrom") navFrom: String?): Observable<FlapObjectResult>

    /**
     * A null commentid is left out of the form. vote is sent as given.
     */
    @FormUrlEncoded
    @POST("v1/social/voteComment")
    fun voteComment(@Field("commentid") commentId: String?, @Field("vote") vote: String): Observable<FlapObjectResult>

    /**
     * itemId and commentId are dropped from the form when null, while section and type are always
     * sent.
     */
    @FormUrlEncoded
    @POST("v1/social/flagComment")
    fun flagComment(@Field("section") sectionId: String, @Field("oid") itemId: String?,
                    @Field("commentid") commentId: String?, @Field("type") type: String): Observable<FlapObjectResult>

    /**
     * A null userid is left out of the form. The section is always sent.
     */
    @FormUrlEncoded
    @POST("v1/social/flagUser")
    fun flagUser(@Field("userid") userId: String?, @Field("section") sectionId: String): Observable<FlapObjectResult>

    /**
     * Each id is sent as its own "userids" field. service says which service the ids belong to.
     */
    @FormUrlEncoded
    @POST("v1/social/block")
    fun block(@Field("userids") userIds: List<String>, @Field("service") service: String): Observable<FlapObjectResult>

    /**
     * Same fields as block.
     */
    @FormUrlEncoded
    @POST("v1/social/unblock")
    fun unblock(@Field("userids") userIds: List<String>, @Field("service") service: String): Observable<FlapObjectResult>

    /** The users the user blocked on [service]. */
    @GET("v1/social/blocks")
    fun blocks(@Query("service") service: String): Observable<BlockedUsersResponse>

    /** Flips a link (with a caption) into a magazine. */
    @FormUrlEncoded
    @POST("v1/social/compose")
    fun compose(@Field("message") caption: String?, @Field("service") service: String?, @Field("url") url: String,
                @Field("section") magazineId: String?, @Field("target") targets: List<String?>,
                @Field("imageUrl") imageUrl: String?): Observable<FlapObjectResult>

    /** Stores a picture (PNG, base64) to flip; the answer gives its address. */
    @FormUrlEncoded
    @POST("v1/social/uploadImage")
    fun uploadImage(@Field("image") pngBase64: String): Observable<UploadImageResponse>

    /** Saves a link to the user's read-later service. */
    @FormUrlEncoded
    @POST("v1/social/readLater")
    fun readLater(@Field("service") service: String, @Field("url") url: String,
                  @Field("section") sectionId: String?): Observable<FlapObjectResult>

    /** Reports an item of a section as inappropriate; [type] says why. */
    @FormUrlEncoded
    @POST("v1/social/flagItem")
    fun flagItem(@Field("oid") itemId: String?, @Field("section") sectionId: String, @Field("url") url: String?,
                 @Field("type") type: String): Observable<FlapObjectResult>

    /** Tells that the user wants less of something ([type] "url", "topic", ...) in a section. */
    @FormUrlEncoded
    @POST("v1/social/negativePreferences")
    fun negativePreferences(@Field("type") type: String, @Field("value") value: String?, @Field("section") sectionId: String?,
                            @Field("time") timeMillis: Long, @Field("undo") undo: Boolean): Observable<FlapObjectResult>

    /** Signs the user in to an outside service; the answer lists the user's services. */
    @FormUrlEncoded
    @POST("v1/users/loginService")
    fun loginService(@Field("service") service: String, @Field("username") username: String,
                     @Field("password") password: String): Observable<UserInfo>

    /** Signs the user out of an outside service; the answer lists the user's services left. */
    @FormUrlEncoded
    @POST("v1/users/logoutService")
    fun logoutService(@Field("service") service: String): Observable<UserInfo>

    /** A configuration file of the app (config.json, services.json, ...). */
    @GET("v1/static/{name}")
    fun getConfigFile(@Path("name") name: String): Observable<ResponseBody>

    /** The full address of a short link. */
    @GET("v1/social/lengthenUrl")
    fun lengthenUrl(@Query("url") url: String): Observable<LengthenURLResponse>

    // ---- push

    /** Registers this device's push token for the signed-in user. */
    @FormUrlEncoded
    @POST("v1/users/registerNotificationToken")
    fun registerNotificationToken(@Field("token") token: String): Observable<FlapObjectResult>

    /** Stops pushes to this device for the user [uid]; a null token stops them all. */
    @FormUrlEncoded
    @POST("v1/users/unregisterNotificationToken")
    fun unregisterNotificationToken(@Field("userid") uid: String, @Field("token") token: String?): Observable<FlapObjectResult>
}
