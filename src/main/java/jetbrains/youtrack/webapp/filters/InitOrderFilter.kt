/*
 * Runs application initialization on the request thread while it is still unfinished, then passes
 * the request down the chain. The thread name, the application's servlet context and the log4j MDC
 * keys are changed only for the duration of the init call, and the finally block restores them
 * whether or not it succeeds.
 */
package jetbrains.youtrack.webapp.filters

import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.YouTrackInit
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging

import org.apache.log4j.MDC

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

class InitOrderFilter : FilterAdapter() {

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // Runs application initialization on the first requests until it has finished
        if (!YouTrackInit.isInitFinished(request.servletContext)) {
            // The marker is set on every request that reaches this branch, so later requests
            // simply replace the object.
            request.servletContext.setAttribute("jetbrains.youtrack.initialization.started", Any())
            val thread = Thread.currentThread()
            val threadName = thread.name
            // Saved so the finally block can restore it, because this thread goes on to handle the
            // request afterwards.
            val oldContext = BaseApplication.getServletContext()
            try {
                startInitLogging()
                BaseApplication.setServletContext(request.servletContext)
                // Log lines written during init carry this name instead of the request thread's
                // name.
                thread.name = "init servlet"
                MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, request.servletContext)
                MDC.put("domain", request.servletContext.getInitParameter("domain"))
                // Init is not tied to a client request, so the request id is empty.
                MDC.put("requestId", "")
                SpringInitializer.ensureInited(request.servletContext)
            } finally {
                // Cleanup runs even if ensureInited throws. In that case the exception propagates
                // and chain.doFilter is never reached.
                MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
                MDC.remove("domain")
                MDC.remove("requestId")
                thread.name = threadName
                BaseApplication.setServletContext(oldContext)
            }
        }
        chain.doFilter(request, response)
    }
}
