/*
 * Stand-in for the Xposed framework (a host program that is not rebuilt): it loads the module
 * entry named in META-INF/xposed/java_init.list for the process it plays, hands out the app's
 * remote preferences, and runs a hooked method as the framework would: the original first, then
 * each hooker's static after(). Hooks apply only to calls made through [invoke].
 */
package io.github.libxposed.host

import android.content.SharedPreferences
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.RemotePreferences
import java.lang.reflect.Executable
import java.lang.reflect.Method

class XposedHost(private val processName: String, private val classLoader: ClassLoader) : XposedInterface {
    val logLines = mutableListOf<String>()
    private val hooks = HashMap<Method, MutableList<Class<out XposedInterface.Hooker>>>()
    private lateinit var module: XposedModuleInterface

    override fun hook(origin: Method, hooker: Class<out XposedInterface.Hooker>) {
        hooks.getOrPut(origin) { mutableListOf() } += hooker
    }

    override fun deoptimize(executable: Executable): Boolean = true

    override fun log(message: String) {
        synchronized(logLines) { logLines += message }
    }

    override fun getRemotePreferences(group: String): SharedPreferences = RemotePreferences.group(group)

    /** Creates the module entry listed in the module's META-INF/xposed/java_init.list. */
    fun loadModule(): XposedHost {
        val entry = classLoader.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader().readLines().first { it.isNotBlank() }.trim()
        val param = object : XposedModuleInterface.ModuleLoadedParam {
            override val processName = this@XposedHost.processName
        }
        module = Class.forName(entry, true, classLoader)
            .getConstructor(XposedInterface::class.java, XposedModuleInterface.ModuleLoadedParam::class.java)
            .newInstance(this, param) as XposedModuleInterface
        return this
    }

    /** Tells the module that [packageName] loaded in this process, if the module's scope holds it. */
    fun loadPackage(packageName: String) {
        val scope = classLoader.getResourceAsStream("META-INF/xposed/scope.list")!!.bufferedReader().readLines().map { it.trim() }
        if (packageName !in scope) return
        if (packageName == "system") {
            module.onSystemServerLoaded(object : XposedModuleInterface.SystemServerLoadedParam {
                override val classLoader = this@XposedHost.classLoader
            })
        } else {
            module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
                override val packageName = packageName
                override val classLoader = this@XposedHost.classLoader
            })
        }
    }

    /** Calls [method] as hooked code runs: the original, then every hooker's after(). */
    fun invoke(method: Method, receiver: Any?, vararg args: Any?): Any? {
        val callback = object : XposedInterface.AfterHookCallback {
            override val args: Array<Any?> = arrayOf(*args)
            override var result: Any? = method.invoke(receiver, *args)
        }
        for (hooker in hooks[method].orEmpty()) {
            hooker.getMethod("after", XposedInterface.AfterHookCallback::class.java).invoke(null, callback)
        }
        return callback.result
    }
}
