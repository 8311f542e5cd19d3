/*
 * Binds a Shizuku user service for the current uid and reports the connected binder through a
 * callback. It also returns a handle that undoes that bind. send builds the service args and a
 * connection, starts the bind, and then captures those same two objects in the returned Request,
 * so release unbinds exactly this binding. Unlike the legacy cleaner, this driver catches unbind
 * errors.
 */
package com.galmelio.plus

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import rikka.shizuku.Shizuku

/**
 * 生产 [ShizukuBindDriver] 实现：直接转给 `Shizuku.bindUserService`。
 *
 * 行为细节：
 * - UserServiceArgs 用 `(packageName, className)`、`processNameSuffix="dualexec"`、
 *   `version=6`、`tag=galaxyExecServiceTag(uid)`
 * - 绑到 onServiceConnected 时回传 binder；binder 为 null 时回传失败；onServiceDisconnected 忽略
 * - Request.release() 用 [AtomicBoolean] 做幂等；unbindUserService 抛出的异常在内部吞掉
 */
internal class RealShizukuBindDriver(
    private val packageName: String,
    private val serviceClassName: String,
    private val uidProvider: () -> Int = { Process.myUid() }
) : ShizukuBindDriver {
    override fun send(onResult: (Result<IBinder?>) -> Unit): ShizukuBindDriver.Request {
        // The uid is read once per send, so the service tag reflects the provider's value at call
        // time.
        val uid = uidProvider()
        val args = Shizuku.UserServiceArgs(ComponentName(packageName, serviceClassName))
            .processNameSuffix("dualexec")
            .version(ShizukuExecProtocol.SERVICE_VERSION)
            .tag(galaxyExecServiceTag(uid))
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder?) {
                // The result goes out on every connect callback, so a caller can see more than one
                // result for a single send.
                if (service != null) onResult(Result.success(service))
                else onResult(Result.failure(IllegalStateException("null service binder")))
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }
        Shizuku.bindUserService(args, conn)
        val released = AtomicBoolean(false)
        return object : ShizukuBindDriver.Request {
            override fun release() {
                // compareAndSet lets only the first release call unbind, even across threads.
                // Later calls do nothing.
                if (released.compareAndSet(false, true)) {
                    try {
                        Shizuku.unbindUserService(args, conn, true)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
}
