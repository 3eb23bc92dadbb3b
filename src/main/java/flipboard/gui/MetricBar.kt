package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import flipboard.app.R
import flipboard.model.Metric
import java.text.NumberFormat

/**
 * A row of counts (articles, likes, magazines, ...), each a number over its label. Counts can be
 * clickable, and one can be shown as selected.
 */
class MetricBar @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
	/**
	 * Keyed by type, so there is one cell per type. It keeps the order of adding, which is also
	 * the on-screen order.
	 */
	private val cells = LinkedHashMap<String, Cell>()
	private var selectedType: String? = null
	private var onMetricClick: ((String) -> Unit)? = null
	/**
	 * Read when a cell is built, so setMetrics sets it before adding cells.
	 */
	private var isClickableType: (String) -> Boolean = { true }

	private inner class Cell(val type: String) {
		val valueView = TextView(context)
		val labelView = TextView(context)
		val view = LinearLayout(context)

		init {
			view.orientation = VERTICAL
			view.gravity = Gravity.CENTER_HORIZONTAL
			TextViewCompat.setTextAppearance(valueView, R.style.MetricBarValue)
			TextViewCompat.setTextAppearance(labelView, R.style.MetricBarLabel)
			labelView.text = labelFor(type)
			view.addView(valueView)
			view.addView(labelView)
			// Clickability is fixed when the cell is built; a later change only affects new cells.
			if (isClickableType(type)) {
				view.setOnClickListener { onMetricClick?.invoke(type) }
			}
		}
	}

	init {
		orientation = HORIZONTAL
	}

	/**
	 * Shows [metrics] in order, replacing any shown before; only types for which [isClickable]
	 * holds react to taps.
	 */
	fun setMetrics(metrics: List<Metric>, isClickable: (String) -> Boolean) {
		isClickableType = isClickable
		removeAllViews()
		cells.clear()
		metrics.forEach { addMetric(it) }
	}

	/**
	 * Adds [metric] at the end, unless a count of its type is already shown.
	 */
	fun addMetric(metric: Metric) {
		if (cells.containsKey(metric.type)) {
			return
		}
		val cell = Cell(metric.type)
		cells[metric.type] = cell
		// Zero width with weight 1 gives every count the same width.
		addView(cell.view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
		updateMetric(metric)
		// The new cell takes the selection colour at once.
		applySelection()
	}

	fun removeMetric(type: String) {
		// An unknown type does nothing.
		cells.remove(type)?.let { removeView(it.view) }
	}

	/**
	 * Shows the display text of [metric], or its raw count when it has none.
	 */
	fun updateMetric(metric: Metric) {
		// Does nothing for a type that isn't shown. The raw count is grouped by locale, e.g. 12345
		// as "12,345" in US English.
		cells[metric.type]?.valueView?.text = metric.value ?: NumberFormat.getIntegerInstance().format(metric.raw)
	}

	fun setMetricValue(type: String, value: Int) {
		cells[type]?.valueView?.text = NumberFormat.getIntegerInstance().format(value)
	}

	fun setSelectedMetric(type: String?) {
		selectedType = type
		applySelection()
	}

	fun setOnMetricClickListener(listener: (String) -> Unit) {
		onMetricClick = listener
	}

	private fun applySelection() {
		val selected = ContextCompat.getColor(context, R.color.metric_bar_selected)
		val normal = ContextCompat.getColor(context, R.color.metric_bar_text)
		for ((type, cell) in cells) {
			val color = if (type == selectedType) selected else normal
			cell.valueView.setTextColor(color)
			cell.labelView.setTextColor(color)
		}
	}

	/**
	 * Unknown types show the type string itself as the label.
	 */
	private fun labelFor(type: String): CharSequence = when (type) {
		"articles" -> context.getString(R.string.metric_articles)
		"favorite" -> context.getString(R.string.metric_favorite)
		"magazineCount" -> context.getString(R.string.metric_magazines)
		"groupCount" -> context.getString(R.string.metric_groups)
		"follower" -> context.getString(R.string.metric_followers)
		"follow" -> context.getString(R.string.metric_following)
		else -> type
	}
}
