// Stand-in for webr's EmptyServletContext: a servlet context without parameters, attributes or
// resources (every query answers empty or null).
package jetbrains.mps.webr.rpc.rest.provider.misc

import java.lang.reflect.Proxy
import java.util.Collections
import java.util.Enumeration
import javax.servlet.ServletContext

private val empty = Proxy.newProxyInstance(
        ServletContext::class.java.classLoader, arrayOf(ServletContext::class.java)) { _, method, _ ->
    when (method.returnType) {
        Enumeration::class.java -> Collections.emptyEnumeration<Any>()
        Set::class.java -> emptySet<Any>()
        Map::class.java -> emptyMap<Any, Any>()
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        else -> null
    }
} as ServletContext

class EmptyServletContext : ServletContext by empty
