/*
 * Decides whether a hook marker was ever written by reading the marker files directly from disk or
 * by running `cat` on them through privileged command gateways. Direct reads become MarkerRead
 * values, and gateway results become CatOutcome values; diagnoseHookState combines both into a
 * HookDiagnosis, and displayText renders either result type as a Chinese status string. Every
 * payload is read only through HookMarker.parseScopes. Both disk readers refuse symlinks and stop
 * at MARKER_READ_CAP_BYTES. The gateway stage runs only when the direct reads show no scope, and
 * all gateways and files share one 10-second budget.
 */
package com.galmelio.plus

import com.galmelio.core.CmdGateway
import com.galmelio.core.Privilege
import com.galmelio.hook.HookMarker
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.util.concurrent.CancellationException

/**
 * Live read of hook-marker state from the on-disk marker files defined by
 * `HookMarker.DEFAULT_MARKER_FILES`.
 *
 * The marker is HISTORICAL evidence (a past hook attempt), NOT proof of CURRENT
 * activation. So [displayText] never asserts "active"; it reports presence + scopes
 * with an explicit uncertainty caveat.
 *
 * Two layers:
 *  - [readHookState] returns a legacy TWO-state `HookState` and is therefore lossy:
 *    it cannot distinguish a real inactive ("marker absent") from unreadable/
 *    malformed markers and maps exceptions to a false negative. NOT authoritative
 *    for a negative (inactive) claim; it is `@Deprecated` in favour of [diagnoseHookState].
 *  - [diagnoseHookState] returns a FOUR-state [HookDiagnosis] that keeps
 *    inactive (`INACTIVE`) distinct from unreadable markers (`UNKNOWN_UNREADABLE`)
 *    and from having no usable diagnostic gateway (`UNKNOWN_NO_DIAGNOSTIC`).
 */
private const val ABSOLUTE_MARKER_PATH =
    "/data/(system|local/tmp)/galmelio_hook\\.active(\\.(system_server|daagent))?"

/** Allowlist for paths that may be passed to a gateway `cat`. */
private val MARKER_PATH_RE = Regex(ABSOLUTE_MARKER_PATH)

/** Upper bound on the bytes read from a single marker file. */
private const val MARKER_READ_CAP_BYTES: Int = 8192

/**
 * PURE parser: turns raw marker text (or null when absent/unreadable) into a
 * [HookState] via the single shared [HookMarker.parseScopes] rule (no reimplemented
 * scope grammar). Any parseable scope ⇒ active.
 */
fun parseHookState(raw: String?): HookState =
    HookState(
        HookMarker.parseScopes(raw).isNotEmpty(),
        HookMarker.parseScopes(raw),
        raw,
    )

/** The hook-history marker FILES, as defined by `HookMarker.DEFAULT_MARKER_FILES`. */
fun allHookMarkerFiles(): List<File> = HookMarker.DEFAULT_MARKER_FILES

/** Normalized outcome of a gateway `cat` of an absolute marker path. */
private sealed class CatOutcome {
    /** `cat` exit==0 — payload verified. */
    data class Content(val raw: String) : CatOutcome()
    /** `cat` exited non-zero. */
    object Unreadable : CatOutcome()
    /** Gateway/transport failure, timeout, truncation or a path outside the allowlist — unknown, never absence. */
    object TransportFailed : CatOutcome()
}

/** The first raw with a parseable scope; otherwise the first non-null raw. */
private fun firstScopesRaw(raws: List<String?>): String? {
    // For example, raws of [null, malformed, valid] return the valid payload. Raws of [null,
    // malformed] fall through and return the malformed one. Raws that are all null return null.
    val match = raws.firstOrNull { !HookMarker.parseScopes(it).isEmpty() }
    if (match != null) return match
    return raws.firstOrNull { it != null }
}

/** A direct marker read result. */
sealed class MarkerRead {
    /** Readable — raw is null when the marker is absent. */
    data class Readable(val raw: String?) : MarkerRead()
    /** Unreadable/denied — MUST be unknowable/fail-closed for a negative claim. */
    object Denied : MarkerRead()
}

/**
 * Synchronous, lenient read of all candidate marker files, unioning every scope present.
 *
 * This is the TWO-state, fail-open reader that CONFLATES unreadable / absent / malformed;
 * inactive decisions must use the tri-state [diagnoseHookState] instead.
 */
@Deprecated(
    message = "Legacy two-state read conflates unreadable/absent/malformed; its inactive is not negative evidence. Use diagnoseHookState.",
)
/**
 * The whole body sits inside one try, so any failure other than cancellation yields an inactive
 * HookState instead of an exception.
 */
fun readHookState(markerFiles: List<File> = allHookMarkerFiles()): HookState = try {
    // Each read fails independently to null, so a denied file looks exactly like an absent one
    // here.
    val raws = markerFiles.map { readTextOrNull(it) }
    // A readable but malformed payload still lands in this branch: the result is inactive, yet its
    // raw text is kept.
    if (raws.any { it != null }) {
        // Scopes are unioned across files, so a scope that appears in two markers is counted once.
        val scopes = raws.map { HookMarker.parseScopes(it) }.fold(emptySet<String>()) { acc, s -> acc + s }
        HookState(
            scopes.isNotEmpty(),
            scopes,
            firstScopesRaw(raws),
        )
    } else {
        HookState(false)
    }
} catch (e: kotlinx.coroutines.CancellationException) {
    // This rethrow must come before the catch-all below, or cancellation would be swallowed as an
    // inactive result.
    throw e
} catch (t: Throwable) {
    // Any other failure is reported as "absent", which is why this reader's negative result proves
    // nothing.
    HookState(false)
}

/**
 * Stream-reads at most [MARKER_READ_CAP_BYTES] bytes of a regular (non-symlink) marker
 * file as UTF-8; longer content is cut at the cap. Returns null on any failure
 * (absent, unreadable, not a regular file).
 */
private fun readTextOrNull(file: File): String? = try {
    // With NOFOLLOW_LINKS, a symlink is not a regular file, so it is refused rather than followed.
    // A missing file also fails this check and ends as null.
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
        throw IOException("marker path is not a regular file (refusing to open): ${file.path}")
    }
    // read may return fewer bytes than asked, so the loop advances the offset until EOF or a full
    // buffer.
    Files.newInputStream(file.toPath()).use { stream ->
        val buf = ByteArray(MARKER_READ_CAP_BYTES)
        var off = 0
        while (off < buf.size) {
            val r = stream.read(buf, off, buf.size - off)
            // A file of 8192 bytes or more ends the loop at the cap without reaching EOF, so its
            // tail is dropped silently.
            if (r < 0) break
            off += r
        }
        // Only the filled bytes are decoded. A multi-byte character cut at the cap decodes to a
        // replacement character.
        String(buf, 0, off, Charsets.UTF_8)
    }
} catch (e: Exception) {
    // Every exception, including the refusal above, collapses into null.
    null
}

/**
 * Reads [absPath] through [gateway] with `cat`. The path must match the marker
 * allowlist before it is put into the shell command.
 */
private suspend fun catDetailed(gateway: CmdGateway, absPath: String): CatOutcome {
    // The path goes unquoted into a shell command, so only a full match of the allowlist regex may
    // pass. For example, "/data/local/tmp/galmelio_hook.active.daagent" matches, while anything
    // with extra characters does not.
    if (!MARKER_PATH_RE.matches(absPath)) {
        // The logging call is guarded so that a failure to write to stderr cannot change the
        // outcome.
        try {
            System.err.println("[HookStateProvider] catDetailed: marker path failed allowlist; reporting gateway unusable")
        } catch (t: Throwable) {
        }
        // An allowlist failure is classed as transport trouble, not as an unreadable file, so the
        // caller abandons this gateway.
        return CatOutcome.TransportFailed
    }
    return try {
        val result = gateway.run("cat $absPath")
        // Output is trusted only from a complete run: timed out, unknown-transport or truncated
        // results are never read as content.
        if (!result.timedOut && !result.transportUnknown && !result.truncated) {
            // Exit 0 yields content even when the output is empty. Any non-zero exit, whether the
            // file is missing or access is denied, is Unreadable.
            if (result.exit == 0) CatOutcome.Content(result.out) else CatOutcome.Unreadable
        } else {
            CatOutcome.TransportFailed
        }
    } catch (e: CancellationException) {
        // Rethrowing lets caller cancellation and the withTimeoutOrNull deadline stop the gateway
        // call.
        throw e
    } catch (t: Throwable) {
        CatOutcome.TransportFailed
    }
}

/**
 * Hard-cap stream-read a regular-file marker via NIO with LinkOption.NOFOLLOW_LINKS.
 * Throws [NoSuchFileException] when absent and [IOException] when not a regular file.
 */
private fun readMarkerTextNio(file: File): String {
    // Files.notExists also returns false when existence can't be determined. Such a path then
    // fails the regular-file check and is reported Denied, not absent.
    if (Files.notExists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) throw NoSuchFileException(file.path)
    // A symlink or directory throws IOException, which readDirectMarker maps to Denied.
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS))
        throw IOException("marker path is not a regular file (refusing to open): ${file.path}")
    val raw = Files.newInputStream(file.toPath()).use { stream ->
        val buf = ByteArray(MARKER_READ_CAP_BYTES)
        var off = 0
        while (off < buf.size) {
            val r = stream.read(buf, off, buf.size - off)
            if (r < 0) break
            off += r
        }
        String(buf, 0, off, Charsets.UTF_8)
    }
    // Absence is signalled only by NoSuchFileException. A file that exists but is empty returns an
    // empty string.
    return raw
}

/** Default IO for one direct read: absent(null payload)/readable vs denied/unreadable. */
internal fun readDirectMarker(
    file: File,
    reader: (File) -> String? = ::readMarkerTextNio,
): MarkerRead = try {
    // A reader that returns null is treated the same as an absent file.
    MarkerRead.Readable(reader(file))
} catch (e: java.nio.file.NoSuchFileException) {
    // An absent marker counts as readable, so it can support a clean direct INACTIVE verdict.
    MarkerRead.Readable(null)
} catch (t: SecurityException) {
    MarkerRead.Denied
} catch (t: java.io.IOException) {
    MarkerRead.Denied
} catch (t: Exception) {
    // Any other exception, including one thrown by a supplied reader, fails closed as Denied.
    MarkerRead.Denied
}

/** One [readDirectMarker] per file of [allHookMarkerFiles], in order. */
internal fun defaultDirectMarkerReads(
    reader: (File) -> String? = ::readMarkerTextNio,
): List<MarkerRead> = allHookMarkerFiles().map { readDirectMarker(it, reader) }

/** A non-blank payload with NO parseable scope (null excluded — absence is not malformation). */
internal fun isMalformedMarker(raw: String?): Boolean =
    raw != null && !raw.isBlank() && HookMarker.parseScopes(raw).isEmpty()

/**
 * Four-state hook diagnosis. [HookDiagnosis.scopesRaw] carries the marker payload
 * text; [HookDiagnosis.gatewayVerified] records whether a gateway round backs the verdict.
 */
enum class HookStatus { ACTIVE, INACTIVE, UNKNOWN_UNREADABLE, UNKNOWN_NO_DIAGNOSTIC }

/**
 * scopes and scopesRaw are filled only for ACTIVE. gatewayVerified is true whenever the gateway
 * stage produced the verdict, including UNKNOWN_UNREADABLE.
 */
data class HookDiagnosis(
    val status: HookStatus,
    val scopes: Set<String> = emptySet(),
    val scopesRaw: String? = null,
    val gatewayVerified: Boolean = false,
) {
    val active: Boolean get() = status == HookStatus.ACTIVE

    // aliases
    val raw: String? get() = scopesRaw
    val viaGateway: Boolean get() = gatewayVerified
}

/** Hard 10-second wall-clock budget for the whole gateway loop. */
internal const val HOOK_DIAGNOSIS_ROUND_BUDGET_MS: Long = 10_000L

/**
 * Tri-state diagnosis:
 * - any scope in the direct reads ⇒ ACTIVE (no gateway call).
 * - otherwise every SHELL/ROOT gateway `cat`s each marker file within the round budget.
 * - any scope from a gateway ⇒ ACTIVE, gatewayVerified=true.
 * - a gateway that read every marker with no scope and no malformed payload, while no
 *   direct or gateway payload was malformed ⇒ INACTIVE, gatewayVerified=true.
 * - all direct reads readable and not malformed, and no malformed gateway payload
 *   ⇒ INACTIVE, gatewayVerified=false.
 * - any gateway attempted ⇒ UNKNOWN_UNREADABLE; none ⇒ UNKNOWN_NO_DIAGNOSTIC.
 */
suspend fun diagnoseHookState(
    directReads: List<MarkerRead>,
    diagnosticGateways: List<CmdGateway> = emptyList(),
): HookDiagnosis {
    // Denied entries add no scopes; they matter only for the clean-read check below.
    val readables = directReads.filterIsInstance<MarkerRead.Readable>()
    val directScopes = readables.fold(emptySet<String>()) { acc, r -> acc + HookMarker.parseScopes(r.raw) }
    // A direct scope short-circuits the whole function, so the gateways never run.
    if (directScopes.isNotEmpty()) {
        return HookDiagnosis(
            HookStatus.ACTIVE, directScopes,
            firstScopesRaw(readables.map { it.raw }),
            gatewayVerified = false,
        )
    }
    // A malformed direct payload blocks an authoritative INACTIVE.
    val anyMalformedDirect = directReads.any { it is MarkerRead.Readable && isMalformedMarker(it.raw) }
    // An empty directReads list is not clean, so INACTIVE then needs proof from a gateway.
    val allDirectReadableClean =
        directReads.isNotEmpty() && directReads.all { it is MarkerRead.Readable } && !anyMalformedDirect

    var attemptedGateway = false
    var gatewayFullyEmpty = false
    var gatewayMalformed = false
    val markerFiles = allHookMarkerFiles()
    // The nanoTime checks stop before a new `cat` starts, while withTimeoutOrNull cancels a `cat`
    // that is already running.
    val roundStartNanos = System.nanoTime()
    val budgetNanos = HOOK_DIAGNOSIS_ROUND_BUDGET_MS * 1_000_000L
    var deadlineExceeded = false
    val collectedRaws = mutableListOf<String?>()
    val collectedScopes = mutableSetOf<String>()

    // This returns null only when the timeout fires.
    val finished = withTimeoutOrNull(HOOK_DIAGNOSIS_ROUND_BUDGET_MS) {
        for (gateway in diagnosticGateways) {
            // Gateways without SHELL or ROOT privilege are skipped and do not count as attempted.
            if (gateway.privilege != Privilege.SHELL && gateway.privilege != Privilege.ROOT) continue
            // Returning true here ends the loop over all remaining gateways.
            if (deadlineExceeded || System.nanoTime() - roundStartNanos >= budgetNanos) {
                deadlineExceeded = true
                return@withTimeoutOrNull true
            }
            attemptedGateway = true
            val gatewayRaws = mutableListOf<String?>()
            var transportFailed = false
            for (file in markerFiles) {
                // This break exits only this gateway. The deadline flag then bars it from proving
                // absence, and the next gateway's check ends the round.
                if (deadlineExceeded || System.nanoTime() - roundStartNanos >= budgetNanos) {
                    deadlineExceeded = true
                    break
                }
                when (val outcome = catDetailed(gateway, file.path)) {
                    is CatOutcome.Content -> {
                        gatewayRaws.add(outcome.raw)
                        collectedRaws.add(outcome.raw)
                        // A malformed payload from any gateway blocks both INACTIVE verdicts.
                        if (isMalformedMarker(outcome.raw)) {
                            gatewayMalformed = true
                        }
                        collectedScopes.addAll(HookMarker.parseScopes(outcome.raw))
                    }
                    CatOutcome.Unreadable -> {
                        // A null placeholder ensures this gateway cannot count as having read
                        // every marker.
                        gatewayRaws.add(null)
                        collectedRaws.add(null)
                    }
                    // A transport failure abandons the remaining markers on this gateway.
                    CatOutcome.TransportFailed -> {
                        transportFailed = true
                        break
                    }
                }
            }
            // Markers not reached count as unread.
            while (gatewayRaws.size < markerFiles.size) {
                gatewayRaws.add(null)
                collectedRaws.add(null)
            }
            // Only a gateway that read every marker, without scopes or malformed payloads, proves absence.
            if (!transportFailed && !deadlineExceeded && gatewayRaws.all { it != null }) {
                // Empty payloads contribute no scopes and are not malformed, so an exit-0 empty
                // read of every file counts as empty.
                val gatewayScopes = gatewayRaws.fold(emptySet<String>()) { acc, s -> acc + HookMarker.parseScopes(s) }
                if (gatewayScopes.isEmpty() && gatewayRaws.none { isMalformedMarker(it) }) {
                    // The flag is sticky: one fully empty gateway is enough, unless scopes came
                    // from another gateway.
                    gatewayFullyEmpty = true
                }
            }
        }
        true
    }
    if (finished == null) {
        deadlineExceeded = true
    }
    // A scope from any gateway wins over every other signal, including a gateway that proved
    // empty.
    if (collectedScopes.isNotEmpty()) {
        // collectedRaws keeps gateway order and then file order, so the payload shown is the first
        // one with a scope in that order.
        return HookDiagnosis(
            HookStatus.ACTIVE,
            collectedScopes,
            firstScopesRaw(collectedRaws),
            gatewayVerified = true,
        )
    }
    if (gatewayFullyEmpty && !anyMalformedDirect && !gatewayMalformed) {
        return HookDiagnosis(HookStatus.INACTIVE, gatewayVerified = true)
    }
    // Clean direct reads still give an unverified INACTIVE even if every gateway failed.
    if (allDirectReadableClean && !gatewayMalformed) {
        return HookDiagnosis(HookStatus.INACTIVE, gatewayVerified = false)
    }
    if (attemptedGateway) {
        // gateways were tried, but none gave proof either way.
        return HookDiagnosis(HookStatus.UNKNOWN_UNREADABLE, gatewayVerified = true)
    }
    // This is reached when no SHELL or ROOT gateway was given, or when the budget ran out before
    // the first one.
    return HookDiagnosis(HookStatus.UNKNOWN_NO_DIAGNOSTIC, gatewayVerified = false)
}

/**
 * Convenience entry point: produces the same tri-state [HookDiagnosis] from direct
 * reads of [markerFiles] (default: the shared marker files).
 */
suspend fun diagnoseHookState(
    markerFiles: List<File> = allHookMarkerFiles(),
    diagnosticGateways: List<CmdGateway> = emptyList(),
    reader: (File) -> String? = ::readMarkerTextNio,
): HookDiagnosis = diagnoseHookState(markerFiles.map { readDirectMarker(it, reader) }, diagnosticGateways)

/** Renders the tri-state [HookDiagnosis] (ACTIVE / INACTIVE / UNKNOWN cases). */
fun HookDiagnosis.displayText(): String = when (status) {
    // Scopes are sorted for a stable order. The text says a historical marker was found, that it
    // is only evidence of existence, and that it is not confirmed for the current boot.
    HookStatus.ACTIVE ->
        "偵測到歷史 Hook 標記（${scopes.sorted().joinToString(", ")}，僅存在性證據，未確認本次開機是否生效）"
    // "Not detected".
    HookStatus.INACTIVE -> "未偵測到"
    // "Status unknown (no permission to read)".
    HookStatus.UNKNOWN_UNREADABLE -> "狀態未知（無權限讀取）"
    // "Status unknown (no diagnostic channel available)".
    HookStatus.UNKNOWN_NO_DIAGNOSTIC -> "狀態未知（無可用診斷通道）"
}

/**
 * Renders [HookState] for display. The marker records an attempted historical hook
 * write, not a verified current activation, so this says so explicitly.
 */
fun HookState.displayText(): String =
    if (active) {
        // A legacy state that is not active shows "not detected", even when it came from failed
        // reads in readHookState.
        val list = scopes.sorted().joinToString(", ")
        "偵測到歷史 Hook 標記（${list}，僅存在性證據，未確認本次開機是否生效）"
    } else {
        "未偵測到"
    }
