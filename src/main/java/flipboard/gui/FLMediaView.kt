package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.R
import flipboard.app.views.LoadingIndicator
import flipboard.util.ImageLoader

/**
 * Shows one image (or animated GIF) loaded by [ImageLoader]. It knows the image's original size,
 * so with a fixed width it takes the image's aspect ratio; it shows the download progress of an
 * animated image; and when images load on demand it waits for a tap before loading.
 */
class FLMediaView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
	private var imageView: ImageView? = null
	private var loadingIndicator: LoadingIndicator? = null
	/**
	 * 0 means unknown. onMeasure then uses the given specs unchanged.
	 */
	private var originalWidth = 0
	private var originalHeight = 0
	private var onDemandRequest: ImageLoader.LoadRequest? = null

	/**
	 * True once the last download into this view has completed.
	 */
	var isDownloaded = false
		private set

	fun getOrCreateImageView(): ImageView {
		// Built on first use at index 0, so the loading indicator added later draws above it.
		return imageView ?: ImageView(context).also {
			it.scaleType = ImageView.ScaleType.CENTER_CROP
			addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
			imageView = it
		}
	}

	/**
	 * The size of the image as published, used for the aspect ratio.
	 */
	fun setOriginalSize(width: Int, height: Int) {
		// Layout is requested only when the size really changes.
		if (width != originalWidth || height != originalHeight) {
			originalWidth = width
			originalHeight = height
			requestLayout()
		}
	}

	fun setScaleType(scaleType: ImageView.ScaleType) {
		getOrCreateImageView().scaleType = scaleType
	}

	fun setDrawable(drawable: Drawable?) {
		getOrCreateImageView().setImageDrawable(drawable)
	}

	fun setImageResource(resId: Int) {
		getOrCreateImageView().setImageResource(resId)
	}

	fun setBitmap(bitmap: android.graphics.Bitmap?) {
		getOrCreateImageView().setImageBitmap(bitmap)
	}

	/**
	 * Shows how much of the image has arrived, from 0 to 1; at 1 the indicator goes away.
	 */
	fun setDownloadProgress(progress: Float) {
		// Anything below 1 counts as loading. The indicator is created on first need and reused
		// after.
		isDownloaded = progress >= 1f
		if (isDownloaded) {
			loadingIndicator?.hide()
		} else {
			val indicator = loadingIndicator ?: LoadingIndicator(context).also {
				addView(it, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.media_loading_indicator_height), Gravity.BOTTOM))
				loadingIndicator = it
			}
			indicator.show(progress)
		}
	}

	/**
	 * Keeps [request] to be loaded when the user taps this view, for images that are not loaded
	 * until asked for.
	 */
	fun setOnDemandImageUrl(request: ImageLoader.LoadRequest) {
		onDemandRequest = request
		isClickable = true
		setOnClickListener {
			// Taken and cleared before loading, so a second tap cannot start another load.
			val pending = onDemandRequest
			if (pending != null) {
				clearOnDemand()
				pending.disableOnDemand().into(this)
			}
		}
	}

	/**
	 * Empties the view for reuse: no image, no progress, no pending on-demand load.
	 */
	fun clear() {
		// The image view and indicator are kept for reuse, only emptied.
		imageView?.setImageDrawable(null)
		loadingIndicator?.hide()
		isDownloaded = false
		originalWidth = 0
		originalHeight = 0
		clearOnDemand()
	}

	private fun clearOnDemand() {
		if (onDemandRequest != null) {
			onDemandRequest = null
			setOnClickListener(null)
			isClickable = false
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Applies only when both sizes are known, the width is exact and the height is not. An
		// exact height ignores the ratio.
		if (originalWidth > 0 && originalHeight > 0
			&& View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY
			&& View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
			// A fixed width with a free height takes the image's aspect ratio.
			val width = View.MeasureSpec.getSize(widthMeasureSpec)
			// Long math keeps width × height from overflowing Int. For example, width 1080 with a
			// 4000×3000 image gives 810.
			var height = (width.toLong() * originalHeight / originalWidth).toInt()
			// An AT_MOST limit caps the height, and the ratio is then lost. For example, 810 under
			// a 600 limit becomes 600.
			if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
				height = minOf(height, View.MeasureSpec.getSize(heightMeasureSpec))
			}
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		}
	}
}
