/*
 * Serves an embedded app's static files through YouTrack's index-file holder, passing the crowdin
 * project name on to it.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URL

import javax.servlet.http.HttpServletRequest

import jetbrains.ring.servlet.LookupResult
import jetbrains.ring.servlet.util.IndexFileHolder

open class EmbeddedAppStaticServlet(val crowdinProject: String) : YouTrackStaticServlet() {
    override fun createIndexFileHolder(welcomePage: URL?, replacePattern: String?, contextTag: String?, cacheControl: String?): IndexFileHolder {
        indexHolder = object : YouTrackIndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl, crowdinProject) {
            // Keyed by context path plus servlet path, e.g. '/youtrack' + '/app' gives
            // '/youtrack/app', ignoring any path info.
            override fun getIndexResource(request: HttpServletRequest): LookupResult.IndexResource? = getIndexResource(request.getContextPath() + request.getServletPath())
        }
        return indexHolder
    }
}
