package flipboard.service

import android.content.Context
import android.content.SharedPreferences

// Lazily created shared preferences
val globalSharedPrefs: SharedPreferences by lazy {
    // Built on first access, which needs FlipboardManager.instance to have a context by then.
    FlipboardManager.instance.context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}

val globalUserSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
}
