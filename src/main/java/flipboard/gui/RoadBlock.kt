package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.MeteringHelper
import flipboard.util.NavigablePage

/**
 * The paywall page of a metered source (layout nyt_roadblock): the reader has seen the free
 * articles of the source this month and can subscribe or sign in to it.
 */
class RoadBlock @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), NavigablePage {
    /**
     * Null until navigation sets an exit path.
     */
    var exitPath: MeteringHelper.ExitPath? = null
        private set

    fun setService(service: String?) {
        // Falls back to the service id when the config gives no name.
        val name = FlipboardManager.instance.getConfigService(service).getName() ?: service
        // Throws if the layout lacks this view; the same holds for the other setters.
        findViewById<TextView>(R.id.roadblock_title)!!.text = context.getString(R.string.roadblock_title_format, name)
    }

    fun setLogoClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_logo)!!.setOnClickListener(listener)
    }

    fun setSubscribeClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_subscribe)!!.setOnClickListener(listener)
    }

    fun setSignInClickListener(listener: View.OnClickListener) {
        findViewById<View>(R.id.roadblock_sign_in)!!.setOnClickListener(listener)
    }

    override fun getViewType(): Any = "roadblock"

    override fun setExitPath(exitPath: MeteringHelper.ExitPath) {
        this.exitPath = exitPath
    }
}
