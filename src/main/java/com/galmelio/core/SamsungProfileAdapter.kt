/*
 * Turns the text of `cmd user list -v` and `dumpsys user` into ProfileIdentity records, then
 * decides whether exactly one clone profile can be confirmed. The text is cut into per-user
 * blocks, either header blocks or one-line verbose rows. classifyType reads each block's type
 * lines in two passes, using classifyMention and the bare-value checks. parseOneBlock adds parent
 * and serial values and downgrades the block to UNKNOWN when they conflict. resolveDual
 * cross-checks records from both commands against an optional property id: it returns Refused on
 * any contradiction and Unknown when evidence is incomplete, and resolveDualTarget further
 * requires a single serial.
 */
package com.galmelio.core

import java.util.Locale
import kotlin.math.min

/**
 * Adapter Samsung: inferencja [ProfileIdentity] z wyjścia `cmd user list -v` i `dumpsys user`.
 *
 * Podstawowe reguły:
 *  - reguła FAIL-CLOSED: tylko JAWNE sygnały typu dowodzą CLONE lub OTHER, reszta to UNKNOWN;
 *  - parseowanie `user_list` i `dumpsys user` tnie po granicach `UserInfo{UID:NAME:HEX}`;
 *  - UID 0 (właściciel) nigdy nie zostaje potwierdzonym klonem — patrz [DualResolution.Refused].
 */
public object SamsungProfileAdapter {

    /** Header z `dumpsys user`: `UserInfo{UID:NAME:HEX_FLAGS}`. */
    private val HEADER: Regex = Regex("UserInfo\\{(\\d+):([^:}]*):([^}]*)\\}")

    /**
     * Wierszowa forma `cmd user list -v`:
     * `  11: id=11, name=secure, type=profile.clone, flags=0x...`
     */
    private val NEW_VERBOSE_LINE: Regex =
        Regex("^\\s*\\d+:\\s*id=(\\d+),\\s*name=([^,]*),\\s*type=([^\\s,]+)")

    /**
     * Dowolny token `profile.<ogon>` lub `profile<separator><ogon>`, gdzie separator to
     * spacja/podkreślenie/myślnik/tab 1..3 razy. Tylko [SUPPORTED_CLONE_TOKEN] oznacza klon,
     * każdy inny token (np. `profile.test`) jest dowodem innego typu.
     */
    private val PROFILE_TOKEN: Regex = Regex(
        "profile(?:\\.[A-Za-z0-9_.-]+|[ _\\-\\t]{1,3}[A-Za-z0-9_.-]+)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Anchored to the whole token, so only `profile.clone` or `profile` plus 1-3 spaces,
     * underscores, hyphens or tabs plus `clone` counts, in any case; `profile.clone.x` is one
     * longer token and fails.
     */
    private val SUPPORTED_CLONE_TOKEN: Regex = Regex(
        "^profile(?:\\.clone|[ _\\-\\t]{1,3}clone)$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Compared case-insensitively in opensProfileToken, so a slash may be followed by the fully
     * qualified `android.os.usertype.profile...` form without tainting the value.
     */
    private val FQ_PREFIX_DOT: String = "android.os.usertype."
    /**
     * The trailing dot is optional, so hasDisallowedResidual drops both `android.os.usertype.`
     * before a token and a bare `android.os.usertype` from the leftover text.
     */
    private val FQ_PREFIX_TAIL: Regex = Regex("android\\.os\\.usertype\\.?", RegexOption.IGNORE_CASE)
    /**
     * At most one `(default)` note is tolerated in a type value; two or more make the residual or
     * the bare core invalid.
     */
    private val DEFAULT_NOTE: Regex = Regex("\\(\\s*default\\s*\\)", RegexOption.IGNORE_CASE)

    /**
     * `user type` z separatorem `:`/`=`, żeby nie łapać `user typescript`. Forma bez
     * separatora (`user type profile.clone`) jest obsługiwana osobno przez [TYPE_KEYWORD].
     */
    private val TYPE_LINE: Regex =
        Regex("(?<![A-Za-z0-9.])user[\\s_\\-]*type\\s*[:=]\\s*(.+)", RegexOption.IGNORE_CASE)

    /**
     * Groups are leading blanks, blanks before the separator, the `:` or `=` separator, and the
     * raw value; only spaces and tabs may surround the keyword.
     */
    private val BARE_TYPE_LINE: Regex =
        Regex("^([ \\t]*)type([ \\t]*)([:=])(.*)$", RegexOption.IGNORE_CASE)
    /**
     * Wider than BARE_TYPE_LINE: it allows Unicode separators, format and control chars before
     * `type`, and any text before the separator. A line matching this but not BARE_TYPE_LINE, such
     * as `type foo: x` or one led by a no-break space, makes classifyType return UNKNOWN.
     */
    private val BARE_TYPE_ATTEMPT: Regex =
        Regex("^[\\p{Z}\\s\\p{Cf}\\p{Cc}]*type(?![A-Za-z0-9_])[^\\r\\n]*?[:=]", RegexOption.IGNORE_CASE)

    /**
     * Checked against the lowercased, normalized core from bareCore; a bare `type=` value must be
     * in this set to count as OTHER, and any other non-clone bare value gives UNKNOWN.
     */
    private val KNOWN_OTHER_BARE_TYPES: Set<String> = setOf(
        "android.os.usertype.profile.managed",
        "profile.managed",
        "android.os.usertype.profile.private",
        "profile.private",
        "android.os.usertype.profile.communal",
        "profile.communal",
        "android.os.usertype.profile.test",
        "profile.test",
        "android.os.usertype.profile.supervising",
        "profile.supervising",
        "android.os.usertype.full.system",
        "full.system",
        "android.os.usertype.full.secondary",
        "full.secondary",
        "android.os.usertype.full.guest",
        "full.guest",
        "android.os.usertype.full.demo",
        "full.demo",
        "android.os.usertype.full.restricted",
        "full.restricted",
        "android.os.usertype.system.headless",
        "system.headless",
        "other",
        "private",
        "managed",
        "secondary",
        "system",
        "guest",
        "demo",
        "restricted",
        "headless",
        "car",
    )

    /**
     * Only an alphanumeric tail is rewritten, so `profile_work` becomes `profile.work` while
     * `profile_a.b` is left unchanged.
     */
    private val BARE_PROFILE_SEP: Regex =
        Regex("^profile([ _\\-\\t]{1,3})([A-Za-z0-9]+)$", RegexOption.IGNORE_CASE)
    /**
     * Compared after lowercasing and separator normalization, so `Profile-Clone` qualifies as
     * clone evidence.
     */
    private val KNOWN_CLONE_BARE_TYPES: Set<String> = setOf(
        "android.os.usertype.profile.clone",
        "profile.clone",
    )

    /**
     * Used in the second pass of classifyType for lines that name the keyword without `:` or `=`;
     * a following dot excludes forms like `usertype.profile`.
     */
    private val TYPE_KEYWORD: Regex = Regex("(?<![A-Za-z0-9.])user[\\s_\\-]*type(?!\\.)", RegexOption.IGNORE_CASE)
    /**
     * Lines with an explicit separator are left to TYPE_LINE, including `user type:` with no
     * value, which then yields no evidence at all.
     */
    private val EXPLICIT_SEP: Regex = Regex("(?<![A-Za-z0-9.])user[\\s_\\-]*type\\s*[:=]", RegexOption.IGNORE_CASE)

    /** parent: `parent=0`, `parentId=0`, `parent:0`. Word-boundary przed literą zapobiega `subparent`. */
    private val PARENT_ID: Regex =
        Regex("(?<![A-Za-z0-9])parent(?:Id)?\\s*[:=]\\s*(-?\\d+)", RegexOption.IGNORE_CASE)

    /** serial: `serial=10`, `serialNo=20`, `serial number: 10`. Word-boundary przed literą zapobiega `misserial`. */
    private val SERIAL: Regex =
        Regex("(?<![A-Za-z0-9])serial(?:No|\\s*number)?\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE)

    /**
     * These three line ends are not split by STD_LINE_BREAK, and `.` in java.util.regex does not
     * match them, so they become `?` before type parsing. The `?` then fails the bare-char check
     * or remains as disallowed residual.
     */
    private val UNICODE_LINE_END: Regex = Regex("[\\u0085\\u2028\\u2029]")

    /**
     * Parsuje stdout `cmd user list -v`. Obejmuje dwa formaty:
     *  - bloki z nagłówkiem `UserInfo{...}`,
     *  - wiersze `N: id=N, name=..., type=...`.
     *
     * Wynik jest deduplikowany po user-id; rekord z bloku `UserInfo{...}` wygrywa
     * nad rekordem z formy wierszowej.
     */
    public fun parseUserListVerbose(text: String): List<ProfileIdentity> {
        val legacy = parseBlocks(text, IdentitySource.USER_LIST_V)
        val current = parseNewVerboseLines(text)
        // When either format finds nothing, the other list is returned as is, so duplicate ids
        // within it are kept.
        if (current.isEmpty()) return legacy
        if (legacy.isEmpty()) return current
        // Map `+` keeps the right-hand entry on a duplicate key, so a user found in both formats
        // ends up with its block record. Within one list, associateBy keeps the last record per
        // id.
        return (current.asSequence().associateBy { it.userId } + legacy.asSequence().associateBy { it.userId })
            .values.toList()
    }

    /** Parsuje `dumpsys user`; bloki tnie po nagłówkach `UserInfo{...}`. */
    public fun parseDumpsysUser(text: String): List<ProfileIdentity> =
        parseBlocks(text, IdentitySource.DUMPSYS)

    /**
     * Wspólne cięcie na bloki `UserInfo{UID:NAME:HEX}`. Blok kończy się na następnym
     * nagłówku albo na końcu sekcji (pierwszy wiersz bez wcięcia), zależnie co wcześniej.
     */
    private fun parseBlocks(text: String, source: IdentitySource): List<ProfileIdentity> {
        // All headers are found first so each block can be bounded by the start of the next one.
        val matches = HEADER.findAll(text).toList()
        if (matches.isEmpty()) return emptyList()
        // A uid beyond Int range fails toIntOrNull and is skipped, though its header still bounds
        // the preceding block.
        return matches.mapIndexedNotNull { idx, m ->
            val uid = m.groupValues[1].toIntOrNull() ?: return@mapIndexedNotNull null
            val name = m.groupValues[2].trim()
            // The body starts right after the closing brace, so text after the header on the same
            // line belongs to the block.
            val bodyStart = m.range.last + 1
            val nextHeader = if (idx + 1 < matches.size) {
                matches[idx + 1].range.first
            } else {
                text.length
            }
            // Example: `UserInfo{10:x:30} a\n  type=profile.clone\nUsers:` gives the block ` a\n
            // type=profile.clone\n`; the unindented `Users:` line ends it even if another header
            // follows later.
            val typeBlock = text.substring(bodyStart, min(nextHeader, sectionEnd(text, bodyStart)))
            parseOneBlock(uid, name, typeBlock, source)
        }
    }

    /**
     * Returns the index of the first char of the first non-indented line after the header, or
     * text.length. Empty lines begin with '\n', which is whitespace, so they do not end the
     * section.
     */
    private fun sectionEnd(text: String, startAfterHeader: Int): Int {
        // Koniec sekcji: początek pierwszego wiersza, który nie zaczyna się od białego znaku.
        var cur = text.indexOf('\n', startAfterHeader)
        while (cur != -1) {
            // A newline as the very last char leaves no following line, so the section runs to the
            // end.
            if (cur + 1 >= text.length) return text.length
            val rest = text.substring(cur + 1)
            if (rest.isEmpty() || !rest[0].isWhitespace()) return cur + 1
            cur = text.indexOf('\n', cur + 1)
        }
        return text.length
    }

    /**
     * Parser wierszowej formy:
     *
     *     0: id=0, name=Owner, flags=0x13
     *     10: id=10, name=secure, type=profile.clone, flags=0x1c
     *
     * Typ z atrybutu `type=` trafia do bloku jako `userType=...`, reszta wiersza po dopasowaniu
     * jest dołączana jako dalsza treść bloku.
     */
    private fun parseNewVerboseLines(text: String): List<ProfileIdentity> =
        text.lines().mapNotNull { raw ->
            val match = NEW_VERBOSE_LINE.find(raw) ?: return@mapNotNull null
            // Rows without a `type=` attribute, like the owner row in the example, never match and
            // produce no record; an id beyond Int range drops the row.
            val uid = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
            val name = match.groupValues[2].trim()
            val type = match.groupValues[3].trim()
            // Trailing attributes such as `, flags=0x1c` stay in the block, so parent and serial
            // values on the same row are still extracted.
            val tail = raw.substring(match.range.last + 1)
            // The synthesized `userType=` line is read by TYPE_LINE, not by the bare path, because
            // BARE_TYPE_ATTEMPT needs `type` at line start.
            parseOneBlock(uid, name, "userType=$type\n$tail", IdentitySource.USER_LIST_V)
        }

    /**
     * Tnie [block] na typ + extrakcja `parent`/`serial`. Logika wg FAIL-CLOSED:
     *  - jawny typ klonu (`profile.clone`) → [ProfileUserType.CLONE]
     *  - jawny inny znany typ → [ProfileUserType.OTHER]
     *  - nic nie pasuje lub sprzeczne markery → [ProfileUserType.UNKNOWN]
     *
     * Sprzeczny parent/serial (>1 różna wartość) również daje [ProfileUserType.UNKNOWN].
     */
    private fun parseOneBlock(
        uid: Int,
        name: String,
        block: String,
        source: IdentitySource,
    ): ProfileIdentity {
        var typ = classifyType(block)

        // Every occurrence is collected so conflicts can be detected; values beyond Int range are
        // dropped.
        val parentId = PARENT_ID.findAll(block).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()
        val serial = SERIAL.findAll(block).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()

        // Konflikt (>1 distinct value) → UNKNOWN.
        if (parentId.distinct().size > 1 || serial.distinct().size > 1) {
            // Example: `parent=0` together with `parentId=5` makes the block UNKNOWN even if its
            // type says clone; the same value repeated is no conflict.
            typ = ProfileUserType.UNKNOWN
        }

        val confidence = when (typ) {
            ProfileUserType.CLONE, ProfileUserType.OTHER -> IdentityConfidence.MED
            ProfileUserType.UNKNOWN -> IdentityConfidence.LOW
        }

        // Only the first parent and serial found are kept, each null when absent.
        return ProfileIdentity(
            userId = uid,
            serial = serial.firstOrNull(),
            userType = typ,
            parentId = parentId.firstOrNull(),
            source = source,
            confidence = confidence,
            label = name,
        )
    }

    private fun profileTokenMatches(mention: String): List<MatchResult> {
        return PROFILE_TOKEN.findAll(mention).filter { match ->
            val start = match.range.first
            // A token counts only at the string start or after a char that is not a letter, digit,
            // underscore or hyphen, so `myprofile.clone` yields nothing while
            // `usertype.profile.clone` keeps its token.
            if (start == 0) return@filter true
            val prev = mention[start - 1]
            !(prev.isLetterOrDigit() || prev == '_' || prev == '-')
        }.toList()
    }

    /** Zwraca parę (dowód klonu, dowód innego typu) dla wartości typu. */
    private fun classifyMention(mention: String): Pair<Boolean, Boolean> {
        val tokens = profileTokenMatches(mention)
        val profileTokens = tokens.map { it.value }.distinctBy { it.lowercase(Locale.ROOT) }
        // A value with no profile token, such as `full.guest`, is other-type evidence.
        if (profileTokens.isEmpty()) return Pair(false, true)

        val hasClone = profileTokens.any { isSupportedCloneToken(it) }
        val hasOther = profileTokens.any { !isSupportedCloneToken(it) }
        val hasTaintedSlash = hasTaintedSlash(mention)
        // The leftover text is checked only when every token is a clone token and no slash taints
        // the value. Any leftover besides parent, serial, the FQ prefix and one `(default)` turns
        // the clone hit into other evidence: `profile.clone beta` gives (false, true).
        val cloneOnlyTaint = hasClone &&
            !hasOther &&
            !hasTaintedSlash &&
            hasDisallowedResidual(mention, tokens)
        // Both flags can be true, e.g. `profile.clone profile.managed` gives (true, true), which
        // every caller turns into UNKNOWN.
        return Pair(
            hasClone && !hasTaintedSlash && !cloneOnlyTaint,
            hasOther || hasTaintedSlash || cloneOnlyTaint,
        )
    }

    private fun isSupportedCloneToken(token: String): Boolean =
        SUPPORTED_CLONE_TOKEN.matches(token)

    /**
     * A slash is tolerated only when a profile token begins right after it, after optional blanks
     * and FQ prefix; `profile.clone/profile.managed` passes, `profile.clone/x` is tainted.
     */
    private fun hasTaintedSlash(mention: String): Boolean {
        var slash = mention.indexOf('/')
        while (slash >= 0) {
            if (!opensProfileToken(mention.substring(slash + 1))) return true
            slash = mention.indexOf('/', slash + 1)
        }
        return false
    }

    private fun opensProfileToken(afterSlash: String): Boolean {
        val trimmed = afterSlash.trimStart(' ', '\t')
        val withoutOptionalFq = if (trimmed.startsWith(FQ_PREFIX_DOT, ignoreCase = true)) {
            trimmed.substring(FQ_PREFIX_DOT.length)
        } else {
            trimmed
        }
        // The token must start at index 0 of the remainder, so leading text between slash and
        // token taints.
        return PROFILE_TOKEN.find(withoutOptionalFq)?.range?.first == 0
    }

    private fun hasDisallowedResidual(
        mention: String,
        profileTokens: List<MatchResult>,
    ): Boolean {
        // The text between tokens is collected; findAll tokens do not overlap, so after sorting
        // the cursor only moves forward.
        var residual = buildString {
            var cursor = 0
            for (match in profileTokens.sortedBy { it.range.first }) {
                append(mention, cursor, match.range.first)
                cursor = match.range.last + 1
            }
            append(mention, cursor, mention.length)
        }

        // Parent and serial attributes, the FQ prefix and a single `(default)` are the only
        // residue allowed next to a clone token.
        residual = PARENT_ID.replace(residual, "")
        residual = SERIAL.replace(residual, "")
        residual = FQ_PREFIX_TAIL.replace(residual, "")

        val defaultText = DEFAULT_NOTE.findAll(residual).toList()
        if (defaultText.size > 1) return true
        val withoutDefault = if (defaultText.size == 1) {
            DEFAULT_NOTE.replace(residual, "")
        } else {
            residual
        }
        // Only spaces and tabs may remain; any other char, such as `/` or `?`, counts as
        // disallowed residue.
        return withoutDefault.any { it != ' ' && it != '\t' }
    }

    /**
     * Accepts only ASCII letters and digits, dot, underscore, hyphen, space, tab and parentheses,
     * so `:`, `=`, `/`, `?` or any non-ASCII char rejects the value.
     */
    private fun hasDisallowedBareChars(value: String): Boolean {
        for (ch in value) {
            val isAscii = ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9'
            val isBare = isAscii ||
                ch == '.' || ch == '_' || ch == '-' || ch == ' ' || ch == '\t' ||
                ch == '(' || ch == ')'
            if (!isBare) return true
        }
        return false
    }

    /**
     * Yields the value without one trailing `(default)` and outer blanks. It gives null for
     * disallowed chars, several notes, text after the note, or an empty core: `profile.clone
     * (default)` gives `profile.clone`, `(default) x` gives null.
     */
    private fun bareCore(value: String): String? {
        if (hasDisallowedBareChars(value)) return null
        val defaultText = DEFAULT_NOTE.findAll(value).toList()
        if (defaultText.size > 1) return null
        val core = if (defaultText.size == 1) {
            val match = defaultText[0]
            val head = value.substring(0, match.range.first)
            val tail = value.substring(match.range.last + 1)
            if (tail.any { it != ' ' && it != '\t' }) return null
            head
        } else {
            value
        }.asciiTrim()
        return core.takeIf { it.isNotEmpty() }
    }

    /**
     * Example: `PROFILE - Managed` matches with separator ` - ` and becomes `profile.managed`; a
     * non-matching core is returned unchanged and lowercased by the caller.
     */
    private fun normalizeBareProfileCore(core: String): String {
        val sep = BARE_PROFILE_SEP.matchEntire(core) ?: return core
        return "profile." + sep.groupValues[2].lowercase(Locale.ROOT)
    }

    private fun isKnownOtherBareValue(value: String): Boolean {
        val core = bareCore(value) ?: return false
        val canonical = normalizeBareProfileCore(core).lowercase(Locale.ROOT)
        return canonical in KNOWN_OTHER_BARE_TYPES
    }

    private fun isKnownCloneBareValue(value: String): Boolean {
        val core = bareCore(value) ?: return false
        val canonical = normalizeBareProfileCore(core).lowercase(Locale.ROOT)
        return canonical in KNOWN_CLONE_BARE_TYPES
    }

    /**
     * Returns UNKNOWN as soon as any line is malformed or self-contradictory, and otherwise
     * gathers clone and other flags across all lines. The first pass handles bare `type` lines and
     * `user type` lines with a separator; the second pass handles keyword lines without one.
     */
    private fun classifyType(block: String): ProfileUserType {
        var hasClone = false
        var hasOther = false
        val lines = STD_LINE_BREAK.split(block)

        for (line in lines) {
            if (BARE_TYPE_ATTEMPT.containsMatchIn(line)) {
                // One line that looks like a bare type but is not in the plain form aborts
                // classification of the whole block.
                val bare = BARE_TYPE_LINE.find(line) ?: return ProfileUserType.UNKNOWN
                val value = UNICODE_LINE_END.replace(bare.groupValues[4], "?")
                if (hasDisallowedBareChars(value)) return ProfileUserType.UNKNOWN
                val trimmed = value.asciiTrim()
                // A bare `type=` with only blanks is skipped rather than counted as evidence.
                if (trimmed.isEmpty()) continue
                if (isKnownCloneBareValue(trimmed)) {
                    hasClone = true
                    continue
                }
                val (cloneHit, otherHit) = classifyMention(trimmed)
                if (cloneHit && otherHit) return ProfileUserType.UNKNOWN
                // A clone-looking value outside KNOWN_CLONE_BARE_TYPES, such as
                // `android.os.usertype profile.clone` with a space, is rejected as UNKNOWN rather
                // than accepted as clone.
                if (cloneHit && !otherHit) return ProfileUserType.UNKNOWN
                if (!cloneHit && otherHit) {
                    // Example: `type=profile.work` is other evidence to classifyMention but not a
                    // known bare type, so the block is UNKNOWN; `type=full.guest` sets hasOther.
                    if (!isKnownOtherBareValue(trimmed)) return ProfileUserType.UNKNOWN
                    hasOther = true
                    continue
                }
                return ProfileUserType.UNKNOWN
            }

            // Unlike bare lines, a value here needs no known-set match: any clone or other hit
            // from classifyMention counts, and a value without profile tokens counts as other.
            val typeLine = TYPE_LINE.find(UNICODE_LINE_END.replace(line, "?")) ?: continue
            val rawValue = typeLine.groupValues[1].trim()
            if (rawValue.isEmpty()) continue
            val (cloneHit, otherHit) = classifyMention(rawValue)
            if (cloneHit && otherHit) return ProfileUserType.UNKNOWN
            if (cloneHit) hasClone = true
            if (otherHit) hasOther = true
        }

        // Lines already handled in the first pass are skipped, so no line is counted twice.
        for (line in lines) {
            if (BARE_TYPE_ATTEMPT.containsMatchIn(line)) continue
            val normalizedLine = UNICODE_LINE_END.replace(line, "?")
            if (TYPE_LINE.find(normalizedLine) != null) continue
            // Example: `user type profile.clone` has no separator, and the text after the first
            // keyword gives a clone hit here.
            if (TYPE_KEYWORD.containsMatchIn(normalizedLine) && !EXPLICIT_SEP.containsMatchIn(normalizedLine)) {
                val mention = TYPE_KEYWORD.replaceFirst(normalizedLine, "").trim()
                if (mention.isNotEmpty()) {
                    val (cloneHit, otherHit) = classifyMention(mention)
                    if (cloneHit && otherHit) return ProfileUserType.UNKNOWN
                    if (cloneHit) hasClone = true
                    if (otherHit) hasOther = true
                    continue
                }
                // A keyword with nothing after it still counts as other-type evidence.
                hasOther = true
            }
        }

        return when {
            // Clone and other evidence from different lines contradict each other, so the block
            // stays UNKNOWN.
            hasClone && hasOther -> ProfileUserType.UNKNOWN
            hasClone -> ProfileUserType.CLONE
            hasOther -> ProfileUserType.OTHER
            else -> ProfileUserType.UNKNOWN
        }
    }

    /**
     * Declared after classifyType but initialized together with the object, before any public
     * function can reach classifyType.
     */
    private val STD_LINE_BREAK: Regex = Regex("\\r\\n|\\r|\\n")

    /**
     * Resolver: potwierdza profil dual tylko wtedy, gdy identyfikator z PROP/argumentu,
     * `user_list -v` i `dumpsys user` zgodnie wskazują ten sam klon z parentId 0.
     *
     * Każda sprzeczność daje [DualResolution.Refused], brak pełnego dowodu daje
     * [DualResolution.Unknown] (FAIL-CLOSED).
     */
    public fun resolveDual(
        candidates: Collection<ProfileIdentity>,
        propertyId: Int? = null,
    ): DualResolution {
        // Rekordy z source=PROP mogą nieść różne wartości; sprzeczność w samym PROP
        // oznacza brak rzetelnego kandydata.
        val propRecordIds: List<Int> = candidates
            .asSequence()
            .filter { it.source == IdentitySource.PROP && it.userId >= 0 }
            .map { it.userId }
            .distinct()
            .toList()
        // Negative PROP ids are ignored; two distinct non-negative PROP ids refuse at once.
        if (propRecordIds.size > 1) {
            return DualResolution.Refused("contradictory PROP sources: $propRecordIds")
        }
        val propRecordId: Int? = propRecordIds.singleOrNull()

        // A negative argument is treated as absent; otherwise it must match the PROP id when both
        // exist.
        if (propertyId != null && propertyId >= 0 && propRecordId != null && propRecordId != propertyId) {
            return DualResolution.Refused(
                "contradictory property sources: arg=$propertyId vs PROP=$propRecordId",
            )
        }

        val effectivePropId = if (propertyId != null && propertyId >= 0) propertyId else propRecordId

        // Only command-derived records carry type evidence; PROP records never supply a clone id.
        val typed = candidates.filter { it.source == IdentitySource.USER_LIST_V || it.source == IdentitySource.DUMPSYS }
        val cloneIds = typed
            .asSequence()
            .filter { it.userType == ProfileUserType.CLONE }
            .map { it.userId }
            .toSet()

        if (cloneIds.isEmpty()) return DualResolution.Unknown
        if (cloneIds.size > 1) return DualResolution.Refused("ambiguous CLONE candidates: ${cloneIds.sorted()}")

        val cloneId = cloneIds.single()
        if (cloneId == 0) return DualResolution.Refused("owner profile (0) is off-limits")

        // Any record of the clone id typed OTHER refuses, even if other records of that id say
        // CLONE.
        if (typed.any { c ->
                c.userId == cloneId &&
                    c.userType == ProfileUserType.OTHER &&
                    (c.source == IdentitySource.USER_LIST_V || c.source == IdentitySource.DUMPSYS)
            }
        ) {
            return DualResolution.Refused("conflicting type evidence for user $cloneId")
        }

        // Checked before the completeness tests, so a disagreeing property id refuses even when
        // only one command typed the clone.
        if (effectivePropId != null && effectivePropId != cloneId) {
            return DualResolution.Refused(
                "property id $effectivePropId disagrees with clone user $cloneId",
            )
        }

        // Without any property id a clone cannot be confirmed.
        if (effectivePropId == null) return DualResolution.Unknown

        val cloneEvidence = typed.filter { it.userId == cloneId && it.userType == ProfileUserType.CLONE }
        val cloneSources = cloneEvidence.map { it.source }.toSet()
        // Both commands must have typed this user as CLONE.
        if (!cloneSources.contains(IdentitySource.USER_LIST_V) || !cloneSources.contains(IdentitySource.DUMPSYS)) {
            return DualResolution.Unknown
        }

        // The parent sets take every record of the id from each command, whatever its type, so an
        // UNKNOWN record without a parent makes the result Unknown.
        val parentVerbose = typed
            .filter { it.source == IdentitySource.USER_LIST_V && it.userId == cloneId }
            .map { it.parentId }
            .toSet()
        val parentDump = typed
            .filter { it.source == IdentitySource.DUMPSYS && it.userId == cloneId }
            .map { it.parentId }
            .toSet()
        if (parentVerbose.isEmpty() || parentDump.isEmpty()) return DualResolution.Unknown
        if (parentVerbose.any { it == null }) return DualResolution.Unknown
        if (parentDump.any { it == null }) return DualResolution.Unknown

        val parents = (parentVerbose + parentDump).filterNotNull().toSet()
        if (parents.size > 1) {
            return DualResolution.Refused(
                "conflicting parent for user $cloneId: verbose=$parentVerbose vs dumpsys=$parentDump",
            )
        }
        val parent = parents.single()
        if (parent != 0) {
            return DualResolution.Refused(
                "non-owner parent $parent for user $cloneId: policy requires parentId 0",
            )
        }

        // Only clone-typed records give serials; no serial at all still confirms, with a null
        // serial.
        val serialSet = cloneEvidence.mapNotNull { it.serial }.toSet()
        if (serialSet.size > 1) {
            return DualResolution.Refused(
                "conflicting serial for user $cloneId: $serialSet",
            )
        }
        val serial = serialSet.singleOrNull()
        // Example: PROP 11 plus USER_LIST_V and DUMPSYS records for 11, both CLONE with parent 0
        // and serial 5, give Confirmed(11, 5, 0).
        return DualResolution.Confirmed(
            userId = cloneId,
            serial = serial,
            parentId = parent,
        )
    }

    /** Convenience: zwraca tylko potwierdzony [VerifiedDualTarget] z jednoznacznym serialem. */
    public fun resolveDualTarget(
        candidates: Collection<ProfileIdentity>,
        propertyId: Int? = null,
    ): VerifiedDualTarget? {
        val r = resolveDual(candidates, propertyId) as? DualResolution.Confirmed ?: return null
        val uid = r.userId
        val parent = r.parentId ?: return null
        // Unlike resolveDual, serials come from every command-derived record of the user, not only
        // clone-typed ones. Exactly one distinct non-null serial is required, so a confirmed
        // result without a serial yields null; `&&` binds tighter than `||`, giving (id and
        // USER_LIST_V) or (id and DUMPSYS).
        val serial = candidates
            .asSequence()
            .filter { it.userId == uid && it.source == IdentitySource.USER_LIST_V || it.userId == uid && it.source == IdentitySource.DUMPSYS }
            .mapNotNull { it.serial }
            .toSet()
            .takeIf { it.size == 1 }
            ?.single() ?: return null
        return VerifiedDualTarget(userId = uid, serial = serial, parentId = parent)
    }

    /**
     * Strips only spaces and tabs from both ends, leaving other whitespace in place; for an empty
     * or all-blank string start passes end and the result is "".
     */
    private fun String.asciiTrim(): String {
        var start = 0
        var end = length - 1
        var seenNonBlank = false
        while (start <= end) {
            val ch = if (!seenNonBlank) this[start] else this[end]
            val isBlank = ch == ' ' || ch == '\t'
            if (!seenNonBlank) {
                if (!isBlank) {
                    seenNonBlank = true
                } else {
                    start++
                }
            } else {
                if (!isBlank) {
                    break
                }
                end--
            }
        }
        return substring(start, end + 1)
    }
}
