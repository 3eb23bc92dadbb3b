package flipboard.service

/**
 * A new state object that [StateFactory] hands out on each call; no caller reads anything from it.
 */
class State
