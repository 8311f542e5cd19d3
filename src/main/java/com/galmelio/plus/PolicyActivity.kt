/*
 * Hosts the policy screen: the activity gets its DualViewModel through PolicyViewModelFactory and,
 * while at least STARTED, feeds the view model's repair-hint flow into an PolicyRepairHintCollector.
 * Private helpers load source apps off the main thread, fetch a fresh verified target and probe
 * dual state, and orphanPackagesOf finds ticked packages missing from a catalog.
 */
package com.galmelio.plus

import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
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

    var policyDraftKnown = false
    var phaseIsIdle = true
    var lastSyncedDraft: Set<String>? = null
    var ticks: MutableSet<String> = mutableSetOf()
    var lastPhase: PolicyWritePhase? = null
    var pendingWarningConsent: PolicyWriteConsent? = null

    /** Icons by package, least recently used first. */
    val iconCache = LinkedHashMap<String, Drawable>(16, 0.75f, true)
    private var catalog: List<SourceAppEntry> = emptyList()
    private val dialogState = PolicyConfirmDialogState()
    private var confirmDialog: AlertDialog? = null
    private lateinit var statusView: TextView
    private lateinit var repairHintView: TextView
    private lateinit var counterView: TextView
    private lateinit var listView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogState.restoreFromBundle(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        statusView = TextView(this).also { root.addView(it) }
        repairHintView = TextView(this).also { root.addView(it) }
        counterView = TextView(this).also { root.addView(it) }
        val app = application as? GalaxyApp
        if (app != null) {
            val bbc = Switch(this).apply { isChecked = app.bbcToggleRuntimeState.confirmedOrUnknown ?: true }
            bbc.setOnCheckedChangeListener { _, on ->
                app.bbcToggleCoordinator.submit(app.bbcToggleRuntimeState.nextSequence(), on) {}
            }
            root.addView(bbc)
            lifecycleScope.launch {
                app.bbcToggleRuntimeState.effectStatus.collect { bbc.setText(bbcEffectPresentationFor(it).summaryRes) }
            }
        }
        val buttons = LinearLayout(this)
        buttons.addView(Button(this).apply { setText(R.string.action_write_policy); setOnClickListener { requestWrite() } })
        buttons.addView(Button(this).apply { setText(R.string.action_clear_policy_draft); setOnClickListener { vm.clearPolicyDraft() } })
        buttons.addView(Button(this).apply { setText(R.string.action_refresh_policy_draft); setOnClickListener { vm.refreshPolicyDraft() } })
        root.addView(buttons)
        listView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(listView) })
        setContentView(root)

        lifecycleScope.launch {
            catalog = loadAppsForRender()
            renderList()
        }
        lifecycleScope.launch { observeUiState(this@PolicyActivity) }
        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED and launched again when
            // it returns, so collection restarts each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeRepairHints()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dialogState.saveToBundle(outState)
    }

    fun applyStatus(s: UiState) {
        statusView.text = if (s.policyMessage.isNotEmpty()) s.policyMessage
        else if (s.policyDraftKnown) getString(R.string.policy_draft_format, s.policyDraft.size) else vm.policyText(PolicyText(PolicyTextKind.UNKNOWN_REFRESH))
    }

    fun applyRepairHint(s: UiState) {
        val show = vm.repairHintFromApp.value || s.policyRepair
        repairHintView.visibility = if (show) View.VISIBLE else View.GONE
        repairHintView.text = vm.policyText(PolicyText(if (s.policyRepair) PolicyTextKind.CORRUPT_DETECTED else PolicyTextKind.BLIND_CLEAR_REFRESH_FIRST))
    }

    /** One row per catalog app plus any ticked package the catalog lacks; rows are editable only while idle. */
    fun renderList() {
        listView.removeAllViews()
        val rows = ArrayList<Pair<String, ImageView>>()
        val names = catalog.map { it.packageName to it.label } +
            orphanPackagesOf(ticks, catalog.map { it.packageName }.toSet()).map { it to it }
        for ((pkg, label) in names) {
            val row = LinearLayout(this)
            val icon = ImageView(this)
            row.addView(icon, LinearLayout.LayoutParams(48, 48))
            row.addView(CheckBox(this).apply {
                text = getString(R.string.source_row, label, pkg)
                isChecked = pkg in ticks
                isEnabled = phaseIsIdle
                setOnCheckedChangeListener { _, on ->
                    if (on) ticks.add(pkg) else ticks.remove(pkg)
                    updateCounter()
                }
            })
            listView.addView(row)
            rows += pkg to icon
        }
        lifecycleScope.launch { kickIconLoad(rows, this@PolicyActivity) }
    }

    fun updateCounter() {
        counterView.text = resources.getQuantityString(R.plurals.policy_editor_counter, ticks.size, ticks.size)
    }

    private fun requestWrite() {
        val prefs = getSharedPreferences(RISK_ACK_PREFS_NAME, MODE_PRIVATE).riskAckStore()
        val write = { vm.requestPolicyWrite(ticks.toSet(), catalog.map { it.packageName }.toSet()) }
        if (shouldShowRiskGate(prefs.isAcknowledged())) showRiskAckGate(this, prefs, write) else write()
    }

    /** Shows the confirm dialog while a write waits in QUEUED and closes it otherwise. */
    fun syncPolicyConfirmDialog(pending: PendingPolicyWrite?, phase: PolicyWritePhase) {
        dialogState.onSavingFlip(phase == PolicyWritePhase.SAVING)
        if (pending == null || phase != PolicyWritePhase.QUEUED) {
            if (pending == null) dialogState.onPendingCleared()
            confirmDialog?.dismiss()
            confirmDialog = null
            return
        }
        if (confirmDialog?.isShowing == true) return
        dialogState.onDialogShown(pending, false)
        val ack = CheckBox(this).apply {
            text = getString(R.string.risk_ack_positive)
            isChecked = dialogState.acknowledged
            setOnCheckedChangeListener { _, on -> dialogState.onAckChanged(on, pending.generation) }
        }
        confirmDialog = AlertDialog.Builder(this)
            .setTitle(R.string.risk_details_title)
            .setMessage(pending.packages.sorted().joinToString("\n"))
            .setView(ack)
            .setPositiveButton(R.string.risk_ack_positive) { _, _ -> confirmWrite(pending, dialogState.acknowledged) }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> vm.cancelPolicyWrite() }
            .show()
    }

    /** Entries the write drops need a consent built from a fresh probe of their clones. */
    private fun confirmWrite(pending: PendingPolicyWrite, acknowledged: Boolean) {
        val delta = policyRemovalDelta(pending.baseWarnedOld.orEmpty(), pending.packages)
        if (delta.isEmpty()) return vm.confirmPolicyWrite(acknowledged)
        lifecycleScope.launch {
            buildRealConsentThenAction(delta, false, this@PolicyActivity) { vm.confirmPolicyWrite(acknowledged, it) }
        }
    }

    /** 收集来自应用入口的修复提示流 */
    private suspend fun observeRepairHints() {
        vm.repairHintFromApp.collect(PolicyRepairHintCollector(this))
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
