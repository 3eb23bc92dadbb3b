package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.FLEditText

/** The field a comment is written in; it can mention the people the comment answers. */
class CommentEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLEditText(context, attrs) {
    /** The ids of the people mentioned, by the name written for them. */
    val mentions = LinkedHashMap<String, String?>()

    /** Empties the field and forgets its mentions, ready for a new reply. */
    fun clear() {
        setText("")
        mentions.clear()
    }

    /** Writes "@[name] " at the end of the text and keeps [userId] as the person meant. */
    fun insertMention(userId: String?, name: String?) {
        // A null or blank name writes nothing and records no mention.
        if (name.isNullOrBlank()) return
        // Mentioning the same name again keeps a single entry with the latest id.
        mentions[name] = userId
        append("@$name ")
        // Moves the caret to the end, so typing continues after the mention.
        setSelection(length())
    }
}
