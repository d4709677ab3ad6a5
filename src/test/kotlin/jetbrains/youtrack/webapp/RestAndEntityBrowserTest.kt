/*
 * Drives the shared WebApp over HTTP to check the REST issue endpoint and the entity browser's
 * page and API. browserApi puts a path under /entityBro/api/, and root() gives the Authorization
 * header whose token WebApp maps to the login root. Each setting a test changes, whether the
 * guest's banned flag or a system property, is restored in a finally or through withProperty,
 * because all tests share one running application. Logged access decisions are read from
 * LogCapture, which is cleared first so that only events from the following requests can match.
 */
package jetbrains.youtrack.webapp

import io.ktor.application.Application
import io.ktor.application.featureOrNull
import io.ktor.routing.Routing
import io.ktor.server.engine.applicationEngineEnvironment
import jetbrains.youtrack.webapp.entityBrowser.main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RestAndEntityBrowserTest {
    /**
     * Headers come as alternating names and values, so browserApi("dbs", "Authorization", "Bearer
     * x") asks for /tracker/entityBro/api/dbs with one header.
     */
    private fun browserApi(path: String, vararg headers: String) = WebApp.get("/entityBro/api/$path", *headers)

    private fun root() = arrayOf("Authorization", "Bearer ${WebApp.ROOT_TOKEN}")

    @Test
    fun `an issue through the REST API`() {
        // The Origin header lets the test check that the reply names that origin in
        // Access-Control-Allow-Origin.
        val issue = WebApp.get("/api/issues/ABC-2", "Origin", "https://app.test")
        assertEquals(200, issue.statusCode())
        assertEquals("application/json", issue.header("Content-Type"))
        assertEquals("https://app.test", issue.header("Access-Control-Allow-Origin"))
        assertEquals("""{"id":"ABC-2","summary":"Second"}""", issue.body())
        assertEquals(404, WebApp.get("/api/issues/NOPE-1").statusCode())
        // With the guest banned, a request without credentials gets 404 even for ABC-2, which
        // exists.
        WebApp.setUser("guest", "banned", true)
        try {
            assertEquals(404, WebApp.get("/api/issues/ABC-2").statusCode())
        } finally {
            WebApp.setUser("guest", "banned", false)
        }
    }

    @Test
    fun `the entity browser's page and API for root`() {
        val page = WebApp.get("/entityBro/")
        assertEquals("xodus-entity-browser", page.header("Server"))
        assertTrue(page.body().contains("""<base href="/tracker/entityBro/"><title>Entity browser</title><script type="text/javascript">window.YOUTRACK_SERVICE_ID="local";</script><script src="entity-browser-auth.js""""))
        LogCapture.events.clear()
        // Read-only is the default, and withProperty below turns it off for that one request.
        assertTrue(browserApi("dbs", *root()).body().contains(""""readonly":true"""))
        assertNotNull(LogCapture.find("accepted access of 'root' to entity browser GET /api/dbs"))
        withProperty("youtrack.entity.browser.forcedReadonly", "false") {
            assertTrue(browserApi("dbs", *root()).body().contains(""""readonly":false"""))
        }
        // The count of 2 matches the two issues that WebApp's init creates.
        assertTrue(browserApi("dbs/0/types", *root()).body().contains("""{"name":"Issue","count":2}"""))
    }

    @Test
    fun `the entity browser's API refuses everybody else`() {
        LogCapture.events.clear()
        assertEquals(403, browserApi("dbs", "Authorization", "Bearer ${WebApp.GUEST_TOKEN}").statusCode())
        assertNotNull(LogCapture.find("declined access of 'guest'"))
        assertEquals(403, browserApi("dbs").statusCode())
        assertEquals(403, browserApi("dbs", "Authorization", "Bearer unknown").statusCode())
        assertNotNull(LogCapture.find("Got invalid Hub token"))
        // In hosted mode even root is refused and no access message is logged, and the entity
        // browser's main installs no routing.
        withProperty("youtrack.hosted", "true") {
            LogCapture.events.clear()
            assertEquals(403, browserApi("dbs", *root()).statusCode())
            assertNull(LogCapture.find("access of"))
            val application = Application(applicationEngineEnvironment {})
            application.main()
            assertNull(application.featureOrNull(Routing))
        }
    }
}
