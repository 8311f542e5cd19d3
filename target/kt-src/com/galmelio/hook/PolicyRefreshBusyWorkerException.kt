/*
 * Declares a contention subtype that existing PolicyRefreshContentionException handlers also
 * catch.
 */
package com.galmelio.hook

class PolicyRefreshBusyWorkerException(message: String? = null) : PolicyRefreshContentionException(message)
