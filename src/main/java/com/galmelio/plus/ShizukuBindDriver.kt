/*
 * Sends one Shizuku binder request through send; the caller releases the returned Request after
 * the result callback.
 */
package com.galmelio.plus

import android.os.IBinder

/** Boundary over the Shizuku binder request seam. */
interface ShizukuBindDriver {
    /**
     * Issues one binder request. Returns a [Request] to release after the callback
     * fires.
     */
    fun send(onResult: (Result<IBinder?>) -> Unit): Request

    fun interface Request { fun release() }
}
