package flipboard.activities

import android.net.Uri

/**
 * Signs the user in on another device from a scanned code: the code's token address is opened in
 * the app's web view, where the sign-in is approved.
 */
class BarcodeAuthenticatorFragment : GenericWebViewFragment() {
    companion object {
        /**
         * A null tokenUri puts a null address into the arguments.
         */
        @JvmStatic
        fun newInstance(tokenUri: Uri?): BarcodeAuthenticatorFragment =
                BarcodeAuthenticatorFragment().apply { arguments = arguments(tokenUri?.toString(), "barcode_authenticator") }
    }
}
