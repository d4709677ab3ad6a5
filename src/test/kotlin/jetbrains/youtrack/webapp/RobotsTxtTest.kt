/*
 * Compares the body of /robots.txt with resource files. The default answer is the robots.txt
 * resource followed by a Sitemap line, hosted mode starts with robots.txt.cloud, a banned guest
 * gets robots.txt.deny alone, and a missing base URL gives 500.
 */
package jetbrains.youtrack.webapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RobotsTxtTest {
    private fun robots() = WebApp.get("/robots.txt")

    @Test
    fun `robots txt ends with the sitemap of the base URL`() {
        val response = robots()
        assertEquals(200, response.statusCode())
        assertTrue(response.header("Content-Type")!!.startsWith("text/plain"))
        assertEquals(javaClass.getResource("/robots.txt")!!.readText() + "\nSitemap: http://tracker.test/sitemap.xml", response.body())
    }

    @Test
    fun `hosted and banned guest variants, missing base URL`() {
        withProperty("youtrack.hosted", "true") {
            assertTrue(robots().body().startsWith(javaClass.getResource("/robots.txt.cloud")!!.readText() + "\nSitemap: "))
        }
        WebApp.setUser("guest", "banned", true)
        try {
            assertEquals(javaClass.getResource("/robots.txt.deny")!!.readText(), robots().body())
        } finally {
            WebApp.setUser("guest", "banned", false)
        }
        // clearProperty returns the old value, so the finally can put it back.
        val baseUrl = System.clearProperty("youtrack.baseUrl")
        try {
            assertEquals(500, robots().statusCode())
        } finally {
            System.setProperty("youtrack.baseUrl", baseUrl)
        }
        assertFalse(robots().body().contains("Disallow: /\n"))
    }
}
