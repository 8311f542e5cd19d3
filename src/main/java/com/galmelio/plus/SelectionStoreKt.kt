/*
 * Defines the text format of a saved selection and the check of a selection against the current
 * target. serializeSelection writes a v1 header line followed by key=value lines, and
 * parseSelection reads them back. parseSelection rejects records whose header, target id or serial
 * binding is malformed. isSelectionValidFor compares a parsed record with the current target id
 * and serial. The SharedPreferences extension turns one preferences key into the raw load and save
 * lambdas of SelectionStore.
 */
@file:JvmName("SelectionStoreKt")

package com.galmelio.plus

import android.content.SharedPreferences

/** Current selection schema version written to / accepted from storage. */
const val SELECTION_SCHEMA = 1

/** Source tag: draft saved manually by the user. */
const val SELECTION_SOURCE_MANUAL = "manual"

/** Source tag: draft applied from a saved catalog entry. */
const val SELECTION_SOURCE_CATALOG = "catalog"

/**
 * Written as the first line and compared with the trimmed first line on parse; any other header
 * makes parseSelection return null, whatever SELECTION_SCHEMA is.
 */
private const val SELECTION_HEADER = "v1"

// Storage identity: preferences file name and the key of the record inside it.
const val SELECTION_PREFS_NAME = "dual_selection"

const val SELECTION_KEY = "saved_selection"

// A package token: letters, digits, dot, underscore, dash, colon. Anything else is
// dropped on save and on parse.
internal val SELECTION_PKG_TOKEN = Regex("^[a-zA-Z0-9._\\-:]+$")

/**
 * Serialize a validated selection to a line-based block:
 *
 * ```
 * v1
 * source=manual
 * target=10
 * serial=123
 * at=1715000000000
 * pkg=com.x
 * ```
 *
 * `serial` is emitted ONLY when a target serial is known, so a record never
 * carries a fabricated serial binding.
 */
fun serializeSelection(s: SavedSelection): String = buildString {
    append(SELECTION_HEADER).append('\n')
    // Only the first line of source is written, so a newline in the tag cannot add extra lines
    // such as a second target= to the record.
    append("source=").append(s.source.lineSequence().firstOrNull() ?: "").append('\n')
    append("target=").append(s.knownTargetId).append('\n')
    // A non-positive serial written here would make parseSelection reject the record; save passes
    // only a positive serial or null.
    if (s.knownTargetSerial != null) append("serial=").append(s.knownTargetSerial).append('\n')
    append("at=").append(s.savedAtMs).append('\n')
    // Deterministic package order (String natural order) so the same selected set
    // always produces the same serialized text, regardless of insertion order.
    for (pkg in s.selectedPackages.sorted()) append("pkg=").append(pkg).append('\n')
}

/**
 * Parse a stored block. Returns null for absent/blank input or a wrong schema header.
 * A record with no positive target id is not a selection and also yields null.
 *
 * Strict about binding garbage, lenient about extra content: a present-but-invalid
 * serial (non-numeric, zero, negative) or a repeated serial fails closed to null.
 * Blank source=/at=/pkg= lines are tolerated. Packages are de-duplicated in
 * first-seen order and any token outside [SELECTION_PKG_TOKEN] is dropped. `source`
 * is trimmed and kept only when non-blank, else it falls back to
 * [SELECTION_SOURCE_MANUAL].
 */
fun parseSelection(raw: String?): SavedSelection? {
    if (raw.isNullOrBlank()) return null
    val lines = raw.lines()
    // Spaces around the header are tolerated; the schema of the result is always SELECTION_SCHEMA
    // rather than read from the text.
    if (lines.firstOrNull()?.trim() != SELECTION_HEADER) return null
    var source = SELECTION_SOURCE_MANUAL
    var serial: Int? = null
    var targetId: Int? = null
    var invalidSerial = false
    var duplicateTarget = false
    var seenTarget = false
    var seenSerial = false
    var at = 0L
    val pkgs = LinkedHashSet<String>()
    // Lines are trimmed and matched by prefix; a line with no known prefix is ignored.
    for (line in lines.drop(1)) {
        val ln = line.trim()
        when {
            ln.isEmpty() -> Unit
            ln.startsWith("source=") -> {
                val src = ln.removePrefix("source=").trim()
                // A later non-blank source= line overwrites an earlier one, while a blank one
                // leaves the current value.
                if (src.isNotEmpty()) source = src
            }
            ln.startsWith("target=") -> {
                // A second target= line sets the duplicate flag even when its value equals the
                // first, and the record is then rejected.
                if (seenTarget) duplicateTarget = true else {
                    targetId = ln.removePrefix("target=").trim().toIntOrNull()
                    seenTarget = true
                }
            }
            ln.startsWith("serial=") -> {
                if (seenSerial) invalidSerial = true else {
                    val parsed = ln.removePrefix("serial=").trim().toIntOrNull()
                    // Example: serial=0, serial=-5 or serial=abc each set invalidSerial, as does
                    // any second serial= line.
                    if (parsed != null && parsed > 0) serial = parsed else invalidSerial = true
                    seenSerial = true
                }
            }
            // The last at= line wins; an unparseable value resets it to 0.
            ln.startsWith("at=") -> at = ln.removePrefix("at=").trim().toLongOrNull() ?: 0L
            ln.startsWith("pkg=") -> {
                val pkg = ln.removePrefix("pkg=").trim()
                if (SELECTION_PKG_TOKEN.matches(pkg)) pkgs.add(pkg)
            }
        }
    }
    if (invalidSerial) return null
    // A repeated `target=` line is ambiguous for the binding itself, so it fails closed.
    if (duplicateTarget) return null
    // No target= line, or a non-numeric value, leaves targetId null and rejects the record.
    val id = targetId ?: return null
    if (id <= 0) return null
    return SavedSelection(
        schema = SELECTION_SCHEMA,
        source = source,
        knownTargetId = id,
        knownTargetSerial = serial,
        selectedPackages = pkgs,
        savedAtMs = at,
    )
}

/**
 * The saved selection is valid when its target matches the current one:
 *  - current target id must be known (>0) and saved.knownTargetId == currentTargetId,
 *  - and if saved.knownTargetSerial is set, currentSerial must be non-null AND match
 *    it; a saved selection without a serial matches any current serial.
 */
fun isSelectionValidFor(
    saved: SavedSelection,
    currentTargetId: Int,
    currentSerial: Int? = null,
): Boolean {
    // Example: saved target 10 without a serial matches current target 10 with any serial; saved
    // 10 with serial 123 matches only current 10 with serial 123.
    if (currentTargetId <= 0 || saved.knownTargetId != currentTargetId) return false
    val savedSerial = saved.knownTargetSerial
    if (savedSerial != null) {
        return currentSerial != null && savedSerial == currentSerial
    }
    return true
}

/**
 * Compose the [SelectionStore] boundary methods over this SharedPreferences store:
 * a null record removes [SELECTION_KEY], anything else is written under it.
 */
fun SharedPreferences.selectionStore(): SelectionStore = SelectionStore(
    loadRaw = { getString(SELECTION_KEY, null) },
    saveRaw = { raw ->
        if (raw == null) edit().remove(SELECTION_KEY).commit() else edit().putString(SELECTION_KEY, raw).commit()
    },
)
