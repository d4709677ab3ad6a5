/*
 * Checks page routing end to end through WebApp requests. It covers which paths serve the new UI
 * and how the profile flag, search bots and link previewers change that. It also covers guest
 * sessions for bots, Last-Modified on classic resources, static files and the in-context
 * translation flags. Tests that change the guest user restore it in finally, so later tests see
 * the guest with READ_ISSUE and not banned.
 */
package jetbrains.youtrack.webapp

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import jetbrains.charisma.main.applicationReleaseDateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PagesTest {
    /**
     * A header name and value pair, spread into requests; the Googlebot agent marks them as coming
     * from a search bot.
     */
    private val bot = arrayOf("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1)")
    /**
     * The script tag whose presence in a body means the new UI was served, under the context path
     * /tracker.
     */
    private val newUI = "<script src=\"/tracker/static/app.js\" defer></script>"

    private fun isNewUI(path: String, vararg headers: String, method: String = "GET", browser: Browser? = null) =
            WebApp.get(path, *headers, method = method, browser = browser).body().contains(newUI)

    @Test
    fun `issue pages forward to the new UI, other pages go down the chain`() {
        // Single-issue and new-issue pages get the new UI, while the issue list and the other
        // listed paths go to the classic pages.
        assertTrue(isNewUI("/issue/ABC-1"))
        assertTrue(isNewUI("/newIssue"))
        listOf("/issues", "/issueImage/1", "/searchDebug", "/tags").forEach { assertFalse(it, isNewUI(it)) }
        // A POST to an issue page is refused with 405.
        assertEquals(405, WebApp.get("/issue/ABC-1", method = "POST").statusCode())
    }

    @Test
    fun `issue lists forward when the user's profile asks for it`() {
        val browser = Browser()
        // A bot request comes first so the browser holds a guest session; the profile flag set
        // next then applies to that session.
        WebApp.get("/dashboard", *bot, browser = browser)
        WebApp.setUser("guest", "showExperimentalIssueList", true)
        try {
            assertTrue(isNewUI("/issues", browser = browser))
            assertTrue(isNewUI("/search", browser = browser))
            // omitRedirect=true keeps the classic list even while the flag is on.
            assertFalse(isNewUI("/issues?omitRedirect=true", browser = browser))
            assertFalse(isNewUI("/searchDebug", browser = browser))
        } finally {
            WebApp.setUser("guest", "showExperimentalIssueList", false)
        }
        // Once the flag is reset, the same session gets the classic list again, so the flag is
        // read at each request.
        assertFalse(isNewUI("/issues", browser = browser))
    }

    @Test
    fun `search bots and link previewers get the issue page`() {
        val page = WebApp.get("/issue/ABC-1/comments", *bot)
        assertEquals(200, page.statusCode())
        assertEquals("text/html", page.header("Content-Type"))
        // The context path is written into the page just before the new UI script.
        assertTrue(page.body().contains("<script type=\"text/x-context-path\" id=\"context-path\">/tracker</script>\n$newUI"))
        // The issue summary is escaped in the title, so its <, > and & show up as entities.
        assertTrue(page.body().contains("<title>Crash &lt;on&gt; start &amp; exit</title>\n</head>"))
        // A link previewer's agent gets the same kind of page; the title of ABC-2 is Second.
        assertTrue(WebApp.get("/issue/ABC-2", "User-Agent", "Slackbot-LinkExpanding 1.0").body().contains("<title>Second</title>"))
        // An unknown issue answers 404.
        assertEquals(404, WebApp.get("/issue/NOPE-1", *bot).statusCode())
        // Without READ_ISSUE the guest cannot read, and an existing issue then also answers 404,
        // the same as a missing one.
        WebApp.setUser("guest", "permissions", "")
        try {
            assertEquals(404, WebApp.get("/issue/ABC-1", *bot).statusCode())
        } finally {
            WebApp.setUser("guest", "permissions", "READ_ISSUE")
        }
    }

    @Test
    fun `bots elsewhere get a guest session unless guest is banned`() {
        val browser = Browser()
        // A bot on any other page gets noindex, and its session is marked as a crawler session.
        assertEquals("noindex", WebApp.get("/light", *bot, browser = browser).header("X-Robots-Tag"))
        assertEquals("Search crawler bot session", browser.session()!!.getAttribute("SessionOrigin"))
        val previewer = Browser()
        // An agent that matches a link previewer also gets a session.
        WebApp.get("/dashboard", "User-Agent", "TelegramBot (like TwitterBot)", browser = previewer)
        assertNotNull(previewer.session())
        WebApp.setUser("guest", "banned", true)
        try {
            val banned = Browser()
            WebApp.get("/dashboard", *bot, browser = banned)
            // While guest is banned, no session is created for a bot.
            assertNull(banned.session())
        } finally {
            WebApp.setUser("guest", "banned", false)
        }
    }

    @Test
    fun `classic UI resources carry the release date`() {
        val lastModified = WebApp.get("/_resources/app.js").header("Last-Modified")!!
        // Last-Modified carries whole seconds, so the release date is compared in seconds.
        assertEquals(applicationReleaseDateManager.getReleaseDate() / 1000,
                ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond())
        // An If-Modified-Since equal to the release date gives 304 on other classic paths too.
        assertEquals(304, WebApp.get("/rest/translations/en", "If-Modified-Since", lastModified).statusCode())
        // A date before the release gives the full 200.
        assertEquals(200, WebApp.get("/_classpath/a", "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT").statusCode())
        // Ordinary pages carry no Last-Modified header.
        assertNull(WebApp.get("/dashboard").header("Last-Modified"))
    }

    @Test
    fun `static files, the index page and forbidden paths`() {
        val file = WebApp.get("/static/app.js")
        // Static files may be cached for a year, 31536000 seconds.
        assertEquals("max-age=31536000", file.header("Cache-Control"))
        assertEquals("application/javascript", file.header("Content-Type"))
        // The static root, a sub-path and a missing file all fall back to the new UI index page.
        listOf("/static/", "/static/issues/ABC-1", "/static/missing.js").forEach { assertTrue(it, isNewUI(it)) }
        assertTrue(WebApp.get("/static/").body().contains("<link rel=\"icon\" href=\"/tracker/static/favicon.svg\">"))
        // WEB-INF stays forbidden even when reached under the static path.
        assertEquals(403, WebApp.get("/static/WEB-INF/web.xml").statusCode())
    }

    @Test
    fun `in-context translation scripts follow the flags at each request`() {
        // With both flags off, the page has no in-context script.
        assertFalse(WebApp.get("/static/").body().contains("_jipt"))
        withProperty("youtrack.crowdin.inContext.embedded", "true") {
            // The flags are read at each request, so setting the property changes the very next
            // page.
            assertTrue(WebApp.get("/static/").body().contains("_jipt.push(['project', 'your-crowdin-project']);"))
        }
        withProperty("youtrack.crowdin.inContext.community", "true") {
            // The community flag selects a project of its own.
            assertTrue(WebApp.get("/static/").body().contains("_jipt.push(['project', 'your-crowdin-community-project']);"))
        }
    }
}
