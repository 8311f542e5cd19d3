package com.galmelio.plus

/** How a policy refresh settled: whether the policy is now known, and whether it was corrupt. */
data class PolicyRefreshSettled(val known: Boolean, val corrupt: Boolean)
