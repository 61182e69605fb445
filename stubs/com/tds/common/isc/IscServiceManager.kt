// Stand-in for the TDS service registry (the maker's own SDK, not fetched): a small registry of
// named services whose public methods are called by name.
package com.tds.common.isc

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap

object IscServiceManager {
    private val services = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun register(name: String, service: Any) {
        services[name] = service
    }

    @JvmStatic
    fun service(name: String): Service =
        Service(services[name] ?: throw IscException("no service registered as $name"))

    class Service(private val target: Any) {
        fun method(name: String): Method = Method(target, name)
    }

    class Method(private val target: Any, private val name: String) {
        /** Calls the public method of that name that takes these arguments. */
        fun call(vararg args: Any?): Any? {
            val method = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
                ?: throw IscException("${target.javaClass.name} has no method $name(${args.size})")
            return try {
                method.invoke(target, *args)
            } catch (e: InvocationTargetException) {
                throw IscException("$name failed: ${e.targetException}", e.targetException)
            } catch (e: IllegalArgumentException) {
                throw IscException("$name can't take these arguments: $e", e)
            }
        }
    }
}
