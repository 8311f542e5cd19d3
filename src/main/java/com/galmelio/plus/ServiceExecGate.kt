/*
 * Limits concurrent exec calls: tryAcquireLease takes a permit without blocking and returns null
 * when none are free, and closing the Lease gives the permit back.
 */
package com.galmelio.plus

import java.io.Closeable
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bounds concurrent exec calls with a fair semaphore. Each [Lease] releases its
 * permit at most once when closed.
 */
internal class ServiceExecGate(val permits: Int = 4) {
    private val semaphore = Semaphore(permits, true)
    fun tryAcquireLease(): Lease? = if (semaphore.tryAcquire()) Lease(semaphore) else null
    fun availablePermits(): Int = semaphore.availablePermits()

    class Lease(private val semaphore: Semaphore) : Closeable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            // compareAndSet lets only the first close release, so a repeated or concurrent close
            // cannot add an extra permit.
            if (closed.compareAndSet(false, true)) semaphore.release()
        }
    }
}
