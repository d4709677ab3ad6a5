/*
 * Base class for the servlet filters here. It narrows the generic Filter call to HTTP types and a
 * non-null chain, and handles Jersey MappableExceptions raised below it. Subclasses implement only
 * the typed doFilter. The top-level baseAppContext binds request state on BaseApplication and the
 * log MDC for the length of an action, and clears the BaseApplication values afterwards.
 */
package jetbrains.youtrack.webapp.filters

import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import mu.KLogging
import org.apache.log4j.MDC
import org.glassfish.jersey.server.internal.process.MappableException
import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

abstract class FilterAdapter : KLogging(), Filter {

    companion object : KLogging()

    override fun destroy() {
        //do nothing
    }

    override fun init(filterConfig: FilterConfig) {
        //do nothing
    }

    override fun doFilter(request: ServletRequest?, response: ServletResponse?, chain: FilterChain?) {
        try {
            // The casts and !! fail for non-HTTP requests or a null chain.
            doFilter(request as HttpServletRequest, response as HttpServletResponse, chain!!)
        } catch (e: MappableException) {
            val request = request as HttpServletRequest
            logger.warn("${request.method} ${request.requestURI} requested by ${request.getHeader("User-Agent")} produce ${e.message}")
            ((e.cause as? IOException)?.cause as? TimeoutException)?.let {
                logger.warn { it.message }
            } ?: throw e
        }
    }

    abstract fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain)
}

// Binds the request, response and servlet context to the current thread while the action runs
fun baseAppContext(request: HttpServletRequest, response: HttpServletResponse, action: () -> Unit) {
    try {
        BaseApplication.setRequest(request)
        BaseApplication.setServletContext(request.servletContext)
        // The start time is taken when binding, so each call to baseAppContext resets it.
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
        BaseApplication.setResponse(response)
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
        MDC.put("domain", request.servletContext.getInitParameter("domain"))

        action()
    } finally {
        // Cleared even when the action throws, so a reused thread never keeps this request,
        // response or start time bound after the action.
        BaseApplication.setResponse(null)
        BaseApplication.setStartRequestProcessingTime(null)
        BaseApplication.setServletContext(null)
        BaseApplication.setRequest(null)
    }
}
