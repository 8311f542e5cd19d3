/*
 * Pairs a bound IBinder with its ShizukuBindDriver request.
 */
package com.galmelio.plus

import android.os.IBinder

data class BoundBinder(val binder: IBinder, val request: ShizukuBindDriver.Request)
