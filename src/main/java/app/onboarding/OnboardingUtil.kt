package app.onboarding

import app.rx.EventHolder
import flipboard.service.User

/**
 * One holder for the whole process. Every subscriber of the bus hears each user change.
 */
object OnboardingUtil {
    /** Each new current user (sign in, sign up, log out), posted by the manager that installs it. */
    val userChangeBus = EventHolder<User>()
}
