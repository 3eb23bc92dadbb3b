/*
 * Builds its screen in code: a numeric PIN field, a validate button and a web view that fills the
 * remaining height. Tapping validate trims the PIN and flags an empty one on the field. Otherwise
 * it loads the link page under the server base URL, with the PIN as a query parameter.
 */
package flipboard.gui

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import flipboard.app.R
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager

/**
 * The PIN validator: the user types the PIN another device shows to be linked to their account,
 * and the server's device-link page for that PIN opens below, the way a scanned code opens its
 * token address.
 */
class PinValidatorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val pinField = EditText(context)
        pinField.inputType = InputType.TYPE_CLASS_NUMBER
        pinField.setHint(R.string.pin_validator_hint)
        val validate = Button(context)
        validate.setText(R.string.pin_validator_validate)
        val page = FLWebView(context)
        // A plain WebViewClient keeps navigation inside this web view instead of handing links to
        // another app.
        page.webViewClient = WebViewClient()
        validate.setOnClickListener {
            val pin = pinField.text.toString().trim()
            if (pin.isEmpty()) {
                pinField.error = getString(R.string.pin_validator_hint)
            } else {
                // Uses the stored base URL preference, or the client's default when none is
                // stored.
                val base = FlipboardManager.instance.sharedPreferences.getString(FlapClient.PREF_BASE_URL, null) ?: FlapClient.DEFAULT_BASE_URL
                // appendEncodedPath adds web/link after the base path without escaping it, and
                // appendQueryParameter escapes the PIN. A base path of api with PIN 1234 gives
                // api/web/link?pin=1234.
                page.loadUrl(Uri.parse(base).buildUpon().appendEncodedPath("web/link").appendQueryParameter("pin", pin).build().toString())
            }
        }
        layout.addView(pinField)
        layout.addView(validate)
        // Zero height with weight 1 gives the page whatever height the field and the button leave.
        layout.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return layout
    }

    companion object {
        @JvmStatic
        fun newInstance() = PinValidatorFragment()
    }
}
