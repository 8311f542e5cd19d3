/*
 * Builds pm and appops shell command strings from escaped values and interprets the output of
 * those commands. The success checks split output into trimmed lines and skip lines that match an
 * exemption pattern. They fail on the first remaining line that matches any ERROR_LINE pattern.
 * The trusted listing path adds truncation, exit-code, format and stderr checks on top, and it
 * returns Unknown on anything unexpected. Dual-user resolution parses two text sources into
 * profiles, concatenates them, and hands the combined list to SamsungProfileAdapter. The object
 * holds only compiled regexes, so its calls share no mutable state and need no particular order.
 */
package com.galmelio.core

/**
 * 纯函数命令构造 + 输出解析。业务层不直接拼接字符串 ——所有动态值都先转义。
 */
object PmOutputParser {

    /**
     * Group 1 is the numeric id, group 2 is a label with no colon or brace, and group 3 runs to
     * the closing brace. For example, "UserInfo{10:Work:30}" gives id 10, label "Work" and flags
     * "30".
     */
    private val USER_INFO = Regex("UserInfo\\{(\\d+):([^:}]*):([^}]*)\\}")

    // 行级豁免：命中的行不再做错误判定。
    private val EXEMPT_LINE = listOf(
        Regex("^\\s*package:", RegexOption.IGNORE_CASE),
        Regex("^\\s*success(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        // 须同时满足：含 "installed for user" 且不含否定词（not / n't / never）。
        // 例：通过 = "Package com.x installed for user: 999"
        //     拒绝 = "Package com.x not installed for user: 999"
        Regex(
            "^(?!.*\\bnot\\b)(?!.*n['’]t)(?!.*\\bnever\\b)(?=.*installed\\s+for\\s+user).*$",
            RegexOption.IGNORE_CASE
        )
    )

    // trusted 列表通道专用豁免：仅 package: / success 两种行，不含 `installed for user`。
    private val TRUSTED_EXEMPT_LINE = listOf(
        Regex("^\\s*package:", RegexOption.IGNORE_CASE),
        Regex("^\\s*success(?![A-Za-z0-9])", RegexOption.IGNORE_CASE)
    )

    // 合法包名字符集（无控制字符/空格）；剥离 package: 前缀后的 payload 须匹配。
    private val PACKAGE_PAYLOAD = Regex("^[A-Za-z0-9._-]+$")

    // 行级错误模式：任一命中即视为错误行。
    //  - 边界 (?<![A-Za-z0-9]) / (?![A-Za-z0-9]) 避免匹配更长单词中的片段；
    //    `exception` 不设前侧边界，以命中 IllegalArgumentException 等类名。
    //  - 否定短语同时匹配两种撇号（' 与 ’）。
    //  - 堆栈结构：行首 `at <fqcn>(` 与 `caused by:`。
    private val ERROR_LINE = listOf(
        Regex("(?<![A-Za-z0-9])failures?(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])failed(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("exceptions?(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])error(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("Error(?![A-Za-z0-9])"),
        Regex("(?<![A-Za-z0-9])deni(?:ed|al)(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])(?:cannot|can\\s+not|can['’]t|could\\s+not)(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])abort(?:s|ed|ing)?(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("(?<![A-Za-z0-9])invalid(?![A-Za-z0-9])", RegexOption.IGNORE_CASE),
        Regex("unknown\\s+package", RegexOption.IGNORE_CASE),
        Regex("not\\s+installed", RegexOption.IGNORE_CASE),
        Regex("not\\s+found", RegexOption.IGNORE_CASE),
        Regex("no\\s+such\\s+package", RegexOption.IGNORE_CASE),
        Regex("^\\s*at\\s+[\\w$/.-]+\\s*\\("),
        Regex("^\\s*caused\\s+by\\s*:", RegexOption.IGNORE_CASE)
    )

    // "install_failed_already_exists" 表示目标已存在，视为成功。
    private val ALREADY_EXISTS = Regex("install_failed_already_exists", RegexOption.IGNORE_CASE)

    // 判定前剥离 `UserInfo{<id>:<name>:<flags>}` 身份头，避免用户名中的词被误判为错误。
    private val IDENTITY_HEADER_STRIP = Regex("UserInfo\\{\\d+:[^}:\\r\\n]*:[^}\\r\\n]*\\}")

    // 返回第一条未被豁免且命中 ERROR_LINE 的行（已 trim）；无则 null。
    private fun firstErrorLine(combined: String, exempt: List<Regex>): String? {
        // Lines are trimmed before matching, so the ^\s* anchors in the patterns also accept
        // indented lines.
        for (rawLine in combined.lines()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            // Exemption is checked before the error patterns, so "package:com.failed.app" is
            // skipped even though "failed" would otherwise match.
            if (exempt.any { it.containsMatchIn(line) }) continue
            if (ERROR_LINE.any { it.containsMatchIn(line) }) return line
        }
        return null
    }

    /**
     * 仅按标签识别：userId != 0 且 label 含 "DUAL"（大小写无关）的候选恰好一个时返回其 userId，否则 -1。
     */
    @Deprecated(
        "Label-only identification is unsafe: use resolveDualUserIdVerified(userListVerbose, dumpsysUser, propertyId) " +
            "which requires cross-source CLONE type agreement.",
        ReplaceWith("resolveDualUserIdVerified(userListVerbose, dumpsysUser, propertyId)")
    )
    /**
     * User 0 is never a candidate. Two labels containing "DUAL" give -1, just as zero labels do.
     */
    fun resolveDualUserId(profiles: List<DualProfile>): Int {
        val dualLabel = profiles
            .filter { it.userId != 0 && it.label.contains("DUAL", ignoreCase = true) }
        return if (dualLabel.size == 1) dualLabel[0].userId else -1
    }

    /**
     * Verified 变体：基于 `list users -v` 与 `dumpsys user` 两源解析；无法确认时返回 -1。
     */
    fun resolveDualUserIdVerified(
        userListVerbose: String,
        dumpsysUser: String,
        propertyId: Int? = null
    ): Int = resolveDualTarget(userListVerbose, dumpsysUser, propertyId)?.userId ?: -1

    /**
     * 两源解析结果为 Confirmed 时返回 userId + serial + parentId，否则 null。
     */
    fun resolveDualTarget(
        userListVerbose: String,
        dumpsysUser: String,
        propertyId: Int? = null
    ): VerifiedTarget? {
        // Profiles from both sources go into one flat list, with verbose-list entries first. Any
        // cross-source agreement is left to SamsungProfileAdapter.resolveDual, which also receives
        // propertyId.
        val resolution = SamsungProfileAdapter.resolveDual(
            listOf(
                SamsungProfileAdapter.parseUserListVerbose(userListVerbose),
                SamsungProfileAdapter.parseDumpsysUser(dumpsysUser)
            ).flatten(),
            propertyId
        )
        // Only Confirmed carries the userId, serial and parentId that are copied into
        // VerifiedTarget.
        return when (resolution) {
            is DualResolution.Confirmed -> VerifiedTarget(resolution.userId, resolution.serial, resolution.parentId)
            // Unknown 与 Refused 都映射为 null（拒绝继续）。
            is DualResolution.Unknown, is DualResolution.Refused -> null
        }
    }

    /**
     * 两源合并后交由 [SamsungProfileAdapter.resolveDualTarget] 得出 [VerifiedDualTarget]。
     */
    fun resolveDualTargetVerified(
        userListVerbose: String,
        dumpsysUser: String,
        propertyId: Int? = null
    ): VerifiedDualTarget? = SamsungProfileAdapter.resolveDualTarget(
        listOf(
            SamsungProfileAdapter.parseUserListVerbose(userListVerbose),
            SamsungProfileAdapter.parseDumpsysUser(dumpsysUser)
        ).flatten(),
        propertyId
    )

    /** 属性输出 → 用户 id；非整数或负数 → null。 */
    fun parseDualPropertyId(propOutput: String): Int? {
        // matchEntire together with \s* accepts a trailing newline, as in "12\n". A value such as
        // "1 2" does not match.
        val match = Regex("^\\s*(-?\\d+)\\s*$").matchEntire(propOutput) ?: return null
        // Digits that overflow Int, such as "99999999999", make toIntOrNull return null, and the
        // method then returns null.
        val id = match.groupValues[1].toIntOrNull()
        // "-1" passes the regex but is rejected here, so the method returns null rather than -1.
        return if (id != null && id >= 0) id else null
    }

    fun parseUsers(output: String): List<DualProfile> {
        return parseUsersDetailed(output)
    }

    fun parseUsersDetailed(output: String): List<DualProfile> {
        val result = mutableListOf<DualProfile>()
        output.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach

            // find, not a full match, lets a line carry text around the UserInfo record. Lines
            // without a record are dropped.
            val match = USER_INFO.find(line) ?: return@forEach
            // An id that overflows Int drops the line instead of failing the whole parse.
            val id = match.groupValues[1].toIntOrNull() ?: return@forEach
            val label = match.groupValues[2].trim()
            val flags = match.groupValues[3].trim()
            result += DualProfile(
                userId = id,
                label = label,
                flags = flags
            )
        }
        return result
    }

    fun parsePackages(output: String): List<String> {
        val result = mutableListOf<String>()
        output.lines().forEach { line ->
            val trimmed = line.trim()
            // An index of 0 means the line starts with the prefix in any case. substring(8) strips
            // the eight characters of "package:", so "PACKAGE: com.a" yields "com.a".
            val index = trimmed.indexOf("package:", ignoreCase = true)
            if (index == 0) {
                val pkg = trimmed.substring(8).trim()
                if (pkg.isNotEmpty()) result += pkg
            }
        }
        return result
    }

    private fun firstNonBlankLine(text: String): String? =
        text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(200)

    /**
     * listed-package 可信解析：截断、exit!=0、错误语义行、非 `package:` 行、非法包名或 stderr 非空
     * 一律返回 Unknown（fail closed）；否则按解析结果返回 TrustedEmpty / TrustedFull。
     */
    fun parsePackagesTrusted(out: String, err: String, exit: Int, truncated: Boolean = false): TrustedList {
        // Truncation is checked first, so a cut-off listing never reaches the exit-code branch.
        // The "[truncated]" marker in either stream is enough.
        if (truncated || out.contains(TRUNCATION_MARKER) || err.contains(TRUNCATION_MARKER)) {
            return if (exit != 0) {
                // The detail comes from stderr, or from stdout when stderr is blank, and is
                // shortened to its first non-blank line of at most 200 characters.
                val detail = firstNonBlankLine(err.ifBlank { out })
                if (detail != null) TrustedList.Unknown("truncated: listing may be incomplete (exit=$exit): $detail")
                else TrustedList.Unknown("truncated: listing may be incomplete (exit=$exit)")
            } else {
                TrustedList.Unknown("truncated: listing may be incomplete")
            }
        }
        if (exit != 0) {
            val detail = firstNonBlankLine(err.ifBlank { out })
            return if (detail != null) TrustedList.Unknown("verify failed (exit=$exit): $detail")
            else TrustedList.Unknown("verify failed (exit=$exit)")
        }
        // trusted 列表只豁免 `package:` / `success` 两种行。
        val errorLine = firstErrorLine(out + "\n" + err, TRUSTED_EXEMPT_LINE)
        if (errorLine != null) {
            return TrustedList.Unknown("error-semantic output: ${errorLine.take(200)}")
        }
        // stdout 每个非空行都必须是 `package:` 行，且 payload 匹配合法包名字符集。
        out.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            if (!line.startsWith("package:", ignoreCase = true)) {
                return TrustedList.Unknown("unexpected listing format: ${line.take(200)}")
            }
            val payload = line.substring(8).trim()
            // The payload check rejects spaces and other characters outside [A-Za-z0-9._-]. For
            // example, "package:com.a b" fails, and so does a bare "package:" because the payload
            // is empty.
            if (!PACKAGE_PAYLOAD.matches(payload)) {
                return TrustedList.Unknown("malformed package line: ${line.take(200)}")
            }
        }
        // exit==0 时 stderr 必须为空，任意非空行 → Unknown。
        val stderrLine = err.lineSequence().map(String::trim).firstOrNull(String::isNotEmpty)
        if (stderrLine != null) {
            return TrustedList.Unknown("unexpected stderr: ${stderrLine.take(200)}")
        }
        // By this point every non-empty stdout line is a valid package line, so parsePackages
        // returns exactly those payloads. Empty stdout gives TrustedEmpty.
        val pkgs = parsePackages(out)
        return if (pkgs.isEmpty()) TrustedList.TrustedEmpty else TrustedList.TrustedFull(pkgs)
    }

    /** 便利入口：直接接收 [CmdResult]。 */
    fun parsePackagesTrusted(res: CmdResult): TrustedList =
        parsePackagesTrusted(res.out, res.err, res.exit, res.truncated)

    /**
     * 命令构造。包名、用户 id、权限与 op/mode 均先经 [ShellEscaper] 转义。
     */
    fun buildInstallExisting(pkg: String, dualId: Int): String {
        // Each builder joins its escaped tokens with single spaces. The package and user id always
        // pass through ShellEscaper before interpolation.
        val safePkg = ShellEscaper.escapePackage(pkg)
        val safeUser = ShellEscaper.escapeUserId(dualId)
        return "pm install-existing --user $safeUser $safePkg"
    }

    fun buildUninstall(pkg: String, dualId: Int): String {
        val safePkg = ShellEscaper.escapePackage(pkg)
        val safeUser = ShellEscaper.escapeUserId(dualId)
        return "pm uninstall --user $safeUser $safePkg"
    }

    fun buildGrant(pkg: String, dualId: Int, permission: String): String {
        val safePkg = ShellEscaper.escapePackage(pkg)
        val safeUser = ShellEscaper.escapeUserId(dualId)
        return "pm grant --user $safeUser $safePkg ${ShellEscaper.escapePermission(permission)}"
    }

    fun buildAppOpsSet(pkg: String, dualId: Int, op: String, mode: String): String {
        val safePkg = ShellEscaper.escapePackage(pkg)
        val safeUser = ShellEscaper.escapeUserId(dualId)
        // The op and the mode are escaped separately, with "op" and "mode" passed as the second
        // argument.
        return "appops set --user $safeUser $safePkg " +
            "${ShellEscaper.escapeOpToken(op, "op")} ${ShellEscaper.escapeOpToken(mode, "mode")}"
    }

    fun buildPathCheck(pkg: String, dualId: Int): String {
        val safePkg = ShellEscaper.escapePackage(pkg)
        val safeUser = ShellEscaper.escapeUserId(dualId)
        return "pm path --user $safeUser $safePkg"
    }

    fun buildListPackages(dualId: Int): String {
        val safeUser = ShellEscaper.escapeUserId(dualId)
        return "pm list packages --user $safeUser"
    }

    /**
     * Precedence is needed because "install_failed_already_exists" itself matches the "failed"
     * pattern, since an underscore is not alphanumeric. It also means a non-zero exit carrying
     * that text still counts as success.
     */
    fun isSuccess(output: String, exit: Int): Boolean {
        // 已存在视为成功，优先于 exit 码与行级判定。
        if (ALREADY_EXISTS.containsMatchIn(output)) return true
        if (exit != 0) return false

        // 行级判定：任一未豁免的错误行 → 失败。
        return firstErrorLine(output, EXEMPT_LINE) == null
    }

    // 行级严格判定：exit!=0 或任一非空行命中 ERROR_LINE 即失败（无豁免）。
    private fun checkStrictLines(output: String, exit: Int): Boolean {
        // There is no exemption list here, so a "Success" line that also says "failed" still
        // fails.
        if (exit != 0) return false
        // Callers strip UserInfo headers first. A user named "Error" in "UserInfo{10:Error:0}"
        // would otherwise fail the check.
        output.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            if (ERROR_LINE.any { it.containsMatchIn(line) }) return false
        }
        return true
    }

    /**
     * 识别通道判定：剥离身份头后按行严格判定。
     */
    fun isIdentityChannelOk(output: String, exit: Int): Boolean =
        checkStrictLines(output.replace(IDENTITY_HEADER_STRIP, ""), exit)

    /**
     * 与 [isIdentityChannelOk] 同款判定，用于 list users 输出。
     */
    fun isListUsersOutputOk(output: String, exit: Int): Boolean =
        checkStrictLines(output.replace(IDENTITY_HEADER_STRIP, ""), exit)

    fun parse(lines: List<String>): List<DualAppInfo> {
        val result = mutableListOf<DualAppInfo>()
        lines.forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            // Falls back to a "package:" line only when no basePackage token is present. Lines
            // with neither are skipped.
            val pkg = extractValue(line, "basePackage") ?: extractPackageFallback(line)
            if (pkg == null) return@forEach
            // A missing or non-numeric userId defaults to 0.
            val userId = extractValue(line, "userId")?.toIntOrNull() ?: 0
            // toBooleanStrictOrNull accepts only lowercase "true" or "false". "TRUE" or a missing
            // key gives false.
            val enabled = extractValue(line, "enabled")?.toBooleanStrictOrNull() ?: false
            result += DualAppInfo(packageName = pkg, userId = userId, dualEnabled = enabled)
        }
        return result
    }

    private fun extractValue(line: String, key: String): String? {
        // Tokens are split on single spaces, and the first "key=" token wins. substringAfter keeps
        // everything after the first "=", so values may contain "=". For example,
        // "basePackage=com.a userId=10 enabled=true" yields com.a, 10 and true.
        return line.split(" ")
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter("=")
    }

    private fun extractPackageFallback(line: String): String? {
        // Unlike parsePackages, this prefix check is case-sensitive, and an empty payload returns
        // null.
        return if (line.startsWith("package:")) {
            line.removePrefix("package:").trim().ifEmpty { null }
        } else {
            null
        }
    }
}
