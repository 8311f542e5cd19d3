/*
 * Drives the view model as DualViewModelFactory builds it, against a device whose state lives in
 * files under DUAL_STUB_STATE. The tests cover cloning, removal, permission grants, policy write
 * and clear with acknowledgement and expiry, channel choice and input validation. Each test polls
 * the state flow while moving the main looper, then checks UiState and the files the commands
 * leave for user 95.
 */
package com.galmelio.plus

import com.galmelio.core.Privilege
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import rikka.shizuku.Shizuku
import shizuku.host.ShizukuServer

/** The view model as DualViewModelFactory builds it, against the device stand-in on PATH. */
@RunWith(RobolectricTestRunner::class)
class DualViewModelTest {
    /**
     * Falls back to target/device-state when the variable is unset. packages.95 and granted.95
     * inside it record what reached user 95.
     */
    private val deviceState = File(System.getenv("DUAL_STUB_STATE") ?: "target/device-state")

    @Before
    fun freshDevice() {
        // Each test starts from an empty device, so clones made by an earlier test never show up
        // in profilePackages.
        deviceState.deleteRecursively()
    }

    private fun newModel(): DualViewModel {
        val app = RuntimeEnvironment.getApplication()
        return DualViewModelFactory(app, app.packageName).create(DualViewModel::class.java)
    }

    /**
     * Polls for at most 20 seconds of wall time, idling the looper 20 ms and sleeping 5 ms each
     * round. A timeout fails with the awaited name and the last state.
     */
    private fun DualViewModel.awaitState(what: String, cond: (UiState) -> Boolean): UiState {
        val end = System.currentTimeMillis() + 20_000
        while (!cond(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${state.value}" }
            // delays on the main dispatcher run as the looper's clock moves on
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return state.value
    }

    /**
     * readLines throws when the file is absent; every call here comes after the model's first
     * probe has settled.
     */
    private fun profilePackages(): List<String> = File(deviceState, "packages.95").readLines()

    @Test
    fun clonesThroughRootAndListsTheClone() {
        val vm = newModel()
        val ready = vm.awaitState("probe") { !it.loading && it.writeReady }
        assertEquals(ResolvedChannel.ROOT, ready.resolvedGateway)
        vm.clone("com.example.chat")
        // Success is detected by the message prefix. The cloned list and the profile file must
        // each then hold exactly the one package.
        val s = vm.awaitState("clone") { it.msg.startsWith("cloned") }
        assertEquals(listOf("com.example.chat"), s.cloned)
        assertEquals(listOf("com.example.chat"), profilePackages())
        vm.grant("com.example.chat", "android.permission.POST_NOTIFICATIONS")
        // Waits for either outcome, so a failure shows as a mismatch rather than a timeout.
        // granted.95 must hold the exact pm grant line for user 95.
        assertEquals("ok", vm.awaitState("grant") { it.msg == "ok" || it.msg.startsWith("failed") }.msg)
        assertEquals(listOf("pm grant --user 95 com.example.chat android.permission.POST_NOTIFICATIONS"), File(deviceState, "granted.95").readLines())
    }

    @Test
    fun removeAsksFirstThenRemovesTheClone() {
        val vm = newModel()
        vm.awaitState("probe") { !it.loading && it.writeReady }
        vm.clone("com.example.chat")
        vm.awaitState("clone") { it.msg.startsWith("cloned") }
        // requestRemove only queues the removal, so the clone must still be in the profile until
        // confirmRemove runs.
        vm.requestRemove("com.example.chat")
        vm.awaitState("pending remove") { it.pendingRemove != null }
        assertEquals(listOf("com.example.chat"), profilePackages())
        vm.confirmRemove()
        val s = vm.awaitState("remove") { it.pendingRemove == null && it.msg.startsWith("removed") }
        assertTrue(s.cloned.isEmpty())
        assertTrue(profilePackages().isEmpty())
    }

    @Test
    fun writesThePolicyDraftAfterConfirmationAndClearsIt() {
        bindXposedService()
        val vm = newModel()
        vm.awaitState("draft read") { it.policyDraftKnown }
        vm.requestPolicyWrite(setOf("com.example.chat", "com.example.maps"), setOf("com.example.chat", "com.example.maps", "com.example.bank"))
        assertEquals(PolicyWritePhase.QUEUED, vm.state.value.policyWritePhase)
        vm.confirmPolicyWrite(acknowledged = true)
        // Done means back at IDLE with a message set. An INFO message, and a stored dual_policy
        // set equal to the draft, show that the write went through.
        val written = vm.awaitState("write") { it.policyWritePhase == PolicyWritePhase.IDLE && it.policyMessageKind != MsgKind.NONE }
        assertEquals(setOf("com.example.chat", "com.example.maps"), written.policyDraft)
        assertEquals(MsgKind.INFO, written.policyMessageKind)
        assertEquals(written.policyDraft, remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }.load())

        vm.clearPolicyDraft()
        // Clearing must leave the draft empty but still known, and the stored set empty.
        val cleared = vm.awaitState("clear") { it.policyWritePhase == PolicyWritePhase.IDLE && it.policyDraft.isEmpty() }
        assertTrue(cleared.policyDraftKnown)
        assertTrue(remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }.load().isEmpty())
    }

    @Test
    fun channelChangeIsSavedAndThePlaceholderChannelBlocksWrites() {
        val vm = newModel()
        vm.awaitState("probe") { !it.loading && it.writeReady }
        // LSPOSED resolves to the placeholder channel. There writeBlockReason gives a reason, and
        // a clone leaves the profile empty even after 500 ms of looper time.
        vm.setChannel(ChannelPreference.LSPOSED)
        val s = vm.awaitState("placeholder") { it.resolvedGateway == ResolvedChannel.LSPOSED_PLACEHOLDER }
        assertTrue(writeBlockReason(s) != null)
        vm.clone("com.example.chat")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(profilePackages().isEmpty())
        // The choice is saved in dual_channel_prefs, and a second model starts with it.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dual_channel_prefs", 0)
        assertEquals(ChannelPreference.LSPOSED, loadChannelPreference(prefs))
        assertEquals(ChannelPreference.LSPOSED, newModel().state.value.channel)
    }

    @Test
    fun clonesThroughShizukuOnceThePermissionIsGranted() {
        // Permission is requested before the model exists, so the SHIZUKU channel can resolve
        // ready and run commands as SHELL.
        ShizukuServer(RuntimeEnvironment.getApplication()).start()
        Shizuku.requestPermission(1001)
        val vm = newModel()
        vm.awaitState("probe") { !it.loading }
        vm.setChannel(ChannelPreference.SHIZUKU)
        val s = vm.awaitState("shizuku channel") { it.resolvedGateway == ResolvedChannel.SHIZUKU && it.writeReady && !it.loading }
        assertEquals(Privilege.SHELL, s.execIdentity)
        vm.clone("com.example.maps")
        assertEquals(listOf("com.example.maps"), vm.awaitState("clone") { it.msg.startsWith("cloned") }.cloned)
        assertEquals(listOf("com.example.maps"), profilePackages())
    }

    @Test
    fun invalidPackageIsRefusedBeforeAnyCommand() {
        val vm = newModel()
        vm.awaitState("probe") { !it.loading && it.writeReady }
        // A name carrying a shell command must be refused with INVALID, and the empty profile
        // shows that no pm command ran.
        vm.clone("com.example.chat; pm uninstall --user 95 x")
        val s = vm.awaitState("refusal") { it.msgKind != MsgKind.NONE }
        assertEquals(MsgKind.INVALID, s.msgKind)
        assertTrue(profilePackages().isEmpty())
    }

    @Test
    fun confirmationNeedsTheAcknowledgementWithinFiveMinutes() {
        bindXposedService()
        val vm = newModel()
        vm.awaitState("draft read") { it.policyDraftKnown }
        vm.requestPolicyWrite(setOf("com.example.chat"), setOf("com.example.chat"))
        // Without acknowledgement the write is refused. Six minutes later, past the five-minute
        // window, even an acknowledged confirm gets TTL_EXPIRED, the pending write is dropped and
        // nothing is stored.
        vm.confirmPolicyWrite(acknowledged = false)
        assertEquals(vm.policyText(PolicyText(PolicyTextKind.POLICY_NOT_ACKNOWLEDGED)), vm.state.value.policyMessage)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        vm.confirmPolicyWrite(acknowledged = true)
        assertEquals(vm.policyText(PolicyText(PolicyTextKind.TTL_EXPIRED)), vm.state.value.policyMessage)
        assertEquals(null, vm.state.value.pendingPolicyWrite)
        assertTrue(remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }.load().isEmpty())
    }
}
