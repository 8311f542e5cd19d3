package com.galmelio.core

/** A privilege channel that can tell what it can do on this device. */
interface Elevator {
    val level: Privilege

    suspend fun probe(): ProbeResult
}
