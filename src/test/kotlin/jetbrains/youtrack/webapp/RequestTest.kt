/*
 * Checks request handling around the pages. It covers CORS headers under different allowed-origin
 * settings and the MDC values on log lines, cleared after each request. It also covers shutdown
 * followed by a fresh init on the next request, the session counters, how the CORS filter treats
 * write timeouts, and the principal being copied onto the request. The tests share one running
 * WebApp and its store, so each one restores what it changes, and tests that read log events clear
 * the capture first.
 */
package jetbrains.youtrack.webapp

import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletContextEvent
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpSession
import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.LOGIN_SESSION_ATTRIBUTE
import jetbrains.youtrack.maintenance.jmx.sessionsCreated
import jetbrains.youtrack.maintenance.jmx.sessionsDestroyed
import jetbrains.youtrack.webapp.filters.CORSRequestFilter
import jetbrains.youtrack.webapp.filters.SetPrincipalAttributeAction
import jetbrains.youtrack.webapp.listeners.ServletContextDestroyListener
import jetbrains.mps.webr.runtime.servlet.MainServlet
import org.apache.log4j.MDC
import org.eclipse.jetty.server.handler.ContextHandler
import org.glassfish.jersey.server.internal.process.MappableException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.slf4j.bridge.SLF4JBridgeHandler
import webr.framework.controller.BaseApplication
import webr.framework.controller.ServletListener

class RequestTest {
    private val allowOrigin = "Access-Control-Allow-Origin"
    private val credentials = "Access-Control-Allow-Credentials"

    /**
     * Every call sends an Origin header, and by default goes to the ABC-1 issue API path.
     */
    private fun api(origin: String, vararg headers: String, path: String = "/api/issues/ABC-1", method: String = "GET") =
            WebApp.get(path, "Origin", origin, *headers, method = method)

    @Test
    fun `CORS headers for allowed, unlisted and malformed origins`() {
        // Only app.test:8443 is listed, as host and port without a scheme.
        withProperty("youtrack.allowedOrigins", "app.test:8443") {
            val allowed = api("https://app.test:8443", "Access-Control-Request-Headers", "X-Custom")
            // A listed origin is echoed with credentials allowed; requested headers are echoed
            // back and Location is exposed.
            assertEquals("https://app.test:8443", allowed.header(allowOrigin))
            assertEquals("true", allowed.header(credentials))
            assertEquals("X-Custom", allowed.header("Access-Control-Allow-Headers"))
            assertEquals("Location", allowed.header("Access-Control-Expose-Headers"))
            val unlisted = api("https://other.test")
            // An unlisted origin is still echoed, but without the credentials header.
            assertEquals("https://other.test", unlisted.header(allowOrigin))
            assertNull(unlisted.header(credentials))
            // A preflight OPTIONS to a missing issue answers 200 with an empty body instead of
            // 404; it names the requested method but sends no Allow-Origin.
            val preflight = api("https://other.test", "Access-Control-Request-Method", "PUT", path = "/api/issues/NOPE-1", method = "OPTIONS")
            assertEquals(200, preflight.statusCode())
            assertEquals("", preflight.body())
            assertNull(preflight.header(allowOrigin))
            assertEquals("PUT", preflight.header("Access-Control-Allow-Methods"))
            withProperty("youtrack.auth.embedded", "true") {
                // With the embedded hub flag on, unlisted origins get no Allow-Origin on the API,
                // except on the vcshooksreceiver path.
                assertNull(api("https://other.test").header(allowOrigin))
                assertEquals("https://other.test", api("https://other.test", path = "/api/vcshooksreceiver").header(allowOrigin))
            }
        }
        // With no list set, an origin with a scheme gets credentials, while a value that is not a
        // URL gets none.
        assertEquals("true", api("https://any.test").header(credentials))
        assertNull(api("not an url").header(credentials))
    }

    @Test
    fun `log lines carry the domain, request id and user`() {
        LogCapture.events.clear()
        // A request with root's bearer token and a request id; the log event it causes must carry
        // domain local, that id and the expected user with its address.
        WebApp.get("/entityBro/api/dbs", "Authorization", "Bearer ${WebApp.ROOT_TOKEN}", "X-Request-Id", "req-7")
        val event = LogCapture.find("accepted access of 'root'")!!
        assertEquals(listOf("local", "req-7", "internal@127.0.0.1"), listOf("domain", "requestId", "username").map(event::getMDC))
        val seen = ArrayList<Any?>()
        (WebApp.context.servletHandler.getServlet("mainServlet").servlet as MainServlet).addListener(fake<ServletListener>(
                "startRequestProcessing" to { _ -> seen += "${MDC.get("username")} '${MDC.get("requestId")}'" },
                "finishRequestProcessing" to { _ -> seen += MDC.getContext().isNullOrEmpty() }))
        WebApp.get("/dashboard")
        WebApp.get("/dashboard", "User-Agent", "Googlebot")
        // Without X-Request-Id the id is empty, a plain request is logged as internal and a bot as
        // guest, and the MDC is emptied after each request.
        assertEquals(listOf("internal@127.0.0.1 ''", true, "guest@127.0.0.1 ''", true), seen)
        // A java.util.logging record reaches the captured log, and exactly one SLF4J bridge
        // handler sits on the root logger.
        java.util.logging.Logger.getLogger("jul").info("through java.util.logging")
        assertNotNull(LogCapture.find("through java.util.logging"))
        assertEquals(1, java.util.logging.Logger.getLogger("").handlers.count { it is SLF4JBridgeHandler })
    }

    @Test
    fun `shutdown closes the database and the next request initializes again`() {
        val store = WebApp.store
        LogCapture.events.clear()
        // After the destroy event, the store's environment is closed and the locator no longer
        // reports itself inited.
        ServletContextDestroyListener().contextDestroyed(ServletContextEvent(WebApp.context.servletContext))
        assertFalse(store.environment.isOpen)
        assertFalse(ServiceLocator.isInited())
        assertNotNull(LogCapture.find("Destroyed event for context local"))
        // The next request initializes the app again, on a thread named init servlet that has
        // ended by the time the response is read.
        assertEquals(200, WebApp.get("/robots.txt").statusCode())
        assertEquals("init servlet", LogCapture.find("Application initialized")!!.threadName)
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "init servlet" })
        LogCapture.events.clear()
        // A second request finds the app inited and logs no new init.
        WebApp.get("/robots.txt")
        assertNull(LogCapture.find("Application initialized"))
        val other = ContextHandler().apply { setInitParameter("domain", "other") }.servletContext
        // A context whose domain was never started is skipped, with a log line saying so.
        ServletContextDestroyListener().contextDestroyed(ServletContextEvent(other))
        assertNotNull(LogCapture.find("other was not started, skipping destroy event"))
    }

    @Test
    fun `sessions created and destroyed are counted`() {
        val created = sessionsCreated.get()
        val destroyed = sessionsDestroyed.get()
        val browser = Browser()
        // A bot request creates exactly one session, and invalidating it counts exactly one
        // destroyed.
        WebApp.get("/dashboard", "User-Agent", "Googlebot", browser = browser)
        assertEquals(created + 1, sessionsCreated.get())
        browser.session()!!.invalidate()
        assertEquals(destroyed + 1, sessionsDestroyed.get())
    }

    @Test
    fun `a timeout while writing is logged and swallowed, other failures are rethrown`() {
        val request = fake<HttpServletRequest>("getMethod" to { _ -> "GET" }, "getRequestURI" to { _ -> "/api/issues" },
                "getServletContext" to { _ -> WebApp.context.servletContext })
        // Runs the CORS filter with a chain that only throws the given failure.
        fun filter(failure: Throwable) = (CORSRequestFilter() as Filter).doFilter(request, fake<HttpServletResponse>(), FilterChain { _, _ -> throw failure })
        // A timeout inside an IOException inside a MappableException is logged and not rethrown.
        filter(MappableException(IOException(TimeoutException("writing timed out"))))
        assertNotNull(LogCapture.find("writing timed out"))
        val other = MappableException(IOException("broken pipe"))
        // A MappableException with any other IOException cause is rethrown as the same instance.
        assertSame(other, assertThrows(MappableException::class.java) { filter(other) })
    }

    @Test
    fun `the logged-in principal is put on the request`() {
        // Accessed first so that the store and the application are ready before the action looks
        // users up.
        WebApp.store
        val attributes = HashMap<Any?, Any?>()
        var login: String? = "root"
        // The fake session returns the mutable login for the login attribute, so the test can log
        // out between the two runs.
        val session = fake<HttpSession>("getAttribute" to { a -> if (a[0] == LOGIN_SESSION_ATTRIBUTE) login else null })
        val request = fake<HttpServletRequest>("getSession" to { _ -> session },
                "getAttribute" to { a -> attributes[a[0]] }, "setAttribute" to { a -> attributes[a[0]] = a[1] })
        BaseApplication.setRequest(request)
        try {
            SetPrincipalAttributeAction(request)()
            // With root logged in, the action stores root's login in the fallback attribute.
            assertEquals("root", attributes[CharismaPrincipalManagerImpl.FALLBACK_LOGIN_ATTRIBUTE_NAME])
            login = null
            attributes[CharismaPrincipalManagerImpl.FALLBACK_LOGIN_ATTRIBUTE_NAME] = "earlier"
            // With nobody logged in, the fallback value already on the request is kept.
            SetPrincipalAttributeAction(request)()
            assertEquals("earlier", attributes[CharismaPrincipalManagerImpl.FALLBACK_LOGIN_ATTRIBUTE_NAME])
        } finally {
            // Clears the request from BaseApplication so later tests do not see this fake.
            BaseApplication.setRequest(null)
        }
    }
}
