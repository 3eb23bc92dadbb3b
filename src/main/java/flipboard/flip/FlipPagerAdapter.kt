package flipboard.flip

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup

/**
 * Supplies the pages of a [FlipView]. A page is created by [instantiateItem], which adds its view
 * to the container and returns an object that [isViewFromObject] matches to that view, and is
 * removed again by [destroyItem].
 */
abstract class FlipPagerAdapter {
	/**
	 * The observers are the flip views showing this adapter.
	 */
	private val observable = DataSetObservable()

	abstract fun getCount(): Int

	abstract fun instantiateItem(container: ViewGroup, position: Int): Any

	abstract fun destroyItem(container: ViewGroup, position: Int, obj: Any)

	abstract fun isViewFromObject(view: View, obj: Any): Boolean

	fun registerDataSetObserver(observer: DataSetObserver) {
		observable.registerObserver(observer)
	}

	fun unregisterDataSetObserver(observer: DataSetObserver) {
		observable.unregisterObserver(observer)
	}

	/**
	 * Tells the flip views showing this adapter that the pages changed, so they rebuild them.
	 */
	fun notifyDataSetChanged() {
		observable.notifyChanged()
	}
}


/**
 * Shows the views of [pages] as the pages, in their order; a page's view is moved here from any
 * parent it still has.
 */
class ViewListPagerAdapter(private val pages: List<View>) : FlipPagerAdapter() {
	override fun getCount(): Int = pages.size

	/**
	 * Only positions from 0 to getCount() - 1 are asked for.
	 */
	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val page = pages[position]
		(page.parent as? ViewGroup)?.removeView(page)
		container.addView(page)
		return page
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		// The cast holds because instantiateItem returns the page view itself.
		container.removeView(obj as View)
	}

	/**
	 * Identity, since the item object is the view itself.
	 */
	override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
