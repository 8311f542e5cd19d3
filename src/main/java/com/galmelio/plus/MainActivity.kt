/*
 * The launcher screen: channel choice and status lines, the package-name field with its clone,
 * remove and grant buttons, the source-app list with selection and batch clone, the dual
 * profile's clone list, the policy draft with its write, clear and refresh actions, and the
 * diagnosis export and risk details dialogs.
 */
package com.galmelio.plus

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.galmelio.core.VerifiedTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Builds its whole view tree in code and redraws it from UiState snapshots. render records each
 * snapshot in lastState, and renderList and refreshManualEnablement fall back to vm.state.value
 * until the first snapshot arrives.
 */
class MainActivity : ComponentActivity() {

    /** The factory runs only when the model is first created, so testViewModel must be set first. */
    val vm: DualViewModel by viewModels { MainActivityVmFactory(this) }

    /**
     * updateShizukuLine reads this snapshot instead of querying the package manager or the binder,
     * so the Shizuku line shows only the most recently stored presence.
     */
    data class CachedShizukuPresence(val installed: Boolean, val alive: Boolean)

    /**
     * onWriteListToggleClick clears this whenever its generation differs from the generation of
     * the write whose list is being toggled.
     */
    var pendingWarningConsent: PolicyWriteConsent? = null
    var lastState: UiState? = null
    /**
     * Bumped before each Shizuku permission request and each presence refresh, and the new value
     * is passed to that call.
     */
    var shizukuGen = 0
    /**
     * Both flags start false, so updateShizukuLine shows shizuku_state_unknown until another
     * snapshot is stored.
     */
    var cachedShizukuState = CachedShizukuPresence(installed = false, alive = false)

    // Label lookups: the cache belongs to one catalog load (its key is the epoch), lookups in
    // flight are latched per package, and callers waiting on a label are parked per package.
    val labelCache = HashMap<String, String>()
    /**
     * When add returns false, a lookup for that package is already running, so requestLabel
     * launches at most one lookup per package at a time.
     */
    val labelInflight: MutableSet<String> = HashSet()
    /**
     * Each waiting callback is stored with the epoch that was current when it was requested, and
     * arbitrateLabelCompletion compares those epochs against the active one.
     */
    val labelCallbacks = HashMap<String, MutableList<Pair<Int?, (String) -> Unit>>>()
    /**
     * Null until the first catalog load finishes; each load then adds one (null becomes 1, 1
     * becomes 2), which makes lookups launched earlier stale.
     */
    var labelCacheCatalogKey: Int? = null
    /**
     * renderList rebuilds this map every time, so rebindClonedLabel only reaches rows currently
     * shown; a package that is not listed is ignored.
     */
    private val clonedLabelViews = HashMap<String, TextView>()

    /**
     * Empty until the IO load finishes; a null load result also leaves it empty.
     */
    private var catalog: List<SourceAppEntry> = emptyList()
    /**
     * Records what renderList last drew. Both start null, so the first render always rebuilds the
     * lists; later renders skip the rebuild when neither value has changed.
     */
    private var renderedCloned: List<String>? = null
    private var renderedSelection: Set<String>? = null
    /**
     * At most one write confirmation is open at a time; syncWriteDialog keeps it while the write
     * stays QUEUED and dismisses it otherwise.
     */
    private var writeDialog: AlertDialog? = null
    /**
     * These views are assigned in onCreate; render, renderList and refreshManualEnablement touch
     * them and must not run before that.
     */
    private lateinit var pkgInput: EditText
    private lateinit var searchInput: EditText
    private lateinit var msgView: TextView
    private lateinit var blockView: TextView
    private lateinit var channelLine: TextView
    private lateinit var shizukuLine: TextView
    private lateinit var hookLine: TextView
    private lateinit var policyLine: TextView
    private lateinit var sourceList: LinearLayout
    private lateinit var clonedList: LinearLayout
    /**
     * The clone, remove and grant buttons, which refreshManualEnablement enables and disables
     * together.
     */
    private lateinit var manualButtons: List<Button>
    private lateinit var batchButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // text() appends a TextView to root; button() appends a button to the given row and wires
        // its click.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun text(): TextView = TextView(this).also { root.addView(it) }
        fun button(res: Int, row: LinearLayout, id: Int = View.NO_ID, click: () -> Unit): Button =
            Button(this).apply { this.id = id; setText(res); setOnClickListener { click() } }.also { row.addView(it) }

        channelLine = text()
        shizukuLine = text()
        hookLine = text()
        val group = RadioGroup(this).apply { id = R.id.channel_group; orientation = RadioGroup.HORIZONTAL }
        val channels = listOf(
            Triple(R.id.channel_auto, R.string.channel_auto, ChannelPreference.AUTO),
            Triple(R.id.channel_root, R.string.channel_root, ChannelPreference.ROOT),
            Triple(R.id.channel_shizuku, R.string.channel_shizuku, ChannelPreference.SHIZUKU),
            Triple(R.id.channel_lsposed, R.string.channel_lsposed, ChannelPreference.LSPOSED),
        )
        for ((id, res, _) in channels) group.addView(RadioButton(this).apply { this.id = id; setText(res) })
        // The radio matching the model's channel is checked before the listener is attached, so
        // this initial check does not call setChannel.
        group.check(channels.first { it.third == vm.state.value.channel }.first)
        // Ids outside the four channels and re-selection of the current channel are ignored, so
        // only a real change reaches setChannel.
        group.setOnCheckedChangeListener { _, checked ->
            channels.firstOrNull { it.first == checked }?.third?.takeIf { it != vm.state.value.channel }?.let { vm.setChannel(it) }
        }
        root.addView(HorizontalScrollView(this).apply { id = R.id.channel_scroll; addView(group) })

        val deviceRow = LinearLayout(this).also { root.addView(HorizontalScrollView(this).apply { addView(it) }) }
        button(R.string.action_reconnect, deviceRow, R.id.refresh_btn) { vm.reconnectAndRefresh() }
        // Each permission request takes a new generation number.
        button(R.string.action_request_shizuku, deviceRow) { lifecycleScope.launch { requestShizukuPermission(++shizukuGen) } }
        // A grant reconnects and redraws the Shizuku line; a refusal is not asked again.
        Shizuku.addRequestPermissionResultListener { _, result -> if (result == PackageManager.PERMISSION_GRANTED) { vm.reconnectAndRefresh(false); refreshShizukuPresenceCache() } }
        button(R.string.action_diagnose_hook, deviceRow) { vm.diagnoseHook() }
        button(R.string.action_export_diagnosis, deviceRow) { showDiagnosticExport() }
        button(R.string.risk_details_entry, deviceRow) { showRiskDetailsDialog(this) }

        pkgInput = EditText(this).apply { id = R.id.pkg_input; setHint(R.string.pkg_input_hint) }
        root.addView(pkgInput)
        val manualRow = LinearLayout(this).also { root.addView(it) }
        // Clone and remove pass the raw field text, while grant trims it first. The third button
        // reuses the clone label and then overrides its text.
        manualButtons = listOf(
            button(R.string.action_clone, manualRow, R.id.clone_btn) { vm.clone(pkgInput.text.toString()) },
            button(R.string.action_remove, manualRow, R.id.remove_btn) { vm.requestRemove(pkgInput.text.toString()) },
            button(R.string.action_clone, manualRow, R.id.perm_btn) {
                vm.grant(pkgInput.text.toString().trim(), "android.permission.POST_NOTIFICATIONS")
            }.apply { text = "授予通知權限" },
        )
        pkgInput.addTextChangedListener(PackageInputWatcher(pkgInput, this))
        msgView = TextView(this).apply { id = R.id.msg_view }.also { root.addView(it) }
        blockView = TextView(this).apply { id = R.id.write_block_reason }.also { root.addView(it) }

        policyLine = text()
        val policyRow = LinearLayout(this).also { root.addView(HorizontalScrollView(this).apply { addView(it) }) }
        // Each selected key is cut to the text after its first colon, e.g. "k:com.example.app"
        // gives "com.example.app"; a key with no colon is sent whole. The catalog's package names
        // go along as the second set.
        button(R.string.action_write_policy, policyRow) {
            vm.requestPolicyWrite(vm.state.value.selectedKeys.mapTo(HashSet()) { it.substringAfter(':') }, catalog.mapTo(HashSet()) { it.packageName })
        }
        button(R.string.action_clear_policy_draft, policyRow) { clearPolicy() }
        button(R.string.action_refresh_policy_draft, policyRow) { vm.refreshPolicyDraft() }
        button(R.string.action_edit_policy, policyRow) { startActivity(Intent(this, PolicyActivity::class.java)) }

        clonedList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        searchInput = EditText(this).apply { id = R.id.search_input; setHint(R.string.search_hint) }
        root.addView(searchInput)
        val batchBar = LinearLayout(this).apply { id = R.id.batch_bar }.also { root.addView(it) }
        batchButton = button(R.string.action_clone, batchBar, R.id.batch_btn) { vm.cloneSelected() }
        button(R.string.action_save_selection, batchBar) { vm.saveSelection() }
        button(R.string.action_unsave_selection, batchBar) { vm.unsaveSelection() }
        sourceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        // Each edit rebuilds both the clone list and the source list.
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) = renderList()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        setContentView(ScrollView(this).apply { addView(root) })

        lifecycleScope.launch { MainActivityStateRenderer(this@MainActivity).invoke() }
        lifecycleScope.launch { watchRepairHintFromApp(this@MainActivity) }
        // The catalog loads off the main thread. Afterwards the epoch advances, so label lookups
        // started under the earlier catalog are arbitrated as stale, and then the lists redraw.
        lifecycleScope.launch {
            catalog = withContext(Dispatchers.IO) { loadSourceAppsOrNull() }.orEmpty()
            labelCacheCatalogKey = (labelCacheCatalogKey ?: 0) + 1
            renderList()
        }
        // Runs after all views exist, because refreshManualEnablement reads pkgInput and the
        // manual buttons.
        refreshShizukuPresenceCache()
        refreshManualEnablement()
    }

    fun dp(v: Int): Int = dpPx(v, resources.displayMetrics.density)

    /** Draws [d] centred into a square bitmap of [sizePx]; null when drawing fails. */
    fun bitmapSnapshotDrawable(d: Drawable, sizePx: Int): Drawable? = runCatching {
        // A drawable that reports no intrinsic size (zero or negative) is laid out as px by px.
        // setBounds changes the bounds of the passed drawable itself, and any exception while
        // creating or drawing the bitmap yields null.
        val px = safeIconPx(sizePx)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val r = fitCenterRect(d.intrinsicWidth.takeIf { it > 0 } ?: px, d.intrinsicHeight.takeIf { it > 0 } ?: px, px)
        d.setBounds(r.left, r.top, r.right, r.bottom)
        d.draw(Canvas(bmp))
        BitmapDrawable(resources, bmp)
    }.getOrNull()

    fun transparentPlaceholder(sizePx: Int): Drawable =
        GradientDrawable().apply { setColor(Color.TRANSPARENT); setSize(safeIconPx(sizePx), safeIconPx(sizePx)) }

    /**
     * Any failure, including a missing UserManager, yields 0; the serial is narrowed to Int with
     * toInt.
     */
    fun selfSerial(): Int =
        runCatching { getSystemService(UserManager::class.java)!!.getSerialNumberForUser(Process.myUserHandle()).toInt() }.getOrDefault(0)

    /** Shizuku installed (its manager package exists) and alive (its binder answers). */
    fun readShizukuPresence(): Pair<Boolean, Boolean> {
        // getPackageInfo throws when the package is absent, so success means installed; alive is
        // whether the Shizuku binder answers a ping.
        val installed = runCatching { packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0) }.isSuccess
        return installed to Shizuku.pingBinder()
    }

    fun cachedShizukuPresence(): Pair<Boolean, Boolean> = cachedShizukuState.installed to cachedShizukuState.alive

    fun refreshShizukuPresenceCache() {
        // Each refresh takes a new generation number, which is passed to refreshShizukuPresence.
        val gen = ++shizukuGen
        lifecycleScope.launch { refreshShizukuPresence(this@MainActivity, gen) }
    }

    fun updateShizukuLine() {
        val (installed, alive) = cachedShizukuPresence()
        shizukuLine.setText(
            when {
                // Order matters because a live binder outranks installation. Installed and alive
                // but unauthorized gives shizuku_state_unauth; installed but not alive gives
                // shizuku_state_no_binder.
                alive && DualViewModelFactory.shizukuAuthorizedNow() -> R.string.shizuku_state_ok
                alive -> R.string.shizuku_state_unauth
                installed -> R.string.shizuku_state_no_binder
                else -> R.string.shizuku_state_unknown
            },
        )
    }

    /** The manual buttons need a valid package name, an open channel and no write in progress. */
    fun refreshManualEnablement() {
        val s = lastState ?: vm.state.value
        // With "com.example.app", no block reason and no write running, all three buttons are
        // enabled. An empty field, a blocked channel or a running write disables them.
        val enabled = packageInputError(pkgInput.text.toString()) == null && writeBlockReason(s) == null && !s.writing
        manualButtons.forEach { it.isEnabled = enabled }
    }

    fun render(s: UiState) {
        lastState = s
        channelLine.text = getString(R.string.channel_line, s.channel.name, s.resolvedGateway.name) + "  " + s.probeStatusText() + "  " + s.readyMark()
        hookLine.text = s.hookEvidence().displayText()
        msgView.text = s.msg
        msgView.setTextColor(getColor(s.msgKind.colorRes()))
        // Only keyed block reasons produce text, formatted with the block's arguments; any other
        // reason, or none, leaves the view blank.
        blockView.text = (writeBlockReason(s) as? BlockReason.Keyed)?.let { getString(it.block.stringRes(), *it.block.args.toTypedArray()) }.orEmpty()
        // Shows the draft size only when the draft is known, then the policy message on a new line
        // if there is one.
        policyLine.text = (if (s.policyDraftKnown) getString(R.string.policy_draft_format, s.policyDraft.size) else getString(R.string.policy_draft_unknown)) +
            (if (s.policyMessage.isEmpty()) "" else "\n" + s.policyMessage)
        // Batch clone follows the manual rule, except that it needs a non-empty selection instead
        // of a valid field.
        batchButton.isEnabled = s.selectedKeys.isNotEmpty() && writeBlockReason(s) == null && !s.writing
        // A pending removal opens the confirmation dialog on this render.
        s.pendingRemove?.let { confirmRemove(it) }
        syncWriteDialog(s)
        // The lists are rebuilt only when the clone list or the selection differs from what
        // renderList last drew; search edits trigger their own rebuild.
        if (s.cloned != renderedCloned || s.selectedKeys != renderedSelection) renderList()
        refreshManualEnablement()
        updateShizukuLine()
    }

    /** Rebuilds the clone list and the filtered source list. */
    fun renderList() {
        val s = lastState ?: vm.state.value
        renderedCloned = s.cloned
        renderedSelection = s.selectedKeys
        // Both lists and the label-view map are cleared and recreated from scratch.
        clonedList.removeAllViews()
        clonedLabelViews.clear()
        clonedList.addView(TextView(this).apply {
            text = if (s.cloned.isEmpty()) getString(R.string.cloned_empty) else getString(R.string.cloned_filled, s.cloned.size)
        })
        for (pkg in s.cloned) {
            val row = LinearLayout(this)
            // The package name is shown until a label is cached.
            val label = TextView(this).apply { text = labelCache[pkg] ?: pkg }
            row.addView(label)
            row.addView(Button(this).apply { setText(R.string.action_remove_row); setOnClickListener { vm.requestRemove(pkg) } })
            clonedList.addView(row)
            clonedLabelViews[pkg] = label
            // The callback does nothing. The row's text changes only through rebindClonedLabel, or
            // through a later renderList that finds the label in labelCache.
            if (pkg !in labelCache) requestLabel(pkg) {}
        }
        sourceList.removeAllViews()
        // System apps are excluded; the catalog is filtered by the search text and then sorted.
        val apps = sortSourceApps(filterSourceApps(catalog, searchInput.text.toString(), includeSystem = false))
        // The same message appears while the catalog is still loading and when the search matches
        // nothing.
        if (apps.isEmpty()) sourceList.addView(TextView(this).apply { setText(R.string.source_empty_loading) })
        for (app in apps) {
            val row = LinearLayout(this)
            val icon = ImageView(this)
            row.addView(icon, LinearLayout.LayoutParams(dp(36), dp(36)))
            row.addView(CheckBox(this).apply {
                text = getString(R.string.source_row, app.label, app.packageName)
                // The checked state is set before the listener is attached, so drawing the list
                // does not send select calls.
                isChecked = app.appKey in s.selectedKeys
                setOnCheckedChangeListener { _, on -> vm.select(app.appKey, on) }
            })
            sourceList.addView(row)
            // Every rebuild launches a fresh icon load for each row; a null result leaves the icon
            // empty.
            lifecycleScope.launch { MainActivityIconLoader(this@MainActivity, app.packageName).invoke()?.let { icon.setImageDrawable(it) } }
        }
    }

    fun cacheLabel(pkg: String, label: String) {
        labelCache[pkg] = label
    }

    fun rebindClonedLabel(pkg: String, label: String) {
        clonedLabelViews[pkg]?.text = label
    }

    fun launchLabelLookup(pkg: String) {
        // The epoch is captured at launch so completeLabelLookup can tell whether the catalog
        // changed in the meantime.
        val epoch = labelCacheCatalogKey
        lifecycleScope.launch { completeLabelLookup(pkg, epoch) }
    }

    /** Parks [cb] for the package's label and starts a lookup unless one is already running. */
    private fun requestLabel(pkg: String, cb: (String) -> Unit) {
        // The callback is always parked with the current epoch; only a request made while no
        // lookup is in flight starts one.
        labelCallbacks.getOrPut(pkg) { mutableListOf() }.add(labelCacheCatalogKey to cb)
        if (labelInflight.add(pkg)) launchLabelLookup(pkg)
    }

    private fun showDiagnosticExport() {
        val text = diagnosticExportCopyText(vm.state.value)
        AlertDialog.Builder(this).setTitle(R.string.diagnostic_export_title).setMessage(text)
            .setPositiveButton(R.string.diagnostic_copy_button) { _, _ ->
                val copied = runCatching {
                    getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(getString(R.string.diagnostic_export_title), text))
                }.isSuccess
                Toast.makeText(this, if (copied) R.string.diagnostic_copy_success else R.string.copy_failed, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.dialog_close, null).show()
    }

    private fun confirmRemove(pending: PendingRemove) {
        // No dialog is shown while the activity is finishing. Dismissing by back or an outside tap
        // cancels the removal, just like the negative button.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.remove_confirm_title)
            .setMessage(getString(R.string.remove_confirm_message, pending.pkg, pending.profileLabel))
            .setPositiveButton(R.string.remove_confirm_positive) { _, _ -> vm.confirmRemove() }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> vm.cancelRemove() }
            .setOnCancelListener { vm.cancelRemove() }
            .show()
    }

    /** Shows the write confirmation while a write waits in QUEUED; the list starts collapsed. */
    private fun syncWriteDialog(s: UiState) {
        val pending = s.pendingPolicyWrite
        // If there is no pending write, or its phase is not QUEUED, any open dialog is closed.
        if (pending == null || s.policyWritePhase != PolicyWritePhase.QUEUED) {
            writeDialog?.dismiss()
            writeDialog = null
            return
        }
        // An open dialog is kept as it is, so later renders in QUEUED do not stack new ones.
        if (writeDialog != null) return
        val items = pending.packages.sorted()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The list starts with at most WRITE_LIST_COLLAPSED names; the toggle button appears only
        // when there are more.
        val listText = TextView(this).apply { text = items.take(WRITE_LIST_COLLAPSED).joinToString("\n") }
        val scroll = ScrollView(this).apply { addView(listText) }
        val ack = CheckBox(this).apply { setText(R.string.policy_write_acknowledge) }
        box.addView(scroll)
        if (items.size > WRITE_LIST_COLLAPSED) {
            box.addView(Button(this).apply {
                setText(R.string.policy_write_show_all)
                setOnClickListener(WriteListToggleClickListener(this@MainActivity, pending, items, listText, scroll, this))
            })
        }
        box.addView(ack)
        // delta is computed from the previously warned set (empty when unknown) and the new
        // packages. Whether it is empty is passed as the second argument when the consent is
        // built.
        val delta = policyRemovalDelta(pending.baseWarnedOld.orEmpty(), pending.packages)
        writeDialog = AlertDialog.Builder(this)
            .setTitle(R.string.policy_write_title)
            .setView(box)
            .setPositiveButton(R.string.policy_write_positive) { _, _ ->
                lifecycleScope.launch {
                    // The acknowledgement box is read when the consent arrives, not when the
                    // dialog opened.
                    MainActivityBuildRealConsentThen(delta, delta.isEmpty(), this@MainActivity) { consent ->
                        lifecycleScope.launch { confirmWriteWithConsent(consent, ack.isChecked) }
                    }.invoke()
                }
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> vm.cancelPolicyWrite() }
            .setCancelable(false)
            .show()
    }

    /**
     * A consent that drops entries is checked again against a fresh target and probe before the
     * view model writes; a moved target or a changed clone set stops the write.
     */
    private suspend fun confirmWriteWithConsent(consent: PolicyWriteConsent, acknowledged: Boolean) {
        // An additive consent skips the recheck and goes straight to the model.
        if (!consent.additiveNoRemoval) {
            // A failed target fetch becomes null, which counts as a mismatch.
            val target: VerifiedTarget? = runCatching { fetchVerifiedTarget() }.getOrNull()
            val probe = consentDualProbe(consent)
            // Example: the consent captured user 10 with {a, b}. If a fresh target for user 10 has
            // a probe listing only {a}, the sets do not match, so the write stops with a dialog
            // and the model is never called.
            val same = target != null && target.userId == consent.capturedUserId &&
                probe is DualProbeResult.Ok && probe.installed.toSet() == consent.capturedInstalled
            if (!same) {
                AlertDialog.Builder(this).setTitle(R.string.pre_write_probe_failed_title)
                    .setMessage(R.string.pre_write_recheck_failed).setPositiveButton(R.string.dialog_close, null).show()
                return
            }
        }
        vm.confirmPolicyWrite(acknowledged, consent)
    }

    /**
     * Clearing a known draft first probes its apps' clones: a failed probe offers a retry, clones
     * still installed get the pre-clear warning, and none left clears after a fresh re-probe.
     */
    private fun clearPolicy() {
        val s = vm.state.value
        // An unknown or empty draft is cleared without probing any clones.
        if (!s.policyDraftKnown || s.policyDraft.isEmpty()) return vm.clearPolicyDraft()
        lifecycleScope.launch {
            MainActivityBuildRealConsentThen(s.policyDraft, false, this@MainActivity) { consent ->
                val target = consent.capturedUserId?.let { PreClearDualTarget(it, consent.capturedSerial?.toIntOrNull()) }
                // Retry reconnects when the user is unknown; otherwise it runs clearPolicy again
                // from the start.
                if (consent.fromFailedProbe || target == null) {
                    val c = probeFailedDialogConfig(write = false, unknown = target == null)
                    AlertDialog.Builder(this@MainActivity).setTitle(c.titleRes).setMessage(c.messageRes)
                        .setPositiveButton(c.retryLabelRes) { _, _ -> if (target == null) vm.reconnectAndRefresh() else clearPolicy() }
                        .setNegativeButton(c.cancelLabelRes, null).show()
                } else if (consent.capturedInstalled.isEmpty()) {
                    // Capturing no clones is not enough on its own. A fresh probe must again
                    // succeed with nothing installed before the draft is cleared; otherwise a
                    // toast reports that the recheck failed.
                    lifecycleScope.launch {
                        val probe = consentDualProbe(consent)
                        if (probe is DualProbeResult.Ok && probe.installed.isEmpty()) vm.clearPolicyDraft()
                        else Toast.makeText(this@MainActivity, R.string.pre_clear_continue_recheck_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    val installed = consent.capturedInstalled.sorted()
                    // slots holds the warning dialog's handle for the listeners; both the
                    // uninstall listener and the continue listener receive clear among their
                    // arguments.
                    val slots = DestructiveHandleSlots<AlertDialog>()
                    val clear = { vm.clearPolicyDraft() }
                    slots.preClearWarning = AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.pre_clear_title)
                        .setMessage(getString(R.string.pre_clear_message, installed.joinToString("\n")))
                        .setPositiveButton(R.string.pre_clear_root_uninstall, PreClearUninstallClickListener(slots, this@MainActivity, installed, installed, {}, emptyList(), target, {}, {}, clear, {}))
                        .setNeutralButton(R.string.pre_clear_confirm_proceed, PreClearContinueClickListener(this@MainActivity, target, consent.capturedInstalled, {}, {}, {}, clear, {}))
                        .setNegativeButton(R.string.pre_clear_cancel, null)
                        .show()
                }
            }.invoke()
        }
    }

    companion object {
        /** Tests only: returned by the factory instead of a new model when set. */
        internal var testViewModel: DualViewModel? = null
        private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
        /**
         * The number of names shown before the write list is expanded.
         */
        private const val WRITE_LIST_COLLAPSED = 20

        /** Expands or collapses the write dialog's package list. */
        fun onWriteListToggleClick(
            activity: MainActivity,
            write: PendingPolicyWrite,
            list: List<*>,
            textView: TextView,
            scrollView: ScrollView,
            button: Button,
            view: View?,
        ) {
            // Whether the list is collapsed or expanded is read from the line count. With 35
            // names, 20 shown lines is below 35, so it expands; 35 shown lines collapses back to
            // 20.
            val expand = textView.text.lines().size < list.size
            textView.text = (if (expand) list else list.take(WRITE_LIST_COLLAPSED)).joinToString("\n")
            button.setText(if (expand) R.string.policy_write_show_less else R.string.policy_write_show_all)
            // Each toggle returns the list to its top.
            scrollView.scrollTo(0, 0)
            // A warning consent from another write generation is dropped.
            activity.pendingWarningConsent?.takeIf { it.generation != write.generation }?.let { activity.pendingWarningConsent = null }
        }
    }
}

/** The string to show for a package-name field's text, or null when it is a valid name. */
fun packageInputError(text: String): Int? {
    // Checks run on the trimmed text in this order: empty, too long, then not a valid package
    // name. "  com.example " passes, while "example" fails because a name needs at least one dot.
    val t = text.trim()
    return when {
        t.isEmpty() -> R.string.pkg_input_required
        t.length > MAX_PACKAGE_INPUT_CHARS -> R.string.input_too_long
        !com.galmelio.hook.PolicySource.isValidPackage(t) -> R.string.invalid_package
        else -> null
    }
}

fun resolvePackageInputError(activity: MainActivity, code: Int): String = activity.getString(code)

/**
 * NONE and INFO share the info colour.
 */
fun MsgKind.colorRes(): Int = when (this) {
    MsgKind.NONE, MsgKind.INFO -> R.color.msg_info
    MsgKind.INVALID -> R.color.msg_invalid
    MsgKind.NO_DUAL -> R.color.msg_no_dual
    MsgKind.VERIFY -> R.color.msg_verify
    MsgKind.CHANNEL -> R.color.msg_channel
    MsgKind.FAILED -> R.color.msg_failed
}

/**
 * Decides what a finished label lookup may do: a label from the active epoch fans out; when no
 * waiting callback belongs to the active epoch everything is dropped; otherwise the cache serves
 * them, or a stale launch is retried under the active epoch.
 */
fun arbitrateLabelCompletion(
    launchEpoch: Int?,
    activeEpoch: Int?,
    callbackEpochs: List<Int?>,
    labelArrived: Boolean,
    hasCached: Boolean,
): LabelCompletionAction = when {
    // Examples: launch 2 and active 2 with a label fans out; callbacks [1] under active 2 are all
    // dropped; callbacks [1, 2] with a cached label are served; uncached callbacks [2] after a
    // launch in epoch 1 are relaunched. Before the first catalog load, both epochs are null and
    // compare equal.
    labelArrived && launchEpoch == activeEpoch -> LabelCompletionAction.FANOUT_SAME_EPOCH
    callbackEpochs.none { it == activeEpoch } -> LabelCompletionAction.DROP_ALL
    hasCached -> LabelCompletionAction.SERVE_FROM_CACHE
    // A launch in the active epoch that brought no label and found nothing cached is not retried;
    // it falls through to DROP_ALL.
    launchEpoch != activeEpoch -> LabelCompletionAction.RELAUNCH_FRESH
    else -> LabelCompletionAction.DROP_ALL
}
