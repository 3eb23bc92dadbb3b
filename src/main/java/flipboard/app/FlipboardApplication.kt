package flipboard.app

import android.app.Application

/**
 * The application class named in the manifest; it starts the app's core as the process starts.
 */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so screens find the core ready.
        CoreInitializer.initialize(this)
    }
}
