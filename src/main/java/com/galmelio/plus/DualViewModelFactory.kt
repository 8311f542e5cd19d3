/*
 * Creates the DualViewModel for a ViewModelProvider by wiring in both privilege channels,
 * persisted preferences, clocks, string lookup and a policy transaction coordinator. In create,
 * the saved channel preference is loaded first, falling back to AUTO on any fault. The su binary
 * is then probed and a channel is assembled from the two results. Its chosen gateway, both raw
 * gateways and the resolved channel go to the view model along with callbacks. The companion keeps
 * one process-wide fallback coordinator and detection helpers that the view model also receives as
 * lambdas, so it can check su and Shizuku again later.
 */
package com.galmelio.plus

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galmelio.core.DualRepository
import com.galmelio.core.Elevator
import com.galmelio.core.ShizukuElevator
import com.galmelio.core.SuElevator
import java.io.File
import rikka.shizuku.Shizuku

/**
 * Builds the [DualViewModel] from the assembled channel, the persisted
 * preferences and the policy coordinator.
 */
class DualViewModelFactory(
    private val appContext: Context,
    private val appPackageName: String,
) : ViewModelProvider.Factory {

    /**
     * Companion state is shared by every factory instance in the process, so all factories built
     * on a non-GalaxyApp context hand out the same fallback coordinator.
     */
    companion object {
        // Fallback coordinator for a context that is not GalaxyApp.
        @Volatile
        private var appCoordinatorFallback: PolicyTxCoordinator = PolicyTxCoordinator()

        /** Tests only: close the current fallback coordinator and replace it
         * with a fresh one. */
        internal fun resetFallbackForTest() {
            // A failing close is swallowed so the replacement below still happens and the next
            // test starts with a fresh coordinator.
            try {
                appCoordinatorFallback.close()
            } catch (e: Exception) {
            }
            appCoordinatorFallback = PolicyTxCoordinator()
        }

        /**
         * Only these fixed locations are checked; a su binary elsewhere is not detected.
         */
        private val SU_PATHS =
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")

        /** `su` presence probe (existence only). */
        internal fun suBinaryPresent(): Boolean = SU_PATHS.any {
            // A path whose check throws counts as absent, so one unreadable location does not stop
            // the rest; any stops at the first path that exists.
            try {
                File(it).exists()
            } catch (e: Exception) {
                false
            }
        }

        /** Shizuku binder is alive and the permission is granted. */
        internal fun shizukuAuthorizedNow(): Boolean = try {
            // The && means the permission is only checked once the binder answers, and any
            // exception reports not authorized.
            Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The final cast to T is unchecked because of erasure and relies on the isAssignableFrom test
     * below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also matches when a supertype of DualViewModel is requested, which still yields a
        // DualViewModel; any other class reaches the throw at the end.
        if (modelClass.isAssignableFrom(DualViewModel::class.java)) {
            // The user's persisted channel pick — loaded once here, saved on
            // every change below. A storage fault degrades (default AUTO / no
            // persistence) instead of failing ViewModel creation.
            val prefs = runCatching {
                appContext.applicationContext
                    .getSharedPreferences("dual_channel_prefs", Context.MODE_PRIVATE)
            }.getOrNull()
            // Both a missing prefs object and a throwing load end at AUTO, so a damaged stored
            // value never blocks creation.
            val preference = runCatching {
                prefs?.let { loadChannelPreference(it) } ?: ChannelPreference.AUTO
            }.getOrDefault(ChannelPreference.AUTO)
            // The initial assembly treats Shizuku as unauthorized; the live Shizuku state is only
            // read later through detectShizukuAuthorized.
            val assembly = assembleChannel(
                preference = preference,
                suPresent = suBinaryPresent(),
                shizukuAuthorized = false,
                packageName = appPackageName,
            )
            // This second preferences file is kept apart from the channel preferences and backs
            // the selection store passed below.
            val selectionPrefs = appContext.applicationContext
                .getSharedPreferences("dual_selection", Context.MODE_PRIVATE)
            return DualViewModel(
                repo = DualRepository(assembly.gateway),
                elevator = assembly.gateway.privilege,
                elevators = listOf<Elevator>(
                    SuElevator(assembly.suGateway),
                    ShizukuElevator(assembly.shizukuGateway),
                ),
                channelPreference = preference,
                appPackageName = appPackageName,
                onChannelPreferenceChanged = { p ->
                    prefs?.let {
                        // A failed save is ignored so that changing the channel still takes effect
                        // in memory even if it cannot be persisted.
                        try {
                            it.saveChannelPreference(p)
                        } catch (e: Exception) {
                        }
                    }
                },
                detectSuPresent = { suBinaryPresent() },
                detectShizukuAuthorized = { shizukuAuthorizedNow() },
                suGateway = assembly.suGateway,
                shizukuGateway = assembly.shizukuGateway,
                initialGateway = assembly.gateway,
                initialResolved = assembly.channel,
                nowMillis = { System.currentTimeMillis() },
                elapsedRealtime = { SystemClock.elapsedRealtime() },
                selectionStore = selectionPrefs.selectionStore(),
                policyStore = remoteHookPolicyStore {
                    // The remote preferences are fetched whenever the store invokes this lambda,
                    // not at factory time.
                    GalaxyApp.remotePreferences("dual_policy")
                },
                userIdOf = { userIdFromUid(android.os.Process.myUid()) },
                stringOf = { block ->
                    appContext.applicationContext.getString(block.stringRes(), *block.args.toTypedArray())
                },
                // The process GalaxyApp's coordinator when available, the
                // companion fallback otherwise.
                txCoordinator = (appContext.applicationContext as? GalaxyApp)
                    ?.policyTxCoordinator ?: appCoordinatorFallback,
                policyText = { t ->
                    val r = appContext.applicationContext.resources
                    when (t.kind) {
                        // The when is an expression with no else branch, so every new
                        // PolicyTextKind needs its own branch here or the code will not compile.
                        PolicyTextKind.BUSY -> r.getString(R.string.policy_busy)
                        PolicyTextKind.OWNER_WRITE -> r.getString(R.string.policy_owner_write)
                        PolicyTextKind.OWNER_OPERATE -> r.getString(R.string.policy_owner_operate)
                        PolicyTextKind.UNKNOWN_REFRESH -> r.getString(R.string.policy_unknown_refresh)
                        PolicyTextKind.EMPTY_SELECTION -> r.getString(R.string.policy_empty_selection)
                        PolicyTextKind.CATALOG_LOADING -> r.getString(R.string.policy_catalog_loading)
                        PolicyTextKind.CATALOG_MISSING -> r.getString(R.string.policy_catalog_missing)
                        // count is passed twice, first to choose the plural form and then as the
                        // format argument; in English, 1 picks the singular text and 3 picks the
                        // plural with 3 filled in.
                        PolicyTextKind.DROPPED -> r.getQuantityString(
                            R.plurals.policy_dropped,
                            t.count,
                            t.count,
                        )
                        PolicyTextKind.CANCELLED -> r.getString(R.string.policy_cancelled)
                        PolicyTextKind.NO_PENDING -> r.getString(R.string.policy_no_pending)
                        PolicyTextKind.IN_PROGRESS -> r.getString(R.string.policy_in_progress)
                        PolicyTextKind.TTL_EXPIRED -> r.getString(R.string.policy_ttl_expired)
                        PolicyTextKind.NO_STORE_WRITE -> r.getString(R.string.policy_no_store_write)
                        PolicyTextKind.NO_STORE_CLEAR -> r.getString(R.string.policy_no_store_clear)
                        PolicyTextKind.NO_STORE_READ -> r.getString(R.string.policy_no_store_read)
                        // Same two-use pattern as DROPPED: t.count selects the plural form and is
                        // also the number shown.
                        PolicyTextKind.WRITE_SUCCESS -> r.getQuantityString(
                            R.plurals.policy_written,
                            t.count,
                            t.count,
                        )
                        PolicyTextKind.WRITE_FAILED -> r.getString(R.string.policy_write_failed)
                        PolicyTextKind.CLEAR_SUCCESS -> r.getString(R.string.policy_cleared)
                        PolicyTextKind.CLEAR_FAILED -> r.getString(R.string.policy_clear_failed)
                        PolicyTextKind.REFRESHED -> r.getString(R.string.policy_refreshed)
                        PolicyTextKind.REFRESH_FAILED -> r.getString(R.string.policy_refresh_failed)
                        PolicyTextKind.BLIND_CLEAR_FIRST -> r.getString(R.string.policy_blind_clear_first)
                        PolicyTextKind.BLIND_CLEAR_EXPIRED -> r.getString(
                            R.string.policy_blind_clear_expired,
                        )
                        PolicyTextKind.CORRUPT_DETECTED -> r.getString(R.string.policy_corrupt_detected)
                        PolicyTextKind.CORRUPT_REPAIR_FIRST -> r.getString(R.string.policy_corrupt_repair_first)
                        PolicyTextKind.CORRUPT_REPAIRED -> r.getString(R.string.policy_corrupt_repaired)
                        PolicyTextKind.CORRUPT_REPAIR_FAILED -> r.getString(
                            R.string.policy_corrupt_repair_failed,
                        )
                        PolicyTextKind.CORRUPT_REPAIR_TIMEOUT -> r.getString(
                            R.string.policy_corrupt_repair_timeout,
                        )
                        PolicyTextKind.WRITE_TIMEOUT -> r.getString(R.string.policy_write_timeout)
                        PolicyTextKind.CLEAR_TIMEOUT -> r.getString(R.string.policy_clear_timeout)
                        PolicyTextKind.UNRESOLVED_REFRESH -> r.getString(
                            R.string.policy_unresolved_refresh,
                        )
                        PolicyTextKind.POLICY_NOT_ACKNOWLEDGED -> r.getString(
                            R.string.policy_not_acknowledged,
                        )
                        PolicyTextKind.BLIND_CLEAR_REFRESH_FIRST -> r.getString(
                            R.string.policy_blind_clear_refresh_first,
                        )
                        PolicyTextKind.REPAIRED_NO_BACKUP -> r.getString(
                            R.string.policy_repaired_no_backup,
                        )
                    }
                },
            ) as T
        }
        // Reached for any class DualViewModel cannot be assigned to, so this factory serves only
        // this one view model.
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
