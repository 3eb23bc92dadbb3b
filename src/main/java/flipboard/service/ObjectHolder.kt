package flipboard.service

/**
 * A fresh object of the service layer that [ObjectFactory] hands out on each call; no caller reads
 * anything from it.
 */
class ObjectHolder
