package flipboard.activities

/**
 * What the user was doing when an account became necessary, e.g. the name of the publisher whose
 * story they wanted to share; the login screen shows it so the user knows why they are asked.
 */
class LoginContext(val subject: String?)
