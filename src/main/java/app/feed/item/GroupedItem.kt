/*
 * Contract for package items that report whether they are in a group.
 */
package app.feed.item

interface GroupedItem {
    fun isInGroup(): Boolean
}
