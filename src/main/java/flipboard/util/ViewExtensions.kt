package flipboard.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.view.View
import java.util.Locale

/** A short sideways shake of the view, pointing the user at a field in error. */
fun View.errorAnimator(): Animator {
    // The shake is 8 dp in pixels, so 24 px at density 3. The whole shake lasts 300 ms.
    val shift = 8 * resources.displayMetrics.density
    return ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, shift, -shift, shift, -shift, 0f).setDuration(300)
}

/** The configuration's first locale. */
fun Configuration.loc(): Locale = locales[0]
