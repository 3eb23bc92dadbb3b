/*
 * Tracks the id_group entries this client belongs to and joins them into one comma-separated
 * string. Server assignments arrive as a map through saveServerExperiments, are stored as JSON,
 * and updateClientExperiments splits them into plain entries and client tests, which may also set
 * ExperimentFlags. loadExperiments rebuilds the same in-memory strings from preferences, along
 * with the flea entries. getAllExperiments merges saved client entries, those strings and remote
 * config values; it and both update methods are synchronized on the object.
 */
package app.experiments

import android.content.SharedPreferences
import app.experiment.ngl.NglExperiment
import flipboard.json.JsonTypeToken
import flipboard.json.JsonUtils
import flipboard.app.R
import app.util.MapUtils
import flipboard.toolbox.PrefReader
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.util.ErrorReporter
import java.util.Locale

/**
 * Tracks which experiment groups this client is part of.
 */
object Experiments {
    /**
     * Preference keys: the client key holds a comma-separated id_group list, while the server and
     * flea keys hold JSON maps.
     */
    private const val EXPERIMENTS_FROM_CLIENT = "experiments_from_client"
    private const val EXPERIMENTS_FROM_SERVER = "experiments_from_server"
    private const val EXPERIMENTS_FROM_FLEA = "experiments_from_flea"
    /**
     * Ids compared with map keys in updateClientExperiments; a client_test entry with any other id
     * is neither applied nor recorded.
     */
    private const val EXPERIMENT_THE_SIGNAL_LAUNCH = "482"
    private const val EXPERIMENT_YOUR_GO_DARK = "513"

    /** Experiment ID/group values received from the server.  */
    private var serverExperiments: String? = null

    /** Local experiments for the client  */
    private var clientExperiments = StringBuilder()

    /**
     * Comma-separated id_group entries from the flea map, or null when no entry had a group.
     */
    private var fleaExperiments: String? = null

    /**
     * Get all of the experiment groups this user is a part of, separated by commas and in the order:
     * saved client experiments, server experiments, flea experiments, client tests, remote config experiments.
     */
    @JvmStatic
    @Synchronized
    fun getAllExperiments(): String {
        // Saved client entries are read again on every call, so entries written by
        // addClientExperiment appear without a reload.
        val experiments = FlipboardManager.instance.sharedPreferences.getString(EXPERIMENTS_FROM_CLIENT, null)
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Every remote config value whose key starts with flab_experiment_ is appended as-is.
        val firebaseExperiments = firebaseRemoteConfig
            .getKeysByPrefix("flab_experiment_")
            .map { firebaseRemoteConfig.getString(it) }

        // This order sets the output order. Example: saved 5_1, server 7_2, no flea, no client
        // tests and remote 8_3 give 5_1,7_2,8_3.
        val allExperiments = listOf(experiments, serverExperiments, getFleaExperiments(), clientExperiments.toString()) + firebaseExperiments

        // Null and blank parts are dropped so absent sources leave no empty slots between commas;
        // with no sources at all the result is an empty string.
        return allExperiments.filterNot { it.isNullOrBlank() }.joinToString(",")
    }

    /**
     * Get a list of the experiment id_group entries this client is a part of.
     */
    @JvmStatic
    fun getRunningExperimentsList(): List<String> {
        // each experiment is separated by comma (,)
        return getAllExperiments().split(",").filter { it.isNotEmpty() }
    }

    private fun getFleaExperiments(): String? {
        // Flea experiments are only included when the user allows them.
        return if (fleaExperiments != null && FlipboardManager.instance.user.isFleaTester()) fleaExperiments else null
    }

    /**
     * Rebuilds both in-memory strings from a whole id-to-info map, reading a group and a
     * client_test flag that defaults to false; entries without a non-blank group are skipped.
     * Example: {7: group 2} and {9: group 1, client_test} give serverExperiments 7_2 and no client
     * test, because 9 matches neither known id.
     */
    @Synchronized
    private fun updateClientExperiments(experiments: Map<String, Any?>) {
        // Update the combined experiments string.
        val sb = StringBuilder()

        // Replaced instead of appended to, so client tests from an earlier map do not linger.
        clientExperiments = StringBuilder()
        for (id in experiments.keys) {
            val info = MapUtils.getMap(experiments, id)
            val clientTest = MapUtils.getBoolean(info, "client_test", false)
            val group = MapUtils.getString(info, "group", null)
            if (group.isNullOrBlank()) {
                continue
            }

            if (clientTest) {
                // Each apply method also writes ExperimentFlags, even when it returns false; only
                // a true result records the test.
                val success = when (id) {
                    EXPERIMENT_YOUR_GO_DARK -> applyGroupFlag(group)
                    EXPERIMENT_THE_SIGNAL_LAUNCH -> applyLocaleExperiment(group)
                    else -> false
                }
                if (success) {
                    // client tests are kept apart from the server experiment id - group list.
                    if (clientExperiments.isNotEmpty()) {
                        clientExperiments.append(',')
                    }
                    clientExperiments.append(id)
                    clientExperiments.append('_')
                    clientExperiments.append(group)
                }
            } else {
                if (sb.isNotEmpty()) {
                    sb.append(",")
                }
                sb.append(id)
                sb.append("_")
                sb.append(group)
            }
        }

        // Now format the new string and store it globally.
        if (sb.isEmpty()) {
            serverExperiments = null
            return
        }

        serverExperiments = sb.toString()
    }

    /**
     * Saves and applies the experiment group assignments received from the server.
     */
    @JvmStatic
    fun saveServerExperiments(groups: Map<String, Any?>?) {
        // A null map changes nothing, so stored and in-memory state stay as they were.
        if (groups != null) {
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            // Stored before applying so that loadExperiments can rebuild the same state later;
            // apply() writes to disk in the background.
            editor.putString(EXPERIMENTS_FROM_SERVER, JsonUtils.toJson(groups))
            editor.apply()
            updateClientExperiments(groups)
        }
    }

    /**
     * Stores a client experiment group unless it is already stored.
     */
    @JvmStatic
    fun addClientExperiment(experimentId: String, groupId: String) {
        // Blank ids or groups are rejected before anything is read or written.
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException(
                "Experiment Id:$experimentId or group id:$groupId is null or empty"
            )
        }
        var newExperiment = "${experimentId}_$groupId"
        val experiments = PrefReader.getString(GlobalPrefs.getGlobalSharedPrefs(), EXPERIMENTS_FROM_CLIENT)
        if (!experiments.isNullOrBlank()) {
            // Whole entries are compared, so an id_group inside a longer stored entry does not
            // count as present.
            if (!experiments.split(",").contains(newExperiment)) {
                // Example: stored 5_1,6_2 plus 6_3 gives 5_1,6_2,6_3, while adding 6_2 again
                // writes back the stored value unchanged.
                newExperiment = "$experiments,$newExperiment"
            } else {
                newExperiment = experiments
            }
        }
        val editor = FlipboardManager.instance.sharedPreferences.edit()
        editor.putString(EXPERIMENTS_FROM_CLIENT, newExperiment)
        editor.apply()
    }

    /**
     * Returns true only for groups 1, 2 and 3, and only group 3 sets the flag to true; every other
     * path writes false, so a value from an earlier map never survives.
     */
    private fun applyGroupFlag(group: String): Boolean {
        // The NGL check and both opt-outs take precedence over the group, so an opted-out user is
        // not recorded in this test.
        if (NglExperiment.shouldUseNglEverywhere()) {
            ExperimentFlags.isExperimentEnabled = false
            return false
        } else if (FlipboardManager.instance.isExperimentOptOut() || FlipboardManager.instance.isClientTestOptOut()) {
            ExperimentFlags.isExperimentEnabled = false
            return false
        } else {
            when (group) {
                "1" -> {
                    ExperimentFlags.isExperimentEnabled = false
                    return true
                }
                "2" -> {
                    ExperimentFlags.isExperimentEnabled = false
                    return true
                }
                "3" -> {
                    ExperimentFlags.isExperimentEnabled = true
                    return true
                }
            }
            ExperimentFlags.isExperimentEnabled = false
            return false
        }
    }

    /**
     * Load the experiments saved in the preferences
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        // Read the local cache of the experiments.
        var experimentString = sharedPrefs.getString(EXPERIMENTS_FROM_SERVER, null)
        // Server JSON is read before flea JSON, and each is skipped when its key is absent.
        if (experimentString != null) {
            // A null parse result for a non-null string is reported with the raw JSON, and the
            // previous in-memory state is kept.
            val serverExperiments = JsonUtils.fromJson(experimentString, ExperimentsFromServerType())
            if (serverExperiments != null) {
                updateClientExperiments(serverExperiments)
            } else {
                ErrorReporter.report(RuntimeException("Experiments was null, but json was not"), experimentString)
            }
        }

        experimentString = sharedPrefs.getString(EXPERIMENTS_FROM_FLEA, null)
        if (experimentString != null) {
            val fleaExperiments = JsonUtils.fromJson(experimentString, ExperimentsFromFleaType())
            if (fleaExperiments != null) {
                updateFleaExperiments(fleaExperiments)
            } else {
                ErrorReporter.report(RuntimeException("Experiments from flea was null, but json was not"), experimentString)
            }
        }
    }

    /**
     * Uses the same id_group format as updateClientExperiments, but client_test entries are
     * dropped instead of applied, so flea data never writes ExperimentFlags.
     */
    @Synchronized
    private fun updateFleaExperiments(experiments: Map<String, Any?>) {
        // Update the combined experiments string.
        val sb = StringBuilder()

        for (id in experiments.keys) {
            val info = MapUtils.getMap(experiments, id)
            val clientTest = MapUtils.getBoolean(info, "client_test", false)
            if (clientTest) {
                continue
            }
            val group = MapUtils.getString(info, "group", null)
            if (group.isNullOrBlank()) {
                continue
            }

            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(id)
            sb.append("_")
            sb.append(group)
        }

        // Now format the new string and store it globally.
        if (sb.isEmpty()) {
            // Null instead of empty, so getFleaExperiments and getAllExperiments treat it as
            // absent.
            fleaExperiments = null
            return
        }

        fleaExperiments = sb.toString()
    }

    /**
     * experimentValue holds a string resource id, or 0 for none. Groups 1 and 2 succeed with 0,
     * groups 3 to 5 each choose a label resource, and any other group fails.
     */
    private fun applyLocaleExperiment(group: String): Boolean {
        return if (NglExperiment.shouldShowExperiment()) {
            ExperimentFlags.experimentValue = 0
            false
        } else if (FlipboardManager.instance.isExperimentOptOut() || FlipboardManager.instance.isClientTestOptOut()) {
            ExperimentFlags.experimentValue = 0
            false
        } else if (Locale.getDefault().language == Locale.US.language) {
            when (group) {
                "1" -> {
                    ExperimentFlags.experimentValue = 0
                    return true
                }
                "2" -> {
                    ExperimentFlags.experimentValue = 0
                    return true
                }
                "3" -> {
                    ExperimentFlags.experimentValue = R.string.flip_label_save
                    return true
                }
                "4" -> {
                    ExperimentFlags.experimentValue = R.string.flip_label_collect
                    return true
                }
                "5" -> {
                    ExperimentFlags.experimentValue = R.string.flip_label_flip
                    return true
                }
            }
            ExperimentFlags.experimentValue = 0
            false
        } else {
            ExperimentFlags.experimentValue = 0
            false
        }
    }

    /**
     * These tokens carry the Map<String, Any?> type argument into JsonUtils.fromJson.
     */
    private class ExperimentsFromServerType : JsonTypeToken<Map<String, Any?>>()
    private class ExperimentsFromFleaType : JsonTypeToken<Map<String, Any?>>()
}
