/*
 * Shows one radio button for each density, checks the one stored for the section, and writes the
 * new density as soon as another button is checked. Without a section id the activity finishes
 * before any layout is set.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager

/**
 * Picks how densely the items of one section (extra "extra_section_id") are laid out. The choice
 * is stored per section under "item_density_override_" plus the section id.
 */
class SettingsDensityActivity : FlipboardActivity() {
	override val screenName: String
		get() = "settings_density"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
		if (sectionId == null) {
			finish()
			return
		}
		setContentView(R.layout.settings_activity)
		findViewById<FLToolbar>(R.id.settings_toolbar)!!.setTitle(R.string.settings_density_title)
		val prefs = FlipboardManager.instance.sharedPreferences
		val key = KEY_PREFIX + sectionId
		// With nothing stored, "default" is checked; a stored value outside DENSITIES leaves every
		// button unchecked.
		val current = prefs.getString(key, DENSITIES[0])
		val group = RadioGroup(this)
		DENSITIES.forEachIndexed { index, density ->
			val button = RadioButton(this)
			// Ids start at 1, so none equals View.NO_ID (-1). For example, "compact" at index 1
			// gets id 2, and checkedId 2 maps back to DENSITIES[1].
			button.id = index + 1
			button.setText(DENSITY_LABELS[index])
			button.isChecked = density == current
			group.addView(button)
		}
		group.setOnCheckedChangeListener { _, checkedId ->
			val density = DENSITIES.getOrNull(checkedId - 1)
			// A cleared group reports -1, which gives index -2; getOrNull then returns null and
			// nothing is written.
			if (density != null) {
				prefs.edit().putString(key, density).apply()
			}
		}
		findViewById<ViewGroup>(R.id.settings_list)!!.addView(group)
	}

	private companion object {
		const val EXTRA_SECTION_ID = "extra_section_id"
		const val KEY_PREFIX = "item_density_override_"
		val DENSITIES = arrayOf("default", "compact", "spacious")
		val DENSITY_LABELS = intArrayOf(R.string.settings_density_default, R.string.settings_density_compact, R.string.settings_density_spacious)
	}
}
