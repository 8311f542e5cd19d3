package com.galmelio.hook

/** The package names a policy may hold, and the set the hook applies from a seed and a policy read. */
object PolicySource {
    // Java-style package name: two or more dot-separated segments, each a letter then letters, digits or '_'.
    private val PACKAGE_NAME = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    fun isValidPackage(pkg: String): Boolean = pkg.length <= 256 && PACKAGE_NAME.matches(pkg)

    /** Trimmed, valid names only; anything else in [raw] is dropped. */
    fun sanitize(raw: Set<String>): Set<String> =
        raw.asSequence().map { it.trim() }.filter(::isValidPackage).toCollection(LinkedHashSet())

    /** The seed plus, while the policy gate is open, the read policy; both sanitized. */
    fun effective(seed: Set<String>, policy: Set<String>, nonEmptyPolicyGateOpen: Boolean): Set<String> =
        sanitize(if (nonEmptyPolicyGateOpen) seed + policy else seed)
}
