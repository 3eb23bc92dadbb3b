package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import flipboard.app.R

/**
 * A user's name; a verified user (one whose profile carries a verified type) gets the verified
 * badge after the name.
 */
class UsernameTextView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = android.R.attr.textViewStyle
) : FLTextView(context, attrs, defStyleAttr) {

	fun setVerifiedType(verifiedType: String?) {
		// A null or empty type clears the badge; any other value shows it, whatever the value is.
		val badge = if (verifiedType.isNullOrEmpty()) null else ContextCompat.getDrawable(context, R.drawable.verified_badge)
		// The relative end slot puts the badge after the name in both text directions and clears
		// the other three slots.
		setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, badge, null)
	}
}
