package flipboard.model

/**
 * One Open Measurement verification script of an ad: the vendor, the script URL and the
 * parameters handed to it.
 */
class VendorVerification(
        val vendorKey: String? = null,
        val url: String? = null,
        val verificationParameters: String? = null
)
