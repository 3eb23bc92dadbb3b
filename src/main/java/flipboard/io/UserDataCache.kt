package flipboard.io

import app.rx.EventHolder
import flipboard.model.Magazine

/**
 * What is known of the user's magazines (id and title); a change is told on [eventBus], so the
 * screens listing them reload.
 */
object UserDataCache {

    sealed class UserDataEvent(val id: String) {
        /** A magazine with this id appeared (created, or given its server id). */
        class UidChanged(id: String) : UserDataEvent(id)

        /** The magazine with this id was renamed. */
        class NameChanged(id: String) : UserDataEvent(id)
    }

    val eventBus = EventHolder<UserDataEvent>()

    private val titles = HashMap<String, String?>()

    /** Takes the user's magazines as they are now and tells what changed since the last time. */
    @Synchronized
    fun update(magazines: List<Magazine>) {
        // On the first update nothing is known yet, so the magazines are only recorded and no
        // UidChanged is posted.
        val first = titles.isEmpty()
        for (magazine in magazines) {
            // Magazines without a server id are skipped here. They are taken on a later update
            // once they have one.
            val id = magazine.remoteid ?: continue
            if (!titles.containsKey(id)) {
                titles[id] = magazine.title
                if (!first) eventBus.post(UserDataEvent.UidChanged(id))
            } else if (titles[id] != magazine.title) {
                titles[id] = magazine.title
                eventBus.post(UserDataEvent.NameChanged(id))
            }
        }
    }
}
