/*
 * This Application process registers as an XposedService client only for the owner user. It keeps
 * the bound service in a process-wide atomic reference and runs the registered callbacks whenever
 * a bind sets that reference or a death clears it. Static helpers read remote preferences through
 * the stored service. They return null outside the owner user or while no service is bound. Lazily
 * built coordinators sit on top: one over a local repair-hint store, and a BBC toggle coordinator
 * whose initial state comes from remote prefs and whose writer lambda saves changes back to them.
 */
package com.galmelio.plus

import android.app.Application
import android.content.SharedPreferences
import android.os.Process
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class GalaxyApp : Application(), XposedServiceHelper.OnServiceListener {

    override fun onCreate() {
        super.onCreate()
        // Only the owner user (userId 0) registers as an XposedService client.
        // A failure in the uid check skips the registration.
        try {
            // Returning here leaves the listener unregistered, so serviceRef stays null and
            // remotePreferences yields null in this process.
            if (userIdFromUid(Process.myUid()) != 0) {
                return
            }
        } catch (e: Throwable) {
            try { System.err.println("[GalaxyApp] owner-user check failed (${e.javaClass.name}); skipping XposedServiceHelper registration") } catch (_: Throwable) {}
            return
        }
        XposedServiceHelper.registerListener(this)
    }

    override fun onServiceBind(service: XposedService) {
        // A newer bind replaces any earlier service unconditionally before listeners run.
        serviceRef.set(service)
        notifyServiceListeners()
    }

    override fun onServiceDied(service: XposedService) {
        // The reference is cleared only if the dead service is still the current one. A late death
        // of an older service therefore neither drops a newer binding nor fires listeners.
        if (serviceRef.compareAndSet(service, null)) {
            notifyServiceListeners()
        }
    }

    private fun notifyServiceListeners() {
        // CopyOnWriteArrayList iterates a snapshot, so listeners added or removed during
        // notification don't affect this pass or throw.
        for (listener in serviceBindListeners) {
            try {
                listener()
            } catch (e: Throwable) {
                // A failing listener must not keep the later listeners from running.
                try { System.err.println("[GalaxyApp] service bind listener threw ${e.javaClass.name}; continuing") } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Process-wide PolicyTxCoordinator, backed by a repair-hint store in this
     * app's own SharedPreferences (null when the store can't be created).
     */
    val policyTxCoordinator: PolicyTxCoordinator by lazy {
        PolicyTxCoordinator(
            runCatching {
                getSharedPreferences("dual_policy_repair_hint", MODE_PRIVATE).repairHintStore()
            }.getOrNull()
        )
    }

    /** Initial BBC toggle state, read from the remote hook policy prefs. */
    internal val bbcToggleRuntimeState: BbcToggleRuntimeState by lazy {
        BbcToggleRuntimeState(
            remoteHookPolicyStore { remotePreferences("dual_policy") }.isBbcInjectionEnabled()
        )
    }

    internal val bbcToggleCoordinator: BbcToggleCoordinator by lazy {
        BbcToggleCoordinator(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            bbcToggleRuntimeState,
            { enabled: Boolean ->
                // The remote preferences are resolved again on every write.
                remoteHookPolicyStore { remotePreferences("dual_policy") }
                    .setBbcInjectionEnabledDetailed(enabled)
            },
        )
    }

    companion object {
        /**
         * Kept in the companion so that static helpers can reach the service state without the
         * Application instance.
         */
        private val serviceRef = AtomicReference<XposedService?>(null)
        private val serviceBindListeners = CopyOnWriteArrayList<() -> Unit>()

        fun addServiceBindListener(listener: () -> Unit) {
            serviceBindListeners.add(listener)
        }

        fun removeServiceBindListener(listener: () -> Unit) {
            serviceBindListeners.remove(listener)
        }

        /** Remote preferences of [group], or null outside the owner user or without a bound service. */
        fun remotePreferences(group: String): SharedPreferences? {
            try {
                if (userIdFromUid(Process.myUid()) != 0) {
                    return null
                }
            } catch (_: Throwable) {
                return null
            }
            return try {
                serviceRef.get()?.getRemotePreferences(group)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Reflects only bind and death callbacks, not the owner-user check in remotePreferences.
         */
        fun isServiceConnected(): Boolean = serviceRef.get() != null
    }
}
