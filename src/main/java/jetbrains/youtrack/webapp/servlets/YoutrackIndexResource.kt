/*
 * Serves the index content through an async write listener when the container allows it, and
 * otherwise falls back to the parent's respondGet.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URL

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.ring.servlet.LookupResult.IndexResource

class YoutrackIndexResource(
        url: URL?,
        lastModified: Long,
        replacePattern: String?,
        contextTag: String?,
        contextPath: String?
) : IndexResource(url, lastModified, replacePattern, contextTag, contextPath) {
    override fun respondGet(req: HttpServletRequest, resp: HttpServletResponse) {
        if (req.isAsyncSupported) {
            val out = resp.outputStream
            // The async context keeps the response open after this method returns, while the
            // listener writes the content.
            val ctx = req.startAsync()
            out.setWriteListener(AsyncByteWriteListener(ctx, out, content))
        } else {
            super.respondGet(req, resp)
        }
    }
}
