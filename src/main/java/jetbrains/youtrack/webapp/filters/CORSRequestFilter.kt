/*
 * Servlet filter that adds CORS response headers and answers preflight OPTIONS requests itself.
 * For each request it checks the Origin header against the allowed origins, which are read from
 * REST settings inside a transaction. It then decides whether to echo the origin, allow
 * credentials, and reflect the requested headers and method. Header work runs inside
 * baseAppContext, so request-bound state is in place during the settings lookup. OPTIONS requests
 * end with status 200 and never reach the rest of the chain, while all other requests continue
 * down the chain.
 */
package jetbrains.youtrack.webapp.filters

import java.net.MalformedURLException
import java.net.URL
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.charisma.persistent.restSettings
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import mu.KLogging

class CORSRequestFilter : FilterAdapter() {

    companion object : KLogging() {
        const val ACCESS_CONTROL_HEADER = "Access-Control-Allow-Origin"
        const val ORIGIN_HEADER = "Origin"
        private const val ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials"
        private const val ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers"
        private const val ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers"
        const val ACCESS_CONTROL_REQUEST_METHOD_HEADER = "Access-Control-Request-Method"
        private const val ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods"
        private const val ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers"
    }

    /**
     * Read again on every access, each time in its own transaction; null means no restriction list
     * is configured.
     */
    private val allowedOrigins: Iterable<String>?
        get() = transactional {
            restSettings.allAllowedOrigins
        }

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        val isOptions = "OPTIONS".equals(request.method, ignoreCase = true)
        baseAppContext(request, response) {
            val requestOrigin = request.getHeader(ORIGIN_HEADER)

            val explicitlyAllowedOrigin = isAllowedOrigin(requestOrigin)
            // unlisted origins are allowed for VCS hook requests
            // and for non-OPTIONS requests when there is no embedded Hub
            val allowAllOrigins = request.requestURI.contains("vcshooksreceiver", ignoreCase = true) ||
                    (!isOptions && !ringConfig.hasEmbeddedHub)
            if (allowAllOrigins || explicitlyAllowedOrigin) {
                // Without an Origin header the wildcard is sent instead, for example a request
                // with no Origin that hits a VCS hook URL gets '*'.
                response.addHeader(ACCESS_CONTROL_HEADER, requestOrigin ?: "*")
                // Credentials are allowed only for explicitly listed origins, never for origins
                // let through only by allowAllOrigins.
                if (explicitlyAllowedOrigin) {
                    response.addHeader(ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER, "true")
                }
                val requestedHeadersToAllow = request.getHeader(ACCESS_CONTROL_REQUEST_HEADERS_HEADER)
                if (requestedHeadersToAllow != null && requestedHeadersToAllow.isNotEmpty()) {
                    response.addHeader(ACCESS_CONTROL_ALLOW_HEADERS_HEADER, requestedHeadersToAllow)
                }
            }

            // Expose-Headers and Allow-Methods are added whatever the origin check decided.
            response.addHeader(ACCESS_CONTROL_EXPOSE_HEADERS, "Location")

            val requestedMethod = request.getHeader(ACCESS_CONTROL_REQUEST_METHOD_HEADER)
            if (requestedMethod != null && requestedMethod.isNotEmpty()) {
                response.addHeader(ACCESS_CONTROL_ALLOW_METHODS, requestedMethod)
            }
        }
        if (isOptions) {
            response.status = HttpServletResponse.SC_OK
        } else {
            chain.doFilter(request, response)
        }
    }

    private fun isAllowedOrigin(requestOrigin: String?): Boolean {
        requestOrigin ?: return false
        val calculatedOrigin = try {
            URL(requestOrigin).authority
        } catch (ignore: MalformedURLException) {
            return false
        }
        // A null settings list allows every well-formed origin.
        return allowedOrigins?.contains(calculatedOrigin) ?: true
    }
}
