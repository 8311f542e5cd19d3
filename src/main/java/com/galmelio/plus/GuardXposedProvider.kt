/*
 * Filters binder calls into a libxposed XposedProvider by caller UID, per-UID call rate and method
 * name. call() reads the caller and host UIDs and charges the caller against a one-second window.
 * It then drops UIDs that isTrustedXposedCaller rejects, logging only a capped category, and
 * refuses SendBinder unless the host runs as user 0. Finally it goes through guardedPolicyCall,
 * which forwards only SendBinder to delegateCall or to a lazily built XposedProvider. The rate
 * windows sit behind a lock and the log counters are atomics, and exceptions inside call() become
 * a null result.
 */
package com.galmelio.plus

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import io.github.libxposed.service.XposedProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hardening wrapper around libxposed's XposedProvider.
 *
 * The pure top-level functions below ([isTrustedXposedCaller],
 * [uidRejectionCategory]) express the decision logic independently of Android/Binder.
 *
 *  - Only UID 0 (root), UID 1000 (system), the app's own UID, or the system appId in the
 *    app's own user are allowed. All others are silently dropped - XposedProvider.call()
 *    is never invoked for them.
 *  - A per-uid rate limit caps call throughput.
 *  - Reject logs carry only the uid category and are capped per category.
 */

/**
 * Pure caller-UID policy decision.
 *
 * @param callingUid The UID of the binder caller.
 * @param myUid      The UID of this process (the host). `Process.myUid()` typically.
 * @return true if the caller is allowed to access XposedProvider; false to reject.
 */
fun isTrustedXposedCaller(callingUid: Int, myUid: Int): Boolean {
    // Negative UIDs return here, so the division and remainder below only see non-negative values.
    if (callingUid < 0) return false
    if (callingUid == 0 || callingUid == 1000) return true
    if (callingUid == myUid) return true

    // Android splits a UID into user id (UID / 100000) and app id (UID % 100000); caller 1001000
    // with host 1010200 gives user 10 for both and app id 1000, so it is accepted.
    val callerUserId = callingUid / UID_PER_USER_RANGE
    val myUserId = myUid / UID_PER_USER_RANGE
    val callerAppId = callingUid % UID_PER_USER_RANGE
    if (callerUserId == myUserId && callerAppId == 1000) return true

    return false
}

/**
 * Classifies a rejected caller UID into one of the allowed reject telemetry categories.
 * The exact caller UID is intentionally NOT logged; only the category is emitted.
 */
fun uidRejectionCategory(callingUid: Int, myUid: Int): String {
    if (callingUid < 0) return "negative"
    // Only the app id is inspected: 2000 is shell, other app ids under 10000 are privileged unless
    // the UID is the host's own, so 1001 maps to privileged and 1010123 to app.
    val appId = callingUid % UID_PER_USER_RANGE
    if (appId == 2000) return "shell"
    if (appId < AID_APP_START && callingUid != myUid) return "privileged"
    return "app"
}

/**
 * Policy-only dispatch gate for the default [GuardXposedProvider.call] path.
 * Only "SendBinder" from a trusted caller reaches [delegate].
 */
fun guardedPolicyCall(
    method: String?,
    arg: String?,
    extras: Bundle?,
    callingUid: Int,
    myUid: Int,
    delegate: ((String, String?, Bundle?) -> Bundle?)
): Bundle? {
    if (method == null) return null
    if (method != "SendBinder") {
        return null
    }
    if (!isTrustedXposedCaller(callingUid, myUid)) return null
    return try {
        delegate(method, arg, extras)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Constructor parameters replace the UID sources, the forwarded call, the clock and the logger;
 * the defaults use Binder, Process, SystemClock and Log.
 */
class GuardXposedProvider(
    private val callingUidProvider: () -> Int = { Binder.getCallingUid() },
    private val myUidProvider: () -> Int = { Process.myUid() },
    private val delegateCall: ((String, String?, Bundle?) -> Bundle?)? = null,
    private val nowMsProvider: () -> Long = {
        try {
            SystemClock.elapsedRealtime()
        } catch (_: Throwable) {
            System.currentTimeMillis()
        }
    },
    private val onRejectLog: (String) -> Unit = { msg ->
        try { Log.w("GuardXposedProvider", msg) } catch (_: Throwable) {}
    }
) : ContentProvider() {

    companion object {
        /** Cap on the number of rejection log events per category. */
        const val MAX_REJECT_LOGS = 8
        const val RATE_LIMIT_MAX = 20
        const val RATE_WINDOWS_MAX = 512
        const val RATE_WINDOW_MS = 1000L
    }

    // Built on first use, reached only when delegateCall is null or returns null.
    private val delegate: XposedProvider by lazy { XposedProvider() }

    private val rateLock = Any()
    // Access-ordered map of uid to (window start, count); reading an entry moves it to the end, so
    // the first key is the least recently used.
    private val rateWindows = LinkedHashMap<Int, Pair<Long, Int>>(16, 0.75f, true)
    private val clockFallbackLogged = AtomicBoolean(false)

    // uidRejectionCategory never returns unknown; it is only the default argument of
    // shouldLogRejection.
    private val ALLOWED_REJECT_CATEGORIES = setOf("privileged", "shell", "negative", "app", "unknown")
    private val rejectionLogsPerCategory = ConcurrentHashMap<String, AtomicInteger>()

    private fun isRateLimited(uid: Int): Boolean {
        val now = try {
            nowMsProvider()
        } catch (_: Throwable) {
            if (clockFallbackLogged.compareAndSet(false, true)) {
                try { onRejectLog("[GuardXposedProvider] rate-limit clock failed; failing open (UID gate still enforced)") } catch (_: Throwable) {}
            }
            return false
        }
        synchronized(rateLock) {
            val entry = rateWindows[uid]
            // A missing entry, or one at least RATE_WINDOW_MS old, starts a fresh window with this
            // call counted as 1.
            if (entry == null || now - entry.first >= RATE_WINDOW_MS) {
                if (entry == null && rateWindows.size >= RATE_WINDOWS_MAX) {
                    // With 512 uids tracked, a new uid evicts the least recently accessed one.
                    rateWindows.keys.firstOrNull()?.let { rateWindows.remove(it) }
                }
                rateWindows[uid] = now to 1
                return false
            }
            // First call at t=0 sets count 1, calls 2 to 20 before t=1000 raise it to 20, and
            // later calls return true without counting until the window expires.
            if (entry.second >= RATE_LIMIT_MAX) return true
            rateWindows[uid] = entry.first to entry.second + 1
            return false
        }
    }
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return try {
            val callingUid = callingUidProvider()
            val myUid = myUidProvider()
            // The rate check runs before the UID gate, so rejected callers also use up their
            // window.
            if (isRateLimited(callingUid)) return null
            if (!isTrustedXposedCaller(callingUid, myUid)) {
                val category = uidRejectionCategory(callingUid, myUid)
                // Past MAX_REJECT_LOGS for a category the rejection stays silent.
                if (!shouldLogRejection(category)) return null
                try { onRejectLog("GuardXposedProvider reject uidCategory=$category") } catch (_: Throwable) {}
                return null
            }
            if (method == "SendBinder" && !isOwnerUser(myUid)) {
                return null
            }
            guardedPolicyCall(method, arg, extras, callingUid, myUid) { m, a, e ->
                try {
                    // A null result from delegateCall also falls through to the real
                    // XposedProvider.
                    delegateCall?.invoke(m, a, e) ?: delegate.call(m, a, e)
                } catch (_: Throwable) {
                    null
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * True when this process's Android user id is the owner user (user 0).
     * Fails closed (false) if the lookup throws.
     */
    private fun isOwnerUser(myUid: Int): Boolean =
        try {
            userIdFromUid(myUid) == 0
        } catch (_: Throwable) {
            false
        }

    internal fun shouldLogRejection(category: String = "unknown"): Boolean {
        if (!ALLOWED_REJECT_CATEGORIES.contains(category)) return false
        // The counter keeps growing past the cap, so only the first eight calls per category
        // return true.
        return rejectionLogsPerCategory.computeIfAbsent(category) { AtomicInteger(0) }
            .incrementAndGet() <= MAX_REJECT_LOGS
    }

    // Sums the raw counters, including attempts beyond the cap.
    internal fun rejectionLogCount(): Int = rejectionLogsPerCategory.values.sumOf { it.get() }
    // Only call() does work; the data methods return null or 0.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
