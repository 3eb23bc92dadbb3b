package flipboard.io

import app.rx.EventHolder
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.MaxBoardsException
import flipboard.service.Section
import flipboard.service.User
import io.reactivex.Observable

/**
 * The user's favorites: the followed sections the home shows, fetched from the API and kept in
 * [FavoritesCache]; adding a favorite follows it on the server.
 */
object NetworkProvider {

    /** Events of the home. */
    sealed class HomeEvent {
        /** The list of favorites changed. */
        object SectionsChanged : HomeEvent()

        /** A section was added to the favorites (the home may show it). */
        class SectionAdded(val remoteId: String) : HomeEvent()

        /** The user made the board [remoteId]. */
        class BoardCreated(val remoteId: String) : HomeEvent()
    }

    /** Runs a full sync of the user with the server. */
    class Syncer {
        fun sync() {
            FlipboardManager.instance.user.sync()
        }
    }

    /**
     * setFavorites posts SectionsChanged here once the server has taken the new order.
     */
    val homeEvents = EventHolder<HomeEvent>()

    val syncer = Syncer()

    /** The favorites as last fetched (or as saved on the device). */
    fun sections(): List<Section> = FavoritesCache.sections()

    /**
     * Fetches the favorites: the server's list of the user's sections (without the cover stories
     * header, which the home shows on its own). Without a network answer the sections kept on the
     * device are given.
     */
    fun getFavorites(): Observable<List<Section>> {
        val user = FlipboardManager.instance.user
        // If the fetch fails, the user's sections as they stand are given instead. They are stored
        // again, so the kept file is rewritten either way.
        return FlipboardManager.instance.flapClient.network.getToc()
                .map { toc ->
                    user.applyToc(toc)
                    // applyToc runs first, so the list taken from the user reflects the fetched
                    // toc.
                    favorites(user)
                }
                .onErrorReturn { favorites(user) }
                .doOnNext { FavoritesCache.store(it) }
    }

    /**
     * user.sections also holds the header section, which is not a favorite.
     */
    private fun favorites(user: User): List<Section> = user.sections.filterNot { it.isHeaderSection() }

    /**
     * Makes [sections] (as edited by the user) the favorites: the ones left out are unfollowed, the
     * rest put in this order, both stored on the server.
     */
    fun setFavorites(sections: List<Section>): Observable<List<Section>> {
        val user = FlipboardManager.instance.user
        val network = FlipboardManager.instance.flapClient.network
        val kept = sections.map { it.remoteId }.toSet()
        val removed = favorites(user).filterNot { it.remoteId in kept }
        // With nothing removed, no unfollow request is sent. Sections are unfollowed locally only
        // after the server call succeeds.
        val unfollowed = if (removed.isEmpty()) Observable.just(Unit) else network.unfollow(removed.map { it.remoteId }, "edit_home")
                .map { removed.forEach { user.unfollowSection(it, false, "edit_home", null, null) } }
        // The order is sent only after the unfollows succeed. If either call fails, nothing is
        // reordered or stored.
        return unfollowed.flatMap { network.moveSection(sections.map { it.remoteId }) }
                .map {
                    // Sections missing from the user's list (from is -1) are skipped. Sections
                    // already at their place are not moved.
                    sections.forEachIndexed { index, section ->
                        val from = user.sections.indexOfFirst { it.remoteId == section.remoteId }
                        // The header section is at 0 of the user's list, before the favorites.
                        if (from >= 0 && from != index + 1) user.moveSection(from, index + 1, false)
                    }
                    // Posted before the new list is stored by doOnNext.
                    homeEvents.post(HomeEvent.SectionsChanged)
                    favorites(user)
                }
                .doOnNext { FavoritesCache.store(it) }
    }

    /** Follows [section] on the server and adds it to the favorites; the answer is the new list. */
    fun addSection(section: Section, navFrom: String?): Observable<List<Section>> = addSections(listOf(section), navFrom)

    fun addSections(sections: List<Section>, navFrom: String?): Observable<List<Section>> {
        val user = FlipboardManager.instance.user
        return FlipboardManager.instance.flapClient.network.follow(sections.map { it.remoteId }, navFrom)
                .map { result: FlapObjectResult ->
                    if (!result.success) {
                        // The boards limit gets its own exception, so callers can tell it apart
                        // from other failures.
                        if (result.errorcode == MaxBoardsException.ERROR_CODE) {
                            throw MaxBoardsException(result.errormessage)
                        }
                        throw IllegalStateException(result.errormessage ?: "could not follow ${sections.map { it.remoteId }}")
                    }
                    // The fourth argument is true only for the last section added.
                    sections.forEachIndexed { i, section ->
                        user.addSection(section, -1, false, i == sections.size - 1, navFrom, null)
                    }
                    favorites(user)
                }
                .doOnNext { FavoritesCache.store(it) }
    }
}
