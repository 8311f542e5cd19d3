package com.galmelio.hook

/** Resource/contention refusal from the policy refresh funnel. */
open class PolicyRefreshContentionException(message: String? = null) : RuntimeException(message)
