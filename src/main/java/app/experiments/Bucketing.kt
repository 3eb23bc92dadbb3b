package app.experiments

import java.security.MessageDigest

/**
 * Puts a user into one of a number of buckets for an experiment. The bucket is fixed for a given
 * experiment and bucketing id, and independent between experiments.
 */
object Bucketing {

    /** The bucket, 1 to [bucketCount], of the bucketing id in the experiment. */
    private fun bucketOf(experimentId: Int, bucketingId: String, bucketCount: Int): Int {
        // The experiment id is hashed together with the bucketing id, so the same id lands in
        // unrelated buckets across experiments.
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$bucketingId".toByteArray())
        var value = 0L
        for (i in 0 until 4) {
            // "and 0xff" undoes the sign of each byte. The first four digest bytes, big-endian,
            // give a value from 0 to 2^32 − 1.
            value = (value shl 8) or (digest[i].toLong() and 0xff)
        }
        // bucketCount must be positive; 0 throws. Example: value 1234567, count 100 → 67 + 1 =
        // bucket 68.
        return (value % bucketCount).toInt() + 1
    }

    /** True when the id falls in the buckets from [lower] to [upper], both included; never for a missing id. */
    @JvmStatic
    fun isInBucketRange(experimentId: Int, bucketingId: String?, bucketCount: Int, lower: Int, upper: Int): Boolean {
        if (bucketingId == null) return false
        val bucket = bucketOf(experimentId, bucketingId, bucketCount)
        return bucket in lower..upper
    }
}
