package flipboard.app.image

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * A small pool of large bitmaps (screenshots and the like) so that bitmaps of the same size are
 * reused instead of allocated each time.
 */
object ImageRecycler {
	private const val MAX_POOLED = 3
	private val pool = ArrayList<Bitmap>(MAX_POOLED)

	/**
	 * A bitmap lent by the pool; give it back with [release].
	 */
	class PooledBitmap internal constructor(val bitmap: Bitmap) {
		val width: Int
			get() = bitmap.width
		val height: Int
			get() = bitmap.height

		/**
		 * A copy of this bitmap transformed by [matrix] (or unchanged when null) that stays valid
		 * after release.
		 */
		fun createBitmap(matrix: Matrix?): Bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
	}

	/**
	 * A cleared bitmap of the given size, taken from the pool when one fits.
	 */
	@JvmStatic
	fun obtain(width: Int, height: Int): PooledBitmap {
		synchronized(pool) {
			// Only an exact size match is reused, and recycled bitmaps are skipped.
			val index = pool.indexOfFirst { it.width == width && it.height == height && !it.isRecycled }
			if (index >= 0) {
				val bitmap = pool.removeAt(index)
				// Cleared to transparent so no old pixels show.
				bitmap.eraseColor(0)
				return PooledBitmap(bitmap)
			}
		}
		// Allocated outside the lock when nothing fits.
		return PooledBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
	}

	/**
	 * Gives a bitmap back to the pool; when the pool is full it is freed.
	 */
	@JvmStatic
	fun release(image: PooledBitmap) {
		val bitmap = image.bitmap
		// A recycled bitmap cannot be reused, so it is neither pooled nor recycled again.
		if (bitmap.isRecycled) {
			return
		}
		synchronized(pool) {
			// Pooled only while there are fewer than three.
			if (pool.size < MAX_POOLED && pool.none { it === bitmap }) {
				pool.add(bitmap)
				return
			}
		}
		// Recycled outside the lock.
		bitmap.recycle()
	}
}
