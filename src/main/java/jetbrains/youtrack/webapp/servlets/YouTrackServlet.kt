/*
 * Runs application startup in the main web servlet and gives a release-date last-modified time to
 * resources under a fixed set of path prefixes. init sets up logging, runs the global init, then
 * initApplication, which registers the MDC listener, makes sure Spring is ready and only then runs
 * the base servlet init, always ending with endInit.
 */
package jetbrains.youtrack.webapp.servlets

import javax.servlet.ServletException
import javax.servlet.http.HttpServletRequest

import jetbrains.charisma.main.YouTrackInit
import jetbrains.charisma.main.applicationReleaseDateManager
import jetbrains.mps.webr.runtime.servlet.MainServlet
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.SpringInitializer
import jetbrains.youtrack.gaprest.startInitLogging
import jetbrains.youtrack.webapp.listeners.MdcWebrListener

import mu.KLogging

open class YouTrackServlet : MainServlet() {

    companion object : KLogging()

    private val cacheableLocations = listOf("_resourceBundle", "_resources", "_classpath", "rest/translations/")

    @Throws(ServletException::class)
    override fun init() {
        startInitLogging()
        val thread = Thread.currentThread()
        val threadName = thread.name
        /**
         * The finally block restores the container thread's original name, whatever name startup
         * left on it.
         */
        try {
            YouTrackInit.startInit(servletContext)
            initApplication()
        } finally {
            thread.name = threadName
        }
    }

    fun initApplication() {
        // The listener is added before startInit, so it is in place for the whole init sequence.
        addListener(MdcWebrListener())
        startInit()
        try {
            SpringInitializer.ensureInited()
            super.init()
        } catch (t: Throwable) {
            logger.error(t) { "Failed to initialize application" }
            ServiceLocator.closeLocal()
            throw t
        } finally {
            endInit()
        }
        logger.debug { "Application initialized" }
    }

    // Intentionally does nothing
    override fun destroy() {
    }

    /**
     * Null means this servlet does not name an index page.
     */
    override val indexUri: String?
        get() = null

    override fun getLastModified(req: HttpServletRequest): Long {
        // Strips the context path and a leading slash, e.g. context "/youtrack" and URI
        // "/youtrack/_resources/app.js" give "_resources/app.js", which matches a prefix and gets
        // the release date.
        val path = req.requestURI.substringAfter(req.contextPath).let { if (it.startsWith("/")) it.substring(1) else it }
        val isCacheable = cacheableLocations.find { path.startsWith(it) } != null
        return if (isCacheable) {
            applicationReleaseDateManager.getReleaseDate()
        } else {
            super.getLastModified(req)
        }
    }
}
