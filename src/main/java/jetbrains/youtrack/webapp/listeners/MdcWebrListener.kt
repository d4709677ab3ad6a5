/*
 * Sets log4j MDC keys on the calling thread for the servlet context, domain, request id and user,
 * covering servlet init, each request and servlet destroy. Each put hook has a matching remove
 * hook for the same keys. This keeps values from appearing in later log lines on the same thread,
 * since MDC is thread-local.
 */
package jetbrains.youtrack.webapp.listeners

import javax.servlet.GenericServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.xodus.lang.get
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.loggedInUserOrNull

import org.apache.log4j.MDC

import webr.framework.controller.ServletListener
import webr.framework.controller.WebLocalScope

class MdcWebrListener : ServletListener {
    override fun beforeServletInit(servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        // Empty outside requests, because there is no request header to take an id from.
        MDC.put("requestId", "")
    }

    override fun afterServletInit() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        MDC.remove("requestId")
    }

    override fun startRequestProcessing(request: HttpServletRequest, response: HttpServletResponse, servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        // A missing header gives an empty string rather than null.
        MDC.put("requestId", request.getHeader("X-Request-Id") ?: "")

        transactional {
            MDC.put("username", "${loggedInUserOrNull?.get("login") ?: "internal"}@${request.remoteAddr}")
        }
    }

    override fun finishRequestProcessing() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        // Only request processing sets username, so only this hook removes it.
        MDC.remove("username")
        MDC.remove("requestId")
    }

    override fun beforeServletDestroy(servlet: GenericServlet) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.servletContext)
        MDC.put("domain", servlet.servletContext.getInitParameter("domain"))
        MDC.put("requestId", "")
    }

    /**
     * Clears exactly the three keys beforeServletDestroy set.
     */
    override fun afterServleDestroy() {
        MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        MDC.remove("domain")
        MDC.remove("requestId")
    }

}
