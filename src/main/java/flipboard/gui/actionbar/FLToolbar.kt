package flipboard.gui.actionbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import flipboard.activities.FlipboardActivity
import flipboard.util.findActivity

/**
 * The app's toolbar: its navigation button shows a back arrow that takes the screen back the way
 * [FlipboardActivity.handleBackNavigation] decides.
 */
class FLToolbar @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {
	init {
		if (navigationIcon == null) {
			setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
		}
		setNavigationOnClickListener {
			(context.findActivity() as? FlipboardActivity)?.handleBackNavigation()
		}
	}
}
