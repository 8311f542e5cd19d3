package com.galmelio.core

/** One user from `pm list users`: id, label and the flags text of its UserInfo record. */
data class DualProfile(val userId: Int, val label: String, val flags: String)
