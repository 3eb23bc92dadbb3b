/*
 * Decides whether the NGL experience applies, combining bucket checks for experiment 447, bucket
 * ranges for experiment 486 gated by a stored flag, a debug override preference and a forced flag.
 * shouldUseNglEverywhere checks the forced flag, then the override group, then bucket selection.
 * shouldShowExperiment is always false on release builds. Bucket selection can record a client
 * experiment as a side effect.
 */
package app.experiment.ngl

import app.experiments.Bucketing
import app.experiments.Experiments
import flipboard.toolbox.PrefReader
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs

object NglExperiment {

    /**
     * The ranges 1–20, 21–40 and 41–60 out of 100 don't overlap, so at most one group matches, and
     * buckets 61–100 get no group.
     */
    private enum class ExperimentGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val useNglEverywhere: Boolean
    ) {
        CONTROL_1(1, 20, 1, false),
        CONTROL_2(21, 40, 2, false),
        NGL(41, 60, 3, true)
    }

    private fun selectExperimentGroup(): ExperimentGroup? {
        return if (!FlipboardManager.isRelease && !FlipboardManager.instance.isBuildExcludedFromExperiments() && !FlipboardManager.instance.isUserExcludedFromExperiments()) {
            // Users in buckets 1–10 of experiment 447 who also have the prefs flag get NGL at
            // once, and no client experiment is recorded.
            if (isEligibleForNglBucket()) {
                ExperimentGroup.NGL
            } else {
                if (NglExperiment.isEligible486()) {
                    // A null bucketing id skips the range check, and the method returns null.
                    FlipboardManager.instance.getBucketingId()?.let { accountId ->
                        ExperimentGroup.values().forEach {
                            if (Bucketing.isInBucketRange(
                                    486, accountId, 100, it.lowerBound, it.upperBound
                                )
                            ) {
                                // Each call that finds a match records experiment 486 again; for
                                // example, bucket 30 matches CONTROL_2 and records group 2.
                                Experiments.addClientExperiment(486.toString(), it.groupId.toString())
                                return it
                            }
                        }
                    }
                }
                null
            }
        } else {
            null
        }
    }

    private fun getOverrideGroup(): ExperimentGroup? {
        val appIsEligible = FlipboardManager.instance.allowsExperimentOverrides()
        if (!appIsEligible) {
            return null
        }

        // A missing preference becomes 0, which means no override; a value that is not numeric
        // makes toInt throw.
        val nglExperimentGroupId = PrefReader.getString(
            GlobalPrefs.getGlobalSharedPrefs(),
            "pref_key_ngl_experiment_override"
        )?.toInt() ?: 0

        if (nglExperimentGroupId == 0) {
            return null
        }

        // Only group ids 1 to 3 match; any other id returns null, and the caller then falls back
        // to bucket selection.
        ExperimentGroup.values().forEach { group ->
            if (group.groupId == nglExperimentGroupId) {
                return group
            }
        }
        return null
    }

    private fun isEligibleFromPrefs(): Boolean {
        return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_eligible_for_ngl_experiment", false)
    }

    /** Returns true if the user is eligible for the NGL experiment and falls in one of its bucket ranges. */
    private fun isEligibleForBothBuckets(): Boolean {
        val isElligible =
            !FlipboardManager.instance.isBuildExcludedFromExperiments() && !FlipboardManager.instance.isUserExcludedFromExperiments() && NglExperiment.isEligibleFromPrefs()
        // Both bucket checks run even if the user is not eligible; the range 81–100 only affects
        // shouldShowExperiment, not the group choice.
        val bucket = Bucketing.isInBucketRange(
            447, FlipboardManager.instance.getBucketingId(), 100, 1, 10
        )
        val bucket2 = Bucketing.isInBucketRange(
            447, FlipboardManager.instance.getBucketingId(), 100, 81, 100
        )
        return isElligible && (bucket || bucket2)
    }

    /** Returns true if the user is eligible for the NGL experiment bucket. */
    private fun isEligibleForNglBucket(): Boolean {
        val isElligible =
            !FlipboardManager.instance.isBuildExcludedFromExperiments() && !FlipboardManager.instance.isUserExcludedFromExperiments() && NglExperiment.isEligibleFromPrefs()
        val bucket = Bucketing.isInBucketRange(
            447, FlipboardManager.instance.getBucketingId(), 100, 1, 10
        )
        return isElligible && bucket
    }

    /** Sets whether or not the user is eligible for the NGL experiment. */
    fun setEligible(isEligible: Boolean) {
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        val editor = prefs.edit()
        // This writes the 486 key, not the key that isEligibleFromPrefs reads, so it only changes
        // isEligible486 and the 486 range check.
        editor.putBoolean("pref_key_eligible_for_ngl_experiment_486", isEligible)
        editor.apply()
    }

    fun isEligible486(): Boolean {
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        return prefs.getBoolean("pref_key_eligible_for_ngl_experiment_486", false)
    }

    /** Returns true if we should show the NGL experiment. */
    fun shouldShowExperiment(): Boolean {
        // The right side of the or runs only when the left side is false, so
        // selectExperimentGroup, and its recording side effect, can be skipped.
        return (isEligibleForBothBuckets() || selectExperimentGroup() != null) && !FlipboardManager.isRelease
    }

    /** Returns true if the NGL bucket is active for the user. */
    fun shouldUseNglEverywhere(): Boolean {
        // A matching override group wins over bucket selection, and when neither yields a group
        // the result is false.
        return FlipboardManager.instance.isNglForced() ||
                (getOverrideGroup() ?: selectExperimentGroup())?.useNglEverywhere ?: false
    }
}
