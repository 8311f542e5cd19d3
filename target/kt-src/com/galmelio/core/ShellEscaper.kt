/*
 * Checks values before they go into shell commands. Each function either returns its input
 * unchanged or throws IllegalArgumentException through `require`, so callers never get a quoted or
 * altered string back.
 */
package com.galmelio.core

object ShellEscaper {
    /**
     * Only ASCII letters, digits, dot, underscore and hyphen, with at least one character.
     */
    private val SAFE_TOKEN = Regex("^[a-zA-Z0-9._-]+$")
    private val DIGITS = Regex("^[0-9]+$")

    fun escapePackage(pkg: String): String {
        require(pkg.isNotEmpty() && pkg.matches(SAFE_TOKEN)) { "invalid package: $pkg" }
        return pkg
    }

    /** 只接受正整数用户 id（0 为主用户，绝不作为双开 id）。 */
    fun escapeUserId(userId: Int): String {
        require(userId > 0) { "invalid userId (must be a dual profile id, never 0): $userId" }
        return userId.toString()
    }

    /** 接受数字串，拒绝空串、非数字字符与 0。 */
    fun escapeUserIdRaw(raw: String): String {
        require(raw.isNotEmpty() && raw.matches(DIGITS)) { "invalid userId: $raw" }
        // Inputs such as "000" pass DIGITS yet equal zero. Once their leading zeros are stripped,
        // nothing is left and the next check rejects them. The returned value is still `raw` with
        // its zeros, so "007" comes back as "007".
        val numeric = raw.trimStart('0')
        require(numeric.isNotEmpty()) { "invalid userId (must be a dual profile id, never 0): $raw" }
        return raw
    }

    /** 权限名 allowlist（SAFE_TOKEN）——参数化校验，不拼接任意字串 */
    fun escapePermission(permission: String): String {
        require(permission.isNotEmpty() && permission.matches(SAFE_TOKEN)) { "invalid permission: $permission" }
        return permission
    }

    fun escapeOpToken(token: String, field: String = "op"): String {
        require(token.isNotEmpty() && token.matches(SAFE_TOKEN)) { "invalid $field: $token" }
        return token
    }
}
