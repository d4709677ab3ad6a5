/*
 * Lets crawlers and link-preview bots, recognised by a case-insensitive match of the User-Agent
 * against SEARCH_BOTS and LINK_PREVIEWERS, see the application as the guest user, and for
 * "/issue/<id>" paths serves a static HTML page of the issue instead of passing the request on.
 * The static page is cut once from "/static/index.html" into slices around its title element,
 * cached in a field and reused. Pages are written asynchronously by a StaticContentWriter subclass
 * that carries the issue title and a JSON frontend config. Any exception is logged, and the
 * request then continues down the filter chain.
 */
package jetbrains.youtrack.webapp.filters

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.nio.charset.StandardCharsets
import javax.servlet.AsyncContext
import javax.servlet.FilterChain
import javax.servlet.ServletOutputStream
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.staticContent.ContentItem
import jetbrains.charisma.staticContent.StaticContentWriter
import jetbrains.charisma.staticContent.staticContent
import jetbrains.ring.servlet.util.ContextReplacer
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.config.FrontendConfig
import jetbrains.youtrack.config.LINK_PREVIEWERS
import jetbrains.youtrack.config.SEARCH_BOTS
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.filters._request
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.toXd
import webr.framework.controller.BaseApplication

/**
 * Guest authentication of search engines' index bots through 'guest' user
 */
class SearchEngineIndexBotAuthenticationFilter : FilterAdapter() {
    /**
     * With these pieces startTag is "<!-- context -->" (16 chars) and endTag is "<!-- endcontext
     * -->" (19 chars); getContents relies on both lengths to skip the markers.
     */
    companion object {

        private const val tagName = "context"
        private const val commentStart = "<!-- "
        private const val commentEnd = " -->"
        private const val startTag = commentStart + tagName + commentEnd
        private const val endTag = commentStart + "end" + tagName + commentEnd
        private const val unfurlIssuePrefix = "/issue/"
        private val factory = JsonFactory()

    }

    /**
     * Built on the first static issue request and reused afterwards, so the context path of that
     * first request stays in the cached slices.
     */
    private var contents: Array<ContentItem<SearchEngineIndexBotContent>>? = null

    /**
     * Returns false without logging in when the guest account is banned; otherwise it marks the
     * session origin before the login so the session is tagged as a crawler session.
     */
    private fun doLoginAsGuest(): Boolean {
        val guest = security.guest
        return if (!XdUser.wrap(guest).banned) {
            BaseApplication.setSessionField("SessionOrigin", "Search crawler bot session")
            securityNavigator.login(guest, false)
            true
        } else {
            false
        }
    }

    /**
     * A search bot on an "/issue/" path is fully answered here and never reaches the chain; any
     * other matching bot is only logged in as guest and then continues.
     */
    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        try {
            // A missing header becomes an empty string, and lower-casing makes the bot list match
            // regardless of case.
            val userAgent = request.getHeader("User-Agent")?.toLowerCase() ?: ""

            val handled = SEARCH_BOTS.any { userAgent.contains(it) }
            if (handled) {
                val pathInfo = request.pathInfo ?: ""
                if ("/light" == pathInfo) {
                    // in light issue description request - explicitly add `noindex` header
                    response.addHeader("X-Robots-Tag", "noindex")
                }
                // Set from inside the baseAppContext lambda, because the early return has to
                // happen outside that block.
                var complete = false
                baseAppContext(request, response) {
                    if (pathInfo.startsWith(unfurlIssuePrefix)) {
                        handleStaticWithApiConfig(request, response, getIssueId(pathInfo, unfurlIssuePrefix.length))
                        complete = true
                    } else if (doLoginAsGuest()) {
                        logger.info { "Authenticated search bot: '$userAgent' as a guest" }
                    }
                }
                if (complete) {
                    return
                }
            }
            // Also checked for search bots whose request was not completed above, so an agent on
            // both lists may get a second guest login attempt.
            val unfurling = LINK_PREVIEWERS.any { userAgent.contains(it) }
            if (unfurling) {
                val pathInfo = request.pathInfo ?: ""
                if (pathInfo.startsWith(unfurlIssuePrefix)) {
                    handleIssueUnfurl(request, response, getIssueId(pathInfo, unfurlIssuePrefix.length))
                    return
                } else {
                    loginAsGuest(request, response, userAgent)
                }
            }
        } catch (e: Exception) {
            logger.warn(e) { "SearchEngineIndexBotAuthenticationFilter.doFilter" }
        }
        chain.doFilter(request, response)
    }

    private fun loginAsGuest(httpRequest: HttpServletRequest, httpResponse: HttpServletResponse, agent: String) {
        baseAppContext(httpRequest, httpResponse) {
            if (doLoginAsGuest()) {
                logger.info { "Authenticated search bot: '$agent' as a guest" }
            } else {
                logger.warn { "Failed search bot: '$agent' authentication as a guest" }
            }
        }
    }

    /**
     * Cuts the id at the first '?' if there is one, otherwise at the first '/'; e.g.
     * "/issue/ABC-12/comments" with trimLength 7 gives "ABC-12", and "/issue/ABC-12?x=1" also
     * gives "ABC-12".
     */
    private fun getIssueId(pathInfo: String, trimLength: Int): String {
        var s = pathInfo.substring(trimLength)
        val param = s.indexOf('?')
        s = if (param < 0) {
            val slash = s.indexOf('/')
            if (slash < 0) {
                s
            } else {
                s.substring(0, slash)
            }
        } else {
            s.substring(0, param)
        }
        return s
    }

    private fun handleIssueUnfurl(request: HttpServletRequest, response: HttpServletResponse, id: String) {
        baseAppContext(request, response) {
            handleStaticWithApiConfig(request, response, id)
        }
    }

    /**
     * An unknown id and an issue the current user cannot read both get a bare 404, which shows the
     * same result for missing and hidden issues.
     */
    private fun handleStaticWithApiConfig(request: HttpServletRequest, response: HttpServletResponse, id: String) {
        if (contents == null) {
            val html = getContents(request)
            // The page is emitted in this element order: head slice, context path, slice after the
            // title, XML-escaped issue title, then the tail after the last context block.
            contents = staticContent {
                context<SearchEngineIndexBotContent> {
                    pathCondition { html }
                    element { html.beforeTitle }
                    element { ctx ->
                        ctx.request.contextPath
                    }
                    element { html.afterTitle }
                    element { ctx ->
                        ctx.title.encodeXML()
                    }
                    element { html.suffix }
                }
            }
        }

        val issue = issueByIdProvider.getIssueById(id)?.toXd<XdIssue>()
        if (issue == null || !issue.isAccessible(Operation.READ)) {
            response.status = 404
            return
        }

        try {
            // The thread-local request is set only while the response is prepared and is cleared
            // in the finally block, even if preparation throws.
            _request.set(request)

            response.status = 200
            response.contentType = "text/html"
            val out = response.outputStream
            // Writing switches to async mode: the listener writes the content items after this
            // method returns, so the servlet thread is not blocked.
            val async = request.startAsync()
            val baos = ByteArrayOutputStream()
            // The whole config object is serialized into memory as UTF-8 before the listener is
            // installed.
            val jsonGen = factory.createGenerator(baos, JsonEncoding.UTF8)
            appendConfig(jsonGen, FrontendConfig())
            out.setWriteListener(
                SearchEngineIndexBotContent(
                    async,
                    out,
                    issue.title,
                    baos,
                    contents!!))
        } finally {
            _request.set(null)
        }
    }

    /**
     * Passed to the element lambdas as ctx, which is how they reach the request, the issue title
     * and the config bytes.
     */
    private class SearchEngineIndexBotContent(
        async: AsyncContext,
        out: ServletOutputStream,
        val title: String,
        val config: ByteArrayOutputStream,
        contents: Array<ContentItem<SearchEngineIndexBotContent>>) :
        StaticContentWriter<SearchEngineIndexBotContent>(
            async,
            out,
            contents)

    /**
     * Three slices of the processed index page: text before "<title ", text after "</title>", and
     * the raw tail after the last context block.
     */
    private data class IndexContents(val beforeTitle: String, val afterTitle: String, val suffix: String)

    // cutter:disable
    private fun getContents(request: HttpServletRequest): IndexContents {
        val url = request.servletContext.getResource("/static/index.html")
        val text = url.openStream().use { stream ->
            StringWriter(0x1000).use { writer ->
                copy(writer, InputStreamReader(stream, StandardCharsets.UTF_8))
                writer.toString()
            }
        }
        /**
         * An empty file is rejected here, which is clearer than failing later on the title search.
         */
        val length = text.length
        if (length == 0) {
            throw IllegalStateException("Empty index file")
        }

        var prevIndex = 0
        var index = text.indexOf(startTag)
        val result = StringBuilder()
        /**
         * For "a<!-- context -->X<!-- endcontext -->b", the start is at 1 and the end at 18, "a"
         * plus the rewritten "X" are appended, prevIndex becomes 37, and "b" becomes the suffix;
         * the markers themselves are dropped.
         */
        while (index >= 0) {
            val endIndex = text.indexOf(endTag, prevIndex)
            // Also catches a missing end tag, because -1 is less than any found start index.
            if (endIndex < index) {
                throw RuntimeException(
                    "Invalid context tag at index: [" +
                            "$index:$endIndex] Parsed: ${text.substring(0, index)}")
            }
            result.append(text.substring(prevIndex, index))
            result.append(replaceTagContent(text.substring(index + startTag.length, endIndex), request.contextPath))
            prevIndex = endIndex + endTag.length
            index = text.indexOf(startTag, prevIndex)
        }
        val suffix = text.substring(prevIndex, length)
        val res = result.toString()
        /**
         * Only the processed text is searched; without "<title " or "</title>" the -1 index makes
         * substring throw.
         */
        val begin = res.indexOf("<title ")
        val end = res.indexOf("</title>")
        /**
         * The 8 added to end is the length of "</title>", so the slice after the title starts just
         * past the closing tag.
         */
        return IndexContents(
            result.substring(0, begin),
            result.substring(end + 8, result.length),
            suffix)
    }

    /**
     * Copies in 4096-character chunks until read returns -1; the caller closes both streams.
     */
    private fun copy(writer: Writer, reader: Reader) {
        var n = 0
        val buf = CharArray(0x1000)
        while (reader.read(buf).also { n = it } != -1) {
            writer.write(buf, 0, n)
        }
    }

    /**
     * Each match of LINK_BEGIN_PATTERN is rebuilt from groups 2 and 4 with the context path
     * between them, and groups 1 and 3 are dropped; text that does not match is kept as it is.
     */
    private fun replaceTagContent(content: String, contextPath: String): String {
        val m = ContextReplacer.LINK_BEGIN_PATTERN.matcher(content)
        val buffer = StringBuffer()
        while (m.find()) {
            m.appendReplacement(buffer, "$2$contextPath$4")
        }
        m.appendTail(buffer)
        return buffer.toString()
    }

    /**
     * Writes one JSON object with nested "hosted", "l10n" (including its "predefinedQueries" map)
     * and "ring" objects; each writeObjectFieldStart is paired with a writeEndObject.
     */
    private fun appendConfig(jsonGen: JsonGenerator, cfg: FrontendConfig) {
        jsonGen.apply {
            writeStartObject()
            writeStringField("defaultPage", cfg.defaultPage)
            writeStringField("contextPath", cfg.contextPath)
            writeStringField("logoUrl", cfg.logoUrl)
            writeBooleanField("statisticsEnabled", cfg.statisticsEnabled)
            writeStringField("version", cfg.version)
            writeBooleanField("readOnly", cfg.readOnly)
            writeStringField("licenseError", cfg.licenseError)
            writeObjectFieldStart("hosted")
            cfg.hosted.run {
                // A domain that is not a String is written as a null value instead of failing the
                // cast.
                writeStringField("domain", domain as? String)
                writeBooleanField("hosted", hosted)
                writeStringField("availabilityZone", availabilityZone)
            }
            writeEndObject()
            writeObjectFieldStart("l10n")
            cfg.l10n.run {
                writeStringField("language", language)
                writeBooleanField("isRTL", isRTL)
                writeStringField("translationsUrl", getTranslationsUrl())
                writeStringField("locale", getLocale())
                writeObjectFieldStart("predefinedQueries")
                predefinedQueries.forEach { key, value ->
                    writeStringField(key, value)
                }
                writeEndObject()
            }
            writeEndObject()
            writeObjectFieldStart("ring")
            cfg.ring.run {
                writeBooleanField("broken", broken)
                writeBooleanField("enabled", enabled)
                writeBooleanField("hasEmbeddedHub", hasEmbeddedHub)
                writeBooleanField("readOnly", readOnly)
                writeStringField("serviceId", serviceId)
                writeStringField("searchBotToken", searchBotToken)
                writeStringField("url", url)
            }
            writeEndObject()
            writeEndObject()
            // Without this flush, buffered bytes might not reach the in-memory stream before it is
            // handed to the writer.
            flush()
        }
    }

    // cutter:enable

}
