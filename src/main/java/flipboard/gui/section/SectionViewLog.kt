/*
 * Creates a package-level logger tagged section_view_fragment.
 */
package flipboard.gui.section

import flipboard.util.Logger

val sectionViewLog = Logger.create("section_view_fragment")
