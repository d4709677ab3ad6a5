/*
 * Puts the servlet context, the "domain" init parameter and the X-Request-Id header into the log4j
 * MDC. The values are held while the rest of the filter chain runs and removed in finally. Init
 * and destroy do nothing, and the class is open for subclassing.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

import org.apache.log4j.MDC

import webr.framework.controller.WebLocalScope

open class MdcProviderServletFilter : Filter {
    override fun destroy() {
    }

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
        MDC.put("domain", request.servletContext.getInitParameter("domain"))
        // Non-HTTP requests, or requests without the header, get an empty string, so the key is
        // always set.
        val requestId = (request as? HttpServletRequest)?.getHeader("X-Request-Id") ?: ""
        MDC.put("requestId", requestId)
        try {
            chain.doFilter(request, response)
        } finally {
            // Removed even if the chain throws, so values never carry over to the thread's next
            // request.
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            MDC.remove("requestId")
        }
    }

    override fun init(filterConfig: FilterConfig?) {
    }
}
