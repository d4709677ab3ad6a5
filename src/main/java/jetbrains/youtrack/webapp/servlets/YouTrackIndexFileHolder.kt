/*
 * Builds and caches the index page resource for each context path, picking one of three resource
 * variants from two in-context translation feature flags. The request overload reduces a request
 * to its context path. The path overload looks in a concurrent map keyed by that path plus a
 * flag-specific prefix. On a miss, createIndexResource picks the variant, which gets the holder's
 * cache-control value before being stored. Every variant answers GET asynchronously when the
 * request allows it, and the two translation variants also rewrite the page's closing head tag to
 * inject Crowdin in-context scripts.
 */
package jetbrains.youtrack.webapp.servlets

import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.ring.servlet.LookupResult
import jetbrains.ring.servlet.util.IndexFileHolder
import jetbrains.youtrack.localization.service.crowdinInContextCommunityFeatureFlag
import jetbrains.youtrack.localization.service.crowdinInContextEmbeddedFeatureFlag

open class YouTrackIndexFileHolder(val welcomePage: URL?,
                                   val replacePattern: String?,
                                   val contextTag: String?,
                                   val cacheControl: String?,
                                   val crowdinProject: String) : IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl) {

    /**
     * Only the context path matters, so all requests under one context share a single cached
     * resource.
     */
    override fun getIndexResource(request: HttpServletRequest): LookupResult.IndexResource? {
        return getIndexResource(request.contextPath)
    }

    /**
     * Cache of built index resources; entries are added but never removed here, so each key is
     * built at most once per successful insert.
     */
    private val path2index = ConcurrentHashMap<String, LookupResult.IndexResource>()

    /**
     * The embedded flag is checked first, so it wins when both flags are on; with neither on, the
     * plain variant is used.
     */
    override fun createIndexResource(url: URL?, lastModified: Long, replacePattern: String?, contextTag: String?, contextPath: String?): YouTrackIndexResource {
        return if (crowdinInContextEmbeddedFeatureFlag.isEnabled()) {
            CrowdinEmbeddedYouTrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath)
        } else if (crowdinInContextCommunityFeatureFlag.isEnabled()) {
            CrowdinCommunityYouTrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath)
        } else {
            YouTrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath)
        }
    }

    protected open fun getIndexResource(path: String): LookupResult.IndexResource? {
        // The prefix keeps variants built under different flag states apart, e.g. path "/youtrack"
        // with the embedded flag on becomes "crowdin_embedded_/youtrack", so toggling a flag never
        // returns a page built for the other mode.
        val key = if (crowdinInContextEmbeddedFeatureFlag.isEnabled()) "crowdin_embedded_" + path
        else if (crowdinInContextCommunityFeatureFlag.isEnabled()) "crowdin_community_" + path
        else path
        // The holder's lastModified is read once, and a new resource keeps that value.
        val lastModified = lastModified
        var resource = path2index[key]
        if (resource == null) {
            val res = createIndexResource(welcomePage, lastModified, replacePattern, contextTag, path)
            res.setCacheControl(cacheControl)
            // Two threads can both miss and build a resource; putIfAbsent keeps only the first one
            // stored, and the losing thread returns that stored instance, not its own.
            resource = path2index.putIfAbsent(key, res)
            if (resource == null) {
                resource = res
            }
        }
        return resource
    }

    open class YouTrackIndexResource(url: URL?, lastModified: Long, replacePattern: String?, contextTag: String?, contextPath: String?) : LookupResult.IndexResource(url, lastModified, replacePattern, contextTag, contextPath) {

        override fun respondGet(req: HttpServletRequest, resp: HttpServletResponse) {
            // Without async support, this falls back to the blocking response of the base class.
            if (req.isAsyncSupported) {
                val outputStream = resp.outputStream
                // The write listener can only be registered after async mode has started, so
                // startAsync must come before setWriteListener. The listener then writes the
                // content bytes and owns the async context.
                val context = req.startAsync()
                outputStream.setWriteListener(AsyncByteWriteListener(context, outputStream, content))
            } else {
                super.respondGet(req, resp)
            }
        }
    }

    /**
     * Declared inner so the injected script can read the holder's crowdinProject.
     */
    inner class CrowdinEmbeddedYouTrackIndexResource(url: URL?,
                                                     lastModified: Long,
                                                     replacePattern: String?,
                                                     contextTag: String?,
                                                     contextPath: String?) : YouTrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath) {

        /**
         * String.replace rewrites every occurrence of the closing head tag, and trimIndent strips
         * the shared leading indentation of the inserted block.
         */
        override fun posprocessIndexPageContent(indexPageContent: String): String {
            return indexPageContent.replace("</head>", """
                   <script type="text/javascript">
                    var _jipt = [];
                    _jipt.push(['project', '$crowdinProject']);
                    _jipt.push(['preload_texts', true]);
                   </script>
                   <script type="text/javascript" src="//cdn.crowdin.com/jipt/jipt.js"></script> 
                   </head>
                """.trimIndent())
        }
    }

    /**
     * A nested, not inner, class, so it has no access to crowdinProject and writes a fixed project
     * value.
     */
    class CrowdinCommunityYouTrackIndexResource(url: URL?,
                                                lastModified: Long,
                                                replacePattern: String?,
                                                contextTag: String?,
                                                contextPath: String?) : YouTrackIndexResource(url, lastModified, replacePattern, contextTag, contextPath) {

        override fun posprocessIndexPageContent(indexPageContent: String): String {
            return indexPageContent.replace("</head>", """<script type="text/javascript">
 var _jipt = [];
 _jipt.push(['project', 'your-crowdin-community-project']);
 _jipt.push(['preload_texts', true]);
</script>
<script type="text/javascript" src="//cdn.crowdin.com/jipt/jipt.js"></script> 
</head>""")
        }
    }

}
