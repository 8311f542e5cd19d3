/*
 * Lists the routes a clear-policy button can take: clearing, a repair request, or a repair
 * confirmation.
 */
package com.galmelio.plus

enum class ClearPolicyButtonRoute {
    CLEAR,
    REPAIR_REQUEST,
    REPAIR_CONFIRM,
}
