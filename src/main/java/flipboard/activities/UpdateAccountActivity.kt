package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager

/**
 * The user's Flipboard account: the name it is signed in under, or that no one is signed in.
 */
class UpdateAccountActivity : FlipboardActivity() {
	override val screenName: String
		get() = "update_account"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.update_account)
		findViewById<FLToolbar>(R.id.update_account_toolbar)!!.setTitle(R.string.update_account_title)
		val account = FlipboardManager.instance.user.getAccount("flipboard")
		val nameView = findViewById<TextView>(R.id.update_account_name)!!
		val name = account?.name
		// No Flipboard account, or one without a name, both show the signed-out text.
		if (name == null) {
			nameView.setText(R.string.update_account_signed_out)
		} else {
			nameView.text = name
		}
	}
}
