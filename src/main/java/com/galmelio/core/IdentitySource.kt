package com.galmelio.core

/** The command a [ProfileIdentity] was read from. */
enum class IdentitySource { USER_LIST_V, DUMPSYS, PROP }
