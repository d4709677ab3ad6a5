// Stand-in for the webr framework's main servlet: calls its listeners around init, each request
// and destroy, binds each request to BaseApplication and answers a plain page for webr's own UI.
package jetbrains.mps.webr.runtime.servlet

import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import webr.framework.controller.BaseApplication
import webr.framework.controller.ServletListener

open class MainServlet : HttpServlet() {
    private val listeners = CopyOnWriteArrayList<ServletListener>()

    /**
     * Where a request for the servlet's root is redirected; null answers the page there too.
     */
    open val indexUri: String?
        get() = "/index"

    fun addListener(listener: ServletListener) {
        listeners += listener
    }

    fun startInit() = listeners.forEach { it.beforeServletInit(this) }

    fun endInit() = listeners.forEach { it.afterServletInit() }

    override fun init() {
        log("webr servlet $servletName initialized")
    }

    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        BaseApplication.setRequest(req)
        BaseApplication.setResponse(resp)
        BaseApplication.setServletContext(servletContext)
        try {
            listeners.forEach { it.startRequestProcessing(req, resp, this) }
            super.service(req, resp)
        } finally {
            listeners.forEach { it.finishRequestProcessing() }
            BaseApplication.setServletContext(null)
            BaseApplication.setResponse(null)
            BaseApplication.setRequest(null)
        }
    }

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        val index = indexUri
        if (index != null && (req.pathInfo ?: "/") == "/") {
            resp.sendRedirect(req.contextPath + index)
            return
        }
        resp.contentType = "text/html;charset=UTF-8"
        resp.writer.write("<!DOCTYPE html><html><head><title>$servletName</title></head><body><p>$servletName</p></body></html>")
    }

    override fun destroy() {
        listeners.forEach { it.beforeServletDestroy(this) }
        listeners.forEach { it.afterServleDestroy() }
    }
}
