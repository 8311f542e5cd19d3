/*
 * Formats a reflected method as one line: its modifiers, its return type's simple name, its name
 * and its simple parameter types.
 */
package com.galmelio.hook

import java.lang.reflect.Method
import java.lang.reflect.Modifier

object HookInstaller {
    /** e.g. "public static ArrayList getPossibleDualAppPackages(Context)". */
    fun executableSignature(method: Method): String =
        Modifier.toString(method.modifiers) + " " + method.returnType.simpleName + " " + method.name +
            method.parameterTypes.joinToString(",", "(", ")") { it.simpleName }
}
