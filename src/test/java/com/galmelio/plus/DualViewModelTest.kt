package com.galmelio.plus

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The view model as DualViewModelFactory builds it, against the device stand-in on PATH. */
@RunWith(RobolectricTestRunner::class)
class DualViewModelTest {
    private val deviceState = File(System.getenv("DUAL_STUB_STATE") ?: "target/device-state")

    @Before
    fun freshDevice() {
        deviceState.deleteRecursively()
    }

    private fun newModel(): DualViewModel {
        val app = RuntimeEnvironment.getApplication()
        return DualViewModelFactory(app, app.packageName).create(DualViewModel::class.java)
    }

    private fun DualViewModel.awaitState(what: String, cond: (UiState) -> Boolean): UiState {
        val end = System.currentTimeMillis() + 20_000
        while (!cond(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${state.value}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return state.value
    }

    private fun profilePackages(): List<String> = File(deviceState, "packages.95").readLines()

    @Test
    fun clonesThroughRootAndListsTheClone() {
        val vm = newModel()
        val ready = vm.awaitState("probe") { !it.loading && it.writeReady }
        assertEquals(ResolvedChannel.ROOT, ready.resolvedGateway)
        vm.clone("com.example.chat")
        val s = vm.awaitState("clone") { it.msg.startsWith("cloned") }
        assertEquals(listOf("com.example.chat"), s.cloned)
        assertEquals(listOf("com.example.chat"), profilePackages())
    }

    @Test
    fun removeAsksFirstThenRemovesTheClone() {
        val vm = newModel()
        vm.awaitState("probe") { !it.loading && it.writeReady }
        vm.clone("com.example.chat")
        vm.awaitState("clone") { it.msg.startsWith("cloned") }
        vm.requestRemove("com.example.chat")
        vm.awaitState("pending remove") { it.pendingRemove != null }
        assertEquals(listOf("com.example.chat"), profilePackages())
        vm.confirmRemove()
        val s = vm.awaitState("remove") { it.pendingRemove == null && it.msg.startsWith("removed") }
        assertTrue(s.cloned.isEmpty())
        assertTrue(profilePackages().isEmpty())
    }
}
