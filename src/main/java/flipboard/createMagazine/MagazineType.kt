package flipboard.createMagazine

/**
 * What the creation screen makes; [key] is how the type travels in the screen's intent, the keys
 * of CreateCustomMagazineActivity.MagazineType (that screen is not in the build). A key that is
 * neither a magazine's nor a group magazine's (0 when the extra is missing) makes a board.
 */
enum class MagazineType(val key: Int) {
    Board(0),
    Magazine(1),
    GroupMagazine(2)
}
