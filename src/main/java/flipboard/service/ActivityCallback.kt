package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.service.remote.ResultCallback

/**
 * A request callback tied to the screen that made the request; a refusal by an outside service is
 * reported apart from other failures and, unless overridden, counts as a failure.
 */
abstract class ActivityCallback : ResultCallback<Map<String, Any>> {
    abstract fun getActivity(): FlipboardActivity

    open fun onServiceError(service: String, errorMessage: String) {
        // The default drops the service name and reports only the message, as a failure.
        onFailure(errorMessage)
    }
}
