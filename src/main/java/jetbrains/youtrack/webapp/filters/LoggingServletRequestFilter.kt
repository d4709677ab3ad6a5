/*
 * Tags the log MDC with the caller's login and remote address for the rest of the request, and
 * removes the tag once the chain returns. Its init routes java.util.logging output through SLF4J.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.YouTrackInit
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.xodus.lang.get

import org.apache.log4j.MDC
import org.slf4j.bridge.SLF4JBridgeHandler

import webr.framework.controller.WebLocalScope

class LoggingServletRequestFilter : FilterAdapter() {

    override fun init(filterConfig: FilterConfig) {
        // Removing the root handlers first keeps JUL records from being printed twice, once by the
        // old console handler and once through the bridge.
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // The user lookup needs finished init and an existing web scope container. Otherwise no
        // username key is set.
        if (YouTrackInit.isInitFinished() && WebLocalScope.getContainerDontCreate() != null) {
            transactional {
                // Gives "login@address", or "internal@address" when no user is logged in.
                MDC.put("username", "${loggedInUserOrNull?.get("login") ?: "internal"}@${request.remoteAddr}")
            }
        }
        try {
            chain.doFilter(request, response)
        } finally {
            MDC.remove("username")
        }
    }
}
