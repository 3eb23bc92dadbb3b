package flipboard.createMagazine

/**
 * What the creation screen makes; [key] is how the type travels in the screen's intent. A key
 * that is none of these (0 when the extra is missing) makes a board.
 */
enum class MagazineType(val key: Int) {
    Magazine(1),
    GroupMagazine(2),
    Board(3)
}
