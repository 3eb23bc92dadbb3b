package flipboard.util

/** A page of an item screen that can lead elsewhere: it names itself and remembers how it was left. */
interface NavigablePage {
    /** What the page is, as usage events name where the user came from. */
    fun getViewType(): Any

    /** Notes how the user left the page. */
    fun setExitPath(exitPath: MeteringHelper.ExitPath)
}
