/*
 * Shows one web page. onCreateView builds an FLWebView and loads the url argument that newInstance
 * or arguments put in the bundle, and onDestroyView destroys that view.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import flipboard.gui.FLWebView

/**
 * A web page inside the app: the address in the url argument, opened in the app's web view, its
 * links followed in place.
 */
open class GenericWebViewFragment : Fragment() {
    private var webView: FLWebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FLWebView(inflater.context)
        // With a plain client, link taps load inside this view instead of being handed to another
        // app.
        view.webViewClient = WebViewClient()
        // With no arguments or a null url, the view stays blank.
        arguments?.getString(ARG_URL)?.let { view.loadUrl(it) }
        webView = view
        return view
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so the web view is destroyed and the reference
        // dropped here.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_URL = "extra_url"
        const val ARG_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun newInstance(url: String?, navFrom: String?): GenericWebViewFragment =
                GenericWebViewFragment().apply { arguments = arguments(url, navFrom) }

        @JvmStatic
        fun arguments(url: String?, navFrom: String?) = Bundle().apply {
            putString(ARG_URL, url)
            putString(ARG_NAV_FROM, navFrom)
        }
    }
}
