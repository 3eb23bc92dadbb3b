/*
 * Robolectric tests of what the app keeps on the device for a signed-in user: the versioned
 * favorites file, feed items shown again with the network paused, sections saved by an offline
 * sync, a persisting cache whose queued writes run after a removal, the feed item cache dropping
 * an unreferenced item, and the API cookie jar. Each test starts from the SignedInRule's user and
 * waits on conditions through the rule's settle. Tests that pause the network manager resume it in
 * a finally block, so a failed assertion does not leave later tests offline.
 */
package flipboard.io

import android.app.Activity
import app.cache.lru.FilePersister
import app.cache.lru.PersistingCache
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.OfflineSync
import flipboard.service.Section
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ItemCacheTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Looked up anew on each access; the !! fails the test at once if the signed-in user does not
     * follow topic/travel.
     */
    private val travel: Section get() = FlipboardManager.instance.user.findSectionById("topic/travel")!!

    /** Opens the followed Travel section the way a tap on it does. */
    private fun openTravel(): SectionActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSection(travel).launch(from, "toc")
        // SectionNavigator starts the section from an existing activity, so a plain one is built
        // as the source and the intent it started, read from its shadow, builds the
        // SectionActivity.
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun theFavoritesFetchedForTheHomeAreWrittenToTheDeviceWithTheirVersion() {
        val fetched = NetworkProvider.getFavorites().blockingFirst().map { it.remoteId }
        assertTrue(fetched.toString(), "topic/travel" in fetched)
        val kept = File(File(FlipboardManager.instance.appContext.filesDir, "favorites"), "favorites")
        signedIn.settle { kept.exists() }
        val json = JsonParser.parseString(kept.readText()).asJsonObject
        assertEquals(1, json.get("version").asInt)
        // Order matters: the stored value array and NetworkProvider.sections() must both list the
        // remote ids in the order fetched.
        assertEquals(fetched, json.getAsJsonArray("value").map { it.asJsonObject.get("remoteid").asString })
        assertEquals(fetched, NetworkProvider.sections().map { it.remoteId })
    }

    @Test
    fun itemsLoadedOnceAreShownFromTheDeviceWhenTheNetworkCannotBeUsed() {
        val online = openTravel()
        // Both conditions are needed: the headline on screen shows the feed was drawn, and
        // travel-2 in ItemCache shows items were stored for later.
        signedIn.settle { "Night trains are back" in texts(online.window.decorView) && ItemCache.getCachedItems(travel).any { it.id == "travel-2" } }
        assertEquals("travel-1", FeedItemCache.getCachedItem("travel-1")?.id)
        online.finish()

        // Clearing the section's in-memory items and pausing the network leave the device copy as
        // the only source for the second screen.
        travel.clearItems()
        FlipboardManager.instance.networkManager.pause()
        try {
            val offline = openTravel()
            signedIn.settle { texts(offline.window.decorView).containsAll(listOf("Night trains are back", "Harbour at dawn")) }
            assertTrue(texts(offline.window.decorView).containsAll(listOf("Night trains are back", "Harbour at dawn")))
        } finally {
            FlipboardManager.instance.networkManager.resume()
        }
    }

    @Test
    fun storiesSavedForOfflineReadingAreThereAfterARestartWithNoNetwork() {
        OfflineSync(Robolectric.buildActivity(Activity::class.java).setup().get(), listOf(travel)).start()
        // The toast is taken as the signal that the offline sync has finished.
        signedIn.settle { ShadowToast.getTextOfLatestToast() != null }
        travel.clearItems()
        FlipboardManager.instance.networkManager.pause()
        try {
            openTravel()
            signedIn.settle { travel.findItemById("travel-6") != null }
            assertEquals("travel-6", travel.findItemById("travel-6")?.id)
        } finally {
            FlipboardManager.instance.networkManager.resume()
        }
    }

    @Test
    fun aValueRemovedBeforeItIsWrittenOutStaysRemoved() {
        val writes = mutableListOf<Runnable>()
        // Every AsyncTask runnable is queued in writes instead of run, so store and remove both
        // happen before anything reaches the folder.
        ShadowPausedAsyncTask.overrideExecutor { writes += it }
        val folder = File(FlipboardManager.instance.appContext.filesDir, "removed-before-write")
        val cache = PersistingCache(FilePersister(folder))
        cache.store("draft", "first words")
        cache.remove("draft")
        // The queued writes run only now, after the removal; a fresh cache on the same folder must
        // still find nothing under draft.
        writes.forEach { it.run() }
        assertNull(PersistingCache(FilePersister(folder)).getByClass("draft", String::class.java))
    }

    @Test
    fun anItemHeldNowhereElseLeavesTheFeedItemCache() {
        // nanoTime makes the id unique to this run, and the char copy gives the item its own
        // String object; the FeedItem itself is kept in no variable.
        val id = "gone-${System.nanoTime()}"
        FeedItemCache.cacheItem(FeedItem().apply { this.id = String(id.toCharArray()) })
        // Up to 50 rounds of GC and a 20 ms pause; once the item is gone, return@repeat skips each
        // remaining round's work.
        repeat(50) {
            if (FeedItemCache.getCachedItem(id) == null) return@repeat
            System.gc()
            Thread.sleep(20)
        }
        assertNull(FeedItemCache.getCachedItem(id))
    }

    @Test
    fun aNewCookieOfTheApiHostKeepsTheSessionCookie() {
        val jar = ApiCookieJar()
        val url = HttpUrl.get("https://prod.service.example/v1/users/toc")
        // Two responses for the same URL each set one cookie; the second must add theme without
        // dropping session, and loading returns both in the order saved.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=s1")!!))
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "theme=dark")!!))
        assertEquals(listOf("session=s1", "theme=dark"), jar.loadForRequest(url).map { "${it.name()}=${it.value()}" })
    }
}
