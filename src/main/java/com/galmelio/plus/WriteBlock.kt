/*
 * A write-block kind plus optional string arguments, which are empty by default.
 */
package com.galmelio.plus

data class WriteBlock(val kind: WriteBlockKind, val args: List<String> = emptyList())

/** The string resource that explains this block; [WriteBlock.args] fill its placeholders. */
fun WriteBlock.stringRes(): Int = when (kind) {
    WriteBlockKind.LSPOSED_PLACEHOLDER -> R.string.write_block_lsposed
    WriteBlockKind.NOOP_FALLBACK -> R.string.write_block_noop
    WriteBlockKind.EXPLICIT_FAILURE -> R.string.write_block_explicit
    WriteBlockKind.PM_UNREADABLE -> R.string.write_block_pm
    WriteBlockKind.NO_PRIVILEGE -> R.string.write_block_readonly
    WriteBlockKind.AUTO_DEGRADE_SU_TO_SHIZUKU -> R.string.auto_degrade_su_to_shizuku
    WriteBlockKind.AUTO_DEGRADE_BOTH_FAILED -> R.string.auto_degrade_both_failed
    WriteBlockKind.AUTO_DEGRADE_NO_CHANNEL -> R.string.auto_degrade_no_channel
}
