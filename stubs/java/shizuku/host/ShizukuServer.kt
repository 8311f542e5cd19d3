/*
 * Stand-in for the Shizuku server (a host program that is not rebuilt). It runs in the app's own
 * process and hands the real Shizuku API (rikka.shizuku.Shizuku) its binder, as the server does
 * through ShizukuProvider. It answers as the shell user (uid 2000), grants the permission when
 * the app requests it, and runs a user service by creating the named Binder class in this process,
 * so the service's commands run through this machine's `sh` (with stubs/bin first on PATH).
 */
package shizuku.host

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku

class ShizukuServer(private val context: Context) : IShizukuService.Stub() {
    @Volatile var granted = false
        private set
    private var app: IShizukuApplication? = null
    private val services = HashMap<String, IBinder>()

    /** Starts the server: the app's Shizuku API receives this binder. */
    fun start(): ShizukuServer = apply { Shizuku.onBinderReceived(this, context.packageName) }

    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun checkPermission(permission: String?) = 0
    override fun getSELinuxContext() = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?) = System.getProperty(name ?: "", defaultValue)
    override fun setSystemProperty(name: String?, value: String?) { System.setProperty(name ?: return, value ?: "") }
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException("newProcess is not part of this stand-in")

    override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
        app = application
        application?.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", 2000)
            putInt("shizuku:attach-reply-version", 13)
            putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    /** The user confirms the request: the permission is granted and the app is told. */
    override fun requestPermission(requestCode: Int) {
        granted = true
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", true) })
    }

    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    /** Creates the service class named in the arguments (once per class) and connects it. */
    @Suppress("DEPRECATION")
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int {
        if (!granted) throw SecurityException("Shizuku permission not granted")
        val component = args?.getParcelable<ComponentName>("shizuku:user-service-arg-component") ?: return -1
        val service = services.getOrPut(component.className) {
            val cls = Class.forName(component.className)
            runCatching { cls.getConstructor(Context::class.java).newInstance(context) }.getOrElse { cls.getConstructor().newInstance() } as IBinder
        }
        conn?.connected(service)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int {
        @Suppress("DEPRECATION")
        args?.getParcelable<ComponentName>("shizuku:user-service-arg-component")?.let { services.remove(it.className) }
        return 0
    }

    override fun exit() {}
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
}
