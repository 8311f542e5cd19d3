/*
 * A Binder that runs shell commands for one expected app uid. Transaction code 1 checks the caller
 * against the uid resolved at construction and reads a request string. Holding a lease from
 * serviceExecGate, it passes the request to handleExecRequest with a runner that executes "sh -c"
 * with a 60-second timeout. Every outcome goes through encodeExecReply and is written as an int
 * status followed by two strings. A second code ends the process, and every other code goes to the
 * default Binder handling.
 */
package com.galmelio.plus

import android.content.Context
import android.os.Binder
import android.os.Parcel
import com.galmelio.core.CmdResult

class GalaxyExecService : Binder {
    private val expectedAppUid: Int

    @Volatile
    internal var captureProcessFn: (Array<String>, Long) -> CmdResult = { cmdArgv, timeout ->
        captureProcess(cmdArgv, timeout)
    }

    constructor() {
        // Without a context the expected uid stays -1, and every caller check runs against that
        // value.
        expectedAppUid = -1
    }

    /** Resolves the expected caller uid from the app's own package; -1 when unknown. */
    constructor(context: Context) : super() {
        expectedAppUid = try {
            // The uid is resolved only when running inside that package; in any other package it
            // stays -1.
            if (context.packageName == "io.github.exampleuser.galaxydualplus") {
                val installedUid = try {
                    context.packageManager.getPackageUid("io.github.exampleuser.galaxydualplus", 0)
                } catch (_: Exception) {
                    // Fall back to the uid from the application info.
                    try { context.applicationInfo.uid } catch (_: Exception) { -1 }
                }
                resolveExpectedAppUid(installedUid)
            } else {
                -1
            }
        } catch (_: Exception) { -1 }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != ShizukuExecProtocol.TRANSACTION_EXEC) {
            if (code != ShizukuExecProtocol.TRANSACTION_DESTROY) return super.onTransact(code, data, reply, flags)
            // Destroy request: exit the service process.
            System.exit(0)
            return true
        }

        // The calling uid is valid only during this transaction, so it is captured before any
        // other work.
        val callingUid = Binder.getCallingUid()

        // Deny callers that isAllowedCaller rejects for the expected app uid.
        if (!isAllowedCaller(callingUid, expectedAppUid)) {
            val (status, sOut, sErr) = encodeExecReply(
                CmdResult(1, "", ShizukuExecProtocol.DENIED_FOREIGN_CALLER),
            )
            // Writes must stay in status, stdout, stderr order to match how the reply is read.
            reply?.writeInt(status)
            reply?.writeString(sOut)
            reply?.writeString(sErr)
            return true
        }

        val request = try {
            // readString can yield null, and that value is passed on to handleExecRequest
            // unchanged.
            data.readString()
        } catch (e: Exception) {
            val (status, sOut, sErr) = encodeExecReply(
                CmdResult(
                    1, "",
                    "bad request: ${e.message ?: e.javaClass.simpleName}",
                ),
            )
            reply?.writeInt(status)
            reply?.writeString(sOut)
            reply?.writeString(sErr)
            return true
        }

        // Acquire a service-exec lease before running anything; reply busy
        // when none is available.
        var result: CmdResult? = null
        val lease = serviceExecGate.tryAcquireLease()
        if (lease == null) {
            result = ShizukuExecErrors.serviceBusy()
        } else {
            try {
                result = handleExecRequest(callingUid, expectedAppUid, request) { cmd ->
                    captureProcessFn(arrayOf("sh", "-c", cmd), ShizukuExecProtocol.EXEC_TIMEOUT_MS)
                }
            } finally {
                // The lease is released in finally even when handleExecRequest throws; that
                // exception then propagates and no reply is written.
                lease.close()
            }
        }

        // Non-null here, because both branches above assign result before reaching this line.
        val (status, sOut, sErr) = encodeExecReply(result!!)
        reply?.writeInt(status)
        reply?.writeString(sOut)
        reply?.writeString(sErr)
        return true
    }
}
