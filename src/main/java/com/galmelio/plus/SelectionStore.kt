/*
 * Keeps one clone selection record, reading and writing it only through the injected loadRaw and
 * saveRaw lambdas. The text format is handled by parseSelection and serializeSelection, and target
 * matching by isSelectionValidFor. loadSnapshot returns whatever parses. loadValidSnapshot and
 * loadSelected also check the record against the current target and may delete it. save filters
 * and binds a new record, and clear deletes it. Every storage call is wrapped so that an exception
 * becomes null, false or an empty set.
 */
package com.galmelio.plus

/**
 * One draft clone selection, persisted as a single raw text record.
 *
 * The storage boundary is injected as a lambda pair so the logic is pure Kotlin and
 * unit-testable with an in-memory fake. The SharedPreferences boundary methods are
 * composed in [selectionStore].
 *
 * An absent or unparseable record loads as an empty set and is never treated as a
 * selection.
 */
class SelectionStore(
    /** Raw read of the stored record, null when absent. */
    private val loadRaw: () -> String?,
    private val saveRaw: (String?) -> Boolean,
) {
    /** Parsed snapshot without target validation and without clearing bad data. */
    fun loadSnapshot(): SavedSelection? = try {
        parseSelection(loadRaw())
    } catch (_: Exception) {
        null
    }

    /**
     * Packages of the snapshot that is valid for the given target, or an empty set
     * when there is none (see [loadValidSnapshot]).
     */
    fun loadSelected(currentTargetId: Int, currentSerial: Int? = null): Set<String> =
        loadValidSnapshot(currentTargetId, currentSerial)?.selectedPackages ?: emptySet()

    /**
     * The full validated selection snapshot (not just packages), or null when
     * absent/unparseable/invalid. A non-null result exposes knownTargetId and
     * knownTargetSerial of the SAVED binding. Invalid or malformed storage is cleared
     * on a best-effort basis.
     */
    fun loadValidSnapshot(currentTargetId: Int, currentSerial: Int? = null): SavedSelection? {
        // A non-positive current id can never match, so the call returns before reading or
        // touching storage.
        if (currentTargetId <= 0) return null
        val raw = try {
            loadRaw()
        } catch (_: Exception) {
            return null
        }
        val saved = try {
            parseSelection(raw)
        } catch (_: Exception) {
            null
        }
        if (saved == null) {
            // Absent or blank storage needs no cleanup; only non-blank text that failed to parse
            // is deleted.
            if (!raw.isNullOrBlank()) {
                try {
                    saveRaw(null)
                } catch (_: Exception) {
                    // Storage cleanup is best effort; validation still fails closed.
                }
            }
            return null
        }
        if (!isSelectionValidFor(saved, currentTargetId, currentSerial)) {
            // Example: a record saved for target 10 with serial 123, checked with a null current
            // serial, returns null but keeps the record, even when the current id is not 10;
            // checked with target 10 and serial 124, it is deleted.
            if (saved.knownTargetSerial != null && currentSerial == null) {
                // Preserve serial-bound state when the current serial is unknown and
                // cannot prove the target identity.
                return null
            }
            try {
                saveRaw(null)
            } catch (_: Exception) {
                // Storage cleanup is best effort; validation still fails closed.
            }
            return null
        }
        return saved
    }

    fun save(
        source: String,
        targetId: Int,
        selected: Set<String>,
        nowMs: Long,
        targetSerial: Int? = null,
    ): Boolean {
        // A non-positive target id is rejected without writing, since parseSelection would return
        // null for such a record anyway.
        if (targetId <= 0) return false
        // A serial of zero or less is stored as unbound, because a non-positive serial in the text
        // would make parseSelection reject the whole record.
        val serialBinding = targetSerial?.takeIf { it > 0 }
        val clean = LinkedHashSet<String>()
        for (pkg in selected) {
            // Example: {"com.a", "bad pkg"} keeps only com.a, because the space falls outside the
            // token pattern.
            if (SELECTION_PKG_TOKEN.matches(pkg)) clean.add(pkg)
        }
        val raw = serializeSelection(
            SavedSelection(
                schema = SELECTION_SCHEMA,
                source = source.ifBlank { SELECTION_SOURCE_MANUAL },
                knownTargetId = targetId,
                knownTargetSerial = serialBinding,
                selectedPackages = clean.toSet(),
                savedAtMs = nowMs,
            ),
        )
        return try {
            saveRaw(raw)
        } catch (_: Exception) {
            false
        }
    }

    fun clear(): Boolean = try {
        saveRaw(null)
    } catch (_: Exception) {
        false
    }
}
