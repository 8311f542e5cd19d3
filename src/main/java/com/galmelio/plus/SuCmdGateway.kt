/*
 * Runs a command as root on the IO dispatcher and returns a CmdResult. Each call derives argv and
 * a timeout from the command text and passes them, with the injectable clock and process launcher,
 * to captureProcessCancellable. Interruption and other exceptions become code 1 results marked
 * conservative, and interruption is also flagged timedOut; coroutine cancellation is rethrown.
 */
package com.galmelio.plus

import com.galmelio.core.CmdGateway
import com.galmelio.core.CmdResult
import com.galmelio.core.Privilege
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SuCmdGateway(
    private val monoMs: () -> Long = ::defaultMonoMs,
    private val execFn: (Array<String>) -> Process = { argv -> Runtime.getRuntime().exec(argv) },
) : CmdGateway {

    override val privilege: Privilege = Privilege.ROOT

    override suspend fun run(cmd: String): CmdResult = withContext(Dispatchers.IO) {
        try {
            val argv = suArgv(cmd)
            val timeoutMs = suTimeoutFor(cmd)
            captureProcessCancellable(argv, timeoutMs, monoMs, execFn)
        } catch (interrupted: InterruptedException) {
            // The interrupt flag is normally cleared when InterruptedException is thrown, so
            // setting it again keeps the interruption visible to later code on this thread.
            Thread.currentThread().interrupt()
            CmdResult(
                code = 1,
                out = "",
                err = "interrupted: ${interrupted.message ?: "su interrupted"}",
                timedOut = true,
                conservative = true,
            )
        } catch (t: Exception) {
            // Coroutine cancellation must propagate instead of becoming a failed result.
            if (t is CancellationException) throw t
            CmdResult(
                code = 1,
                out = "",
                err = "su failed: ${t.message ?: t.javaClass.simpleName}",
                conservative = true,
            )
        }
    }
}
