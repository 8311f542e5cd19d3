/*
 * Hosts the policy screen: the activity gets its DualViewModel through PolicyViewModelFactory and,
 * while at least STARTED, feeds the view model's repair-hint flow into a RepairHintCollector.
 * Private helpers load source apps off the main thread, fetch a fresh verified target and probe
 * dual state, and orphanPackagesOf finds ticked packages missing from a catalog.
 */
package com.galmelio.plus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galmelio.core.VerifiedTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 策略页面 Activity，通过 [DualViewModel] 观察状态。
 */
class PolicyActivity : ComponentActivity() {

    /**
     * The factory runs only when the model is first created, so testViewModel must be set before
     * vm is first read.
     */
    val vm: DualViewModel by viewModels { PolicyViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED and launched again when
            // it returns, so collection restarts each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeRepairHints()
            }
        }
    }

    /** 收集来自应用入口的修复提示流 */
    private suspend fun observeRepairHints() {
        vm.repairHintFromApp.collect(RepairHintCollector(this))
    }

    /** 加载源应用列表；失败时返回空列表 */
    private suspend fun loadAppsForRender(): List<SourceAppEntry> {
        val apps = withContext(Dispatchers.IO) {
            try {
                loadSourceApps(packageManager, 0) ?: emptyList()
            } catch (e: Throwable) {
                emptyList()
            }
        }
        return apps
    }

    /** 拉取最新的 verifiedTarget */
    private suspend fun fetchVerifiedTargetForWarning(): VerifiedTarget {
        return vm.fetchFreshVerifiedTarget()
    }

    /** 探测 delta 中各包的双开状态，附带目标 userId */
    private suspend fun probeDeltaForWarning(delta: Set<String>, verifiedTarget: PreClearDualTarget?): DualProbeResult {
        return probeDualApps(delta, verifiedTarget?.userId)
    }

    companion object {
        /** 测试 seam：非 null 时由工厂直接返回 */
        internal var testViewModel: DualViewModel? = null
    }

}

/** 返回 ticks 中不在目录包名里的包；任一集合为空或出错时返回空集 */
fun orphanPackagesOf(ticks: Set<String>, catalogPackageNames: Set<String>): Set<String> {
    // Example: ticks {a, b, c} with catalog {b} gives {a, c}, while an empty catalog yields
    // nothing rather than every tick.
    if (catalogPackageNames.isEmpty()) return emptySet()
    if (ticks.isEmpty()) return emptySet()
    return try {
        ticks.filterNotTo(mutableSetOf()) { catalogPackageNames.contains(it) }
    } catch (e: Exception) {
        emptySet()
    }
}
