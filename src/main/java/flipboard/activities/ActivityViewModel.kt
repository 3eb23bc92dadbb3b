package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * Base of the view models that screens keep across configuration changes; a screen hands its own
 * through [FlipboardActivity.obtainViewModel].
 */
open class ActivityViewModel : ViewModel()
