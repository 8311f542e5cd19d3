/*
 * Stand-in for libxposed's XposedModule (see XposedInterface.kt): a module entry gets the
 * framework's interface and is told when the system server or one of its scope packages loads.
 */
package io.github.libxposed.api

interface XposedModuleInterface {
    interface ModuleLoadedParam {
        val processName: String
    }

    interface SystemServerLoadedParam {
        val classLoader: ClassLoader
    }

    interface PackageLoadedParam {
        val packageName: String
        val classLoader: ClassLoader
    }

    fun onSystemServerLoaded(param: SystemServerLoadedParam) {}
    fun onPackageLoaded(param: PackageLoadedParam) {}
}

abstract class XposedModule(
    base: XposedInterface,
    @Suppress("UNUSED_PARAMETER") param: XposedModuleInterface.ModuleLoadedParam,
) : XposedInterface by base, XposedModuleInterface
