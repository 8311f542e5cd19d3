/*
 * Keeps restart-scheduling state in a single AtomicBoolean that both methods share.
 */
package com.galmelio.plus

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot latch for restart scheduling. The first caller of trySchedule() wins;
 * subsequent callers return false until reset() restores the latch.
 */
class OneShotRestartGuard {
    private val scheduled = AtomicBoolean(false)
    /**
     * compareAndSet is atomic, so among concurrent callers exactly one gets true until reset runs.
     */
    fun trySchedule(): Boolean = scheduled.compareAndSet(false, true)
    fun reset() { scheduled.set(false) }
}
