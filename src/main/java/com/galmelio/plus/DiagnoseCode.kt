/*
 * Each diagnosis code carries a stableId string that can differ from the constant name;
 * INVALID_INPUT, for example, has the id E_INVALID.
 */
package com.galmelio.plus

enum class DiagnoseCode(val stableId: String) {
    OK("OK"),
    CHANNEL_ERROR("E_CHANNEL"),
    NO_DUAL("E_NO_DUAL"),
    VERIFY_MISMATCH("E_VERIFY_MISMATCH"),
    VERIFY_UNKNOWN("E_VERIFY_UNKNOWN"),
    STILL_INSTALLED("E_STILL_INSTALLED"),
    OP_FAILED("E_OP_FAILED"),
    INVALID_INPUT("E_INVALID"),
    PROBE_FAILED("E_PROBE"),
}
