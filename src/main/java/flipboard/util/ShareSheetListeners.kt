package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.flipboard.bottomsheet.ViewTransformer
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FlipSheetView
import flipboard.model.Magazine
import flipboard.toolbox.AndroidUtil

/*
 * The pieces of the animated flip sheet of SocialActions.shareFromView: the item floats above the
 * sheet while the background fades to the item's colour, and all of it is undone when the sheet
 * goes.
 */

/** The item was flipped into a magazine: the sheet closes and the user is told where it went. */
class FlipDoneListener(private val activity: FlipboardActivity) : FlipSheetView.FlipDoneListener {
    override fun onFlipped(magazine: Magazine) {
        // A flip can be reported after the activity stopped running. In that case neither the
        // sheet nor a toast is touched.
        if (activity.isRunning()) {
            activity.bottomSheetLayout.dismissSheet()
            activity.toast().showSuccess(activity.getString(R.string.flipped_into_format, magazine.title))
        }
    }
}

/** The flip sheet asked to close, or failed: it is closed, with the failure told to the user. */
class FlipSheetListener(private val activity: FlipboardActivity) : FlipSheetView.Listener {
    override fun onCancel() {
        // Closing does not depend on the activity running. Only the error toast checks that.
        activity.bottomSheetLayout.dismissSheet()
    }

    override fun onError(message: String) {
        if (activity.isRunning()) {
            activity.toast().showError(message)
        }
    }
}

/** Gives the item back the background it had before it floated above the sheet. */
class RestoreBackgroundListener(private val activity: FlipboardActivity,
                                private val itemView: View,
                                private val background: Drawable?) : OnSheetDismissedListener {
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // A null background is put back as null, because the item had no drawable before.
        itemView.background = background
    }
}

/** Puts the item back in place and lets the views around it draw as before. */
class RestoreLayersListener(private val activity: FlipboardActivity,
                            private val itemView: View,
                            private val views: List<View>) : OnSheetDismissedListener {
    /**
     * This undoes what ShareSheetTransformer and animateShareTransition changed: translation,
     * scale, alpha and the hardware layers.
     */
    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        itemView.translationX = 0f
        itemView.translationY = 0f
        itemView.scaleX = 1f
        itemView.scaleY = 1f
        for (view in views) {
            view.alpha = 1f
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        // Clipping was turned off only when the item was not the content view, so it is turned
        // back on only in that case.
        if (activity.contentView != itemView) {
            AndroidUtil.setClipChildren(itemView, activity.contentView, true)
        }
    }
}

/**
 * Moves the item as the sheet comes up: at a fully shown sheet it is shifted by
 * [translationX]/[translationY] and scaled by [scale], the views around it are faded out and the
 * background has gone from [startColor] to [endColor].
 */
class ShareSheetTransformer(private val itemView: View,
                            private val translationX: Float,
                            private val translationY: Float,
                            private val scale: Float,
                            private val views: List<View>,
                            private val backgroundDrawable: ColorDrawable,
                            private val evaluator: ArgbEvaluator,
                            private val startColor: Int,
                            private val endColor: Int) : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        // progress runs from 0 to 1 with the sheet's translation. A maxTranslation of 0 or less
        // gives 0, which avoids dividing by zero. At half translation with a scale of 0.5, the
        // item is drawn at 0.75 size and the other views at alpha 0.5.
        val progress = if (maxTranslation > 0) (translation / maxTranslation).coerceIn(0f, 1f) else 0f
        itemView.translationX = translationX * progress
        itemView.translationY = translationY * progress
        val itemScale = 1f + (scale - 1f) * progress
        itemView.scaleX = itemScale
        itemView.scaleY = itemScale
        for (other in views) {
            other.alpha = 1f - progress
        }
        // ArgbEvaluator.evaluate returns Object, so the result is cast to Int.
        backgroundDrawable.color = evaluator.evaluate(progress, startColor, endColor) as Int
    }
}
