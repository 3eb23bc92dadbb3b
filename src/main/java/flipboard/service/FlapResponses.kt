package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.TopicInfo

/** Answer of [FlapNetwork.getToc]. */
class UserTocResponse {
    /**
     * Gson fills these through the no-argument constructor, so a key missing from the answer keeps
     * its default here: null for the lists, 0 for the count.
     */
    var sections: List<TocSection>? = null
    var magazines: List<Magazine>? = null
    var unreadNotificationsCount = 0
}

/** Answer of [FlapNetwork.getSectionFeed]: one page of a section. */
class SectionFeedResponse {
    var title: String? = null
    var imageURL: String? = null
    var meta: Section.Meta? = null
    /**
     * Null when the page has no items key. FlapClient.syncSection passes an empty list in that
     * case.
     */
    var items: List<FeedItem>? = null
    /** Key of the next page; null on the last page. */
    var pageKey: String? = null
}

/** Answer of [FlapNetwork.getShareUrl]. */
class ShareUrlResponse {
    var url: String? = null
}

/** Answer of [FlapNetwork.getCommunityMembers]: one page of a group's people. */
class CommunityMembersResponse {
    var items: List<flipboard.model.Commentary>? = null
    /** Key of the next page; null on the last page. */
    var pageKey: String? = null
}

/** Answer of [FlapNetwork.getRecommendedBoards]. */
class RecommendedBoardsResponse {
    /**
     * Empty when the answer has no editorialResults key.
     */
    var editorialResults: List<TopicInfo> = emptyList()
}

/** Answer of [FlapNetwork.search]: the sections found. */
class SearchResponse {
    var results: List<flipboard.model.SearchResultItem>? = null
}

/** Answer of [FlapNetwork.uploadImage]: the address the picture is served at. */
class UploadImageResponse : flipboard.model.FlapObjectResult() {
    /**
     * Also carries FlapObjectResult's success and error fields, so the outcome and the address
     * come in one object.
     */
    var url: String? = null
}

/** Answer of [FlapNetwork.createMagazine]: the magazine made. */
class CreateMagazineResponse : flipboard.model.FlapObjectResult() {
    /**
     * Also carries FlapObjectResult's success and error fields alongside the magazine made.
     */
    var magazine: Magazine? = null
}
