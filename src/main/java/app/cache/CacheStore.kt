/*
 * Cache store type that extends Cache and adds no members of its own.
 */
package app.cache

interface CacheStore : Cache
