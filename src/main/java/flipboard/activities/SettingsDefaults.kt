package flipboard.activities

/**
 * Values of the user settings before the user changes them.
 */
object SettingsDefaults {
	/** Animated GIFs play in feeds ("animate_gifs"). */
	const val ANIMATE_GIFS = true

	/** Screens follow the device orientation only where the device allows it ("always_allow_rotation"). */
	const val ALWAYS_ALLOW_ROTATION = false
}
