package flipboard.activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun firstLaunchOpensTheTopicPicker() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, next.component!!.className)
    }
}
