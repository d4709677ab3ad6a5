/*
 * Serves static files and falls back to the index page for every other path not rejected first.
 * The base class calls createIndexFileHolder, which stores the holder in indexHolder, and
 * lookupNoCache uses it. A lookup rejects forbidden paths, serves existing regular files whose
 * last path segment has an extension, and otherwise returns the cached index resource. Every
 * request runs inside baseAppContext.
 */
package jetbrains.youtrack.webapp.servlets

import java.io.File
import java.net.MalformedURLException
import java.net.URL

import javax.servlet.ServletConfig
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.ring.servlet.LookupResult
import jetbrains.ring.servlet.StaticServlet
import jetbrains.ring.servlet.util.IndexFileHolder
import jetbrains.ring.servlet.util.ServletUtil
import jetbrains.youtrack.webapp.filters.baseAppContext

import mu.KLogging

open class YouTrackStaticServlet : StaticServlet() {

    companion object : KLogging()

    /**
     * lateinit: a lookup before createIndexFileHolder has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var indexHolder: IndexFileHolder
    private lateinit var cacheControl: String

    override fun init(config: ServletConfig) {
        super.init(config)
        // When the init parameter is absent, "31536000" is used as the cache-control value for
        // served files.
        cacheControl = config.getInitParameter("cacheControl") ?: "31536000"
    }

    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        baseAppContext(req, resp) { super.service(req, resp) }

    }

    override fun createIndexFileHolder(welcomePage: URL?, replacePattern: String?, contextTag: String?, cacheControl: String?): IndexFileHolder {
        indexHolder = YouTrackIndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl, "your-crowdin-project")
        return indexHolder
    }

    override fun lookupNoCache(req: HttpServletRequest?): LookupResult {
        val path = ServletUtil.getPath(req)
        if (ServletUtil.isForbidden(path)) {
            return LookupResult.FORBIDDEN
        }
        // Only paths that look like files are checked on disk; an existing directory gives
        // NOT_FOUND, and a path that is not on disk falls through to the index page.
        if (!path.endsWith("/") && isFile(path)) {
            val file = getFile(path)
            if (file != null && file.exists()) {
                val resource: URL?
                try {
                    resource = servletContext.getResource(path)
                } catch (e: MalformedURLException) {
                    return LookupResult.BAD_REQUEST
                }
                if (resource != null) {
                    return if (file.isFile) {
                        LookupResult.FileResource(resource, file, getMimeType(path), cacheControl)
                    } else {
                        LookupResult.NOT_FOUND
                    }
                }
                return LookupResult.NOT_FOUND
            }
        }
        // Any failure while building the index page is logged and mapped to INTERNAL_SERVER_ERROR,
        // not passed to the container.
        return try {
            indexHolder.getIndexResource(req)
        } catch (e: Exception) {
            logger.error("Failed to render static content", e)
            LookupResult.INTERNAL_SERVER_ERROR
        }

    }

    private fun isFile(path: String): Boolean {
        val dotIndex = path.lastIndexOf(".")
        // The last dot must come after the last slash and not at position 0: "/app/main.js" gives
        // 9 > 4, so true; "/v1.2/issues" gives 3 < 5, so false.
        return dotIndex > path.lastIndexOf("/") && dotIndex > 0
    }

    private fun getFile(path: String): File? {
        // getRealPath returns null when the path cannot be mapped to the file system, so such
        // paths never count as existing files.
        val realPath = servletContext.getRealPath(path)
        return if (realPath != null) File(realPath) else null
    }

}
