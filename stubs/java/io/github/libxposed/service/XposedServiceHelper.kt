/*
 * Stand-in for libxposed's XposedServiceHelper: the app registers one listener, and each binder
 * the framework sends through XposedProvider binds a service; a binder that dies ends it.
 */
package io.github.libxposed.service

import android.os.IBinder

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    @Volatile private var listener: OnServiceListener? = null
    private val pending = ArrayList<XposedService>()

    @JvmStatic
    fun registerListener(l: OnServiceListener) {
        val early = synchronized(pending) { listener = l; pending.toList().also { pending.clear() } }
        early.forEach { l.onServiceBind(it) }
    }

    internal fun onBinderReceived(binder: IBinder) {
        val service = XposedService(binder)
        val l = synchronized(pending) { listener ?: run { pending.add(service); null } } ?: return
        runCatching { binder.linkToDeath({ l.onServiceDied(service) }, 0) }
        l.onServiceBind(service)
    }
}
