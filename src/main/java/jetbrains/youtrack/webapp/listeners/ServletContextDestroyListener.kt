/*
 * On start, records the web app's context path for the embedded entity browser. On stop, runs the
 * application shutdown only if initialization had begun for this servlet context. During the stop,
 * the context and domain sit in the MDC and the context is installed on BaseApplication. Both are
 * cleared in finally blocks, and then the per-domain file appender is stopped even if shutdown
 * threw.
 */
package jetbrains.youtrack.webapp.listeners

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener

import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.main.YouTrackShutdown
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.logging.MultiplexingFileAppender
import jetbrains.youtrack.webapp.entityBrowser.EmbeddedEntityBrowser

import mu.KLogging

import org.apache.log4j.MDC

import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalScope

open class ServletContextDestroyListener : ServletContextListener {
    companion object : KLogging()

    override fun contextInitialized(sce: ServletContextEvent) {
        EmbeddedEntityBrowser.webAppContext = sce.servletContext.contextPath
    }

    override fun contextDestroyed(sce: ServletContextEvent) {
        MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, sce.servletContext)
        MDC.put("domain", sce.servletContext.getInitParameter("domain"))
        try {
            logger.info("Destroyed event for context " + getDomain(sce))
            // A context whose init never started has nothing to tear down, so only a log line is
            // written.
            if (YouTrackInit.isInitStarted(sce.servletContext)) {
                try {
                    BaseApplication.setServletContext(sce.servletContext)
                    YouTrackShutdown.shutdown()
                    // closeLocal is skipped when the service locator was never initialized.
                    if (ServiceLocator.isInited()) {
                        ServiceLocator.closeLocal()
                    }
                } finally {
                    // Runs even when shutdown throws, so BaseApplication is not left pointing at a
                    // destroyed context.
                    BaseApplication.setServletContext(null)
                }
            } else {
                logger.info(getDomain(sce) + " was not started, skipping destroy event")
            }
        } finally {
            MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
            MDC.remove("domain")
            try {
                // Stopped last, after shutdown logging is done. Failures are printed rather than
                // thrown, so they cannot hide an exception from the try block.
                MultiplexingFileAppender.stop(getDomain(sce))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }


    private fun getDomain(sce: ServletContextEvent): String {
        // Contexts without a domain init parameter are named 'local'.
        return sce.servletContext.getInitParameter("domain") ?: "local"
    }
}
