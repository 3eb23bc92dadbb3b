/*
 * Each delegate is a Lazy in LazyThreadSafetyMode.NONE mode: the lookup runs only on the first
 * read, without locking, so reads belong on one thread. The view lookups throw
 * IllegalStateException naming the missing id's resource, and the ViewHolder forms go through
 * itemView.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat

/*
 * Lazy property delegates for views, strings, colours and dimensions, resolved on first read:
 * `val title: TextView by bindView(this, R.id.title)`, `val gap by context.lazyDimen(R.dimen.gap)`.
 */

fun <V : View> bindView(activity: Activity, id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
	// A read before setContentView, or with a wrong id, throws here instead of yielding null.
	activity.findViewById<V>(id) ?: throw IllegalStateException("View ${activity.resources.getResourceName(id)} not found")
}

fun <V : View> bindView(parent: View, id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
	parent.findViewById<V>(id) ?: throw IllegalStateException("View ${parent.resources.getResourceName(id)} not found")
}

/**
 * Renamed on the JVM because this extension and bindView(View, Int) would otherwise compile to the
 * same signature.
 */
@JvmName("bindChildView")
fun <V : View> View.bindView(id: Int): Lazy<V> = bindView(this, id)

fun bindString(view: View, id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getString(id) }

fun Context.lazyString(id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { getString(id) }

fun Context.lazyColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(this, id) }

fun Context.lazyDimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

@JvmName("bindHolderView")
fun <V : View> androidx.recyclerview.widget.RecyclerView.ViewHolder.bindView(id: Int): Lazy<V> = bindView(itemView, id)

@JvmName("bindHolderString")
fun androidx.recyclerview.widget.RecyclerView.ViewHolder.bindString(id: Int): Lazy<String> = bindString(itemView, id)

/**
 * getDimensionPixelSize rounds to whole pixels, and a nonzero dimension yields at least 1.
 */
fun View.bindDimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

@JvmName("bindHolderDimen")
fun androidx.recyclerview.widget.RecyclerView.ViewHolder.bindDimen(id: Int): Lazy<Int> = itemView.bindDimen(id)

/** The colour [id], read once the holder first asks for it. */
fun androidx.recyclerview.widget.RecyclerView.ViewHolder.bindColor(id: Int): Lazy<Int> = itemView.context.lazyColor(id)
