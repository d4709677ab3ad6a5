/*
 * Serves the entity browser's index page with the marker <!--custom--> replaced by a script that
 * sets window.YOUTRACK_SERVICE_ID and loads entity-browser-auth.js.
 */
package jetbrains.youtrack.webapp.entityBrowser

import jetbrains.xodus.browser.web.resources.IndexHtmlPage
import jetbrains.youtrack.api.webr.transactionalInScope
import jetbrains.youtrack.config.ringConfig

class AuthAwareIndexHtml(context: String) : IndexHtmlPage(context) {

    override fun String.postProcess(): String {
        val scope = LocalScope.get()
        // This needs a bean container for the current thread, because LocalScope.get throws
        // IllegalStateException when none is stored.
        val serviceId = transactionalInScope(scope) { ringConfig.youTrackServiceId }
        return replace("<!--custom-->", """<script type="text/javascript">window.YOUTRACK_SERVICE_ID="$serviceId";</script><script src="entity-browser-auth.js" type="text/javascript"></script>""")
    }
}
