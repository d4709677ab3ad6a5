package jetbrains.youtrack.webapp.filters

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.apache.log4j.MDC

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

// Binds the request, response and servlet context to the current thread while the action runs
fun baseAppContext(request: HttpServletRequest, response: HttpServletResponse, action: () -> Unit) {
    try {
        BaseApplication.setRequest(request)
        BaseApplication.setServletContext(request.servletContext)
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
