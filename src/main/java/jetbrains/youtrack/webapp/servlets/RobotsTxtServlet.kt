/*
 * Serves robots.txt from classpath resources chosen per request, and also boots the application
 * during servlet init. init places the servlet context into BaseApplication and the MDC, renames
 * the thread, runs YouTrackInit and Spring initialization, and restores all of it in finally. On
 * failure, init closes the local ServiceLocator and rethrows. doGet picks the resource inside a
 * transaction, reads it as UTF-8 and appends a Sitemap line built from the configured base URL.
 */
package jetbrains.youtrack.webapp.servlets

import java.io.InputStreamReader

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging

import kotlinx.dnq.toXd

import mu.KLogging

import org.apache.log4j.MDC
import org.eclipse.jetty.servlet.DefaultServlet

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

class RobotsTxtServlet : DefaultServlet() {
    companion object : KLogging()

    override fun init() {
        /**
         * DefaultServlet's own setup runs first, before application startup.
         */
        super.init()
        startInitLogging()
        val oldContext = BaseApplication.getServletContext()
        val servletContext = getServletContext()
        BaseApplication.setServletContext(servletContext)
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servletContext)
        MDC.put("domain", servletContext.getInitParameter("domain"))
        MDC.put("requestId", "")
        logger.info("Start initializing application from robots servlet")
        val thread = Thread.currentThread()
        val threadName = thread.name

        try {
            // The temporary thread name tags log output from this phase; the finally block
            // restores the original name.
            thread.name = "init servlet"
            YouTrackInit.startInit(servletContext)
            SpringInitializer.ensureInited()
            logger.info("Application initialized")
        } catch (t: Throwable) {
            logger.error("Failed to init application from robots servlet", t)
            // The thread-local ServiceLocator is closed before rethrowing, so the container still
            // sees the failure.
            ServiceLocator.closeLocal()
            throw t
        } finally {
            BaseApplication.setServletContext(oldContext)
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            MDC.remove("requestId")
            thread.name = threadName
        }
    }

    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        // A banned guest user gets the deny file with no sitemap; otherwise a hosted instance gets
        // the cloud variant and any other gets the default. For example, an unbanned guest on a
        // non-hosted instance yields "/robots.txt" with a sitemap.
        val (resourceName, hasSitemap) = transactional {
            if (security.guest.toXd<XdUser>().banned) {
                "/robots.txt.deny" to false
            } else if (ConfigurationUtil.isYoutrackHosted) {
                "/robots.txt.cloud" to true
            } else {
                "/robots.txt" to true
            }
        }
        // use closes the reader once the whole resource has been read into a string.
        var str = InputStreamReader(RobotsTxtServlet::class.java.getResourceAsStream(resourceName), Charsets.UTF_8).use { it.readText() }
        if (hasSitemap) {
            // The base URL is read in its own transaction, and !! throws if it is unset; a base
            // URL B produces the line "Sitemap: B/sitemap.xml".
            str += "\nSitemap: ${transactional { xdNotificationsConfig.baseUrl!! }}/sitemap.xml"
        }
        response.getWriter().append(str)
        response.setContentType("text/plain")
        response.setStatus(200)
    }
}
