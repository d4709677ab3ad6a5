/*
 * Servlet filter guarding the entity browser: paths outside /api pass through, while API calls on
 * non-hosted instances need a user holding ADMIN_READ_APP. The user comes from the Authorization
 * header via the Hub resolver, falling back to the logged-in user, and each decision is written to
 * the security log. Permitted requests get the current local bean container stored as a request
 * attribute before the chain runs. Refused requests get status 403 and never reach the chain.
 */
package jetbrains.youtrack.webapp.filters

import com.intellij.hub.auth.OAuthException
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import webr.framework.controller.WebLocalScope

/**
 * Protects content of entity browser.
 */
open class EntityBrowserSecurityFilter : FilterAdapter() {
    companion object : KSecurityLogging() {
        const val LOCAL_BEAN_CONTAINER = "localScope.beanContainer"
    }

    override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        // A null pathInfo counts as non-API.
        val isApiCall = request.pathInfo?.startsWith("/api") ?: false

        // non-API content is accessible; API calls need a permitted user
        var isAccessible = !isApiCall

        // On hosted instances, or when the response is already committed, API calls stay refused
        // because isAccessible is still false.
        if (!response.isCommitted && isApiCall && !ConfigurationUtil.isYoutrackHosted) {
            val authHeaderValue = request.getHeader("Authorization")
            // first try to resolve the user by the Authorization header
            var found: XdUser? = null
            baseAppContext(request, response) {
                transactional {
                    try {
                        found = hubUuidResolver.resolveUserByAuthHeader(authHeaderValue)
                    } catch (e: OAuthException) {
                        logger.warn("Got invalid Hub token. " +
                                "Error: ${e.oAuthError.developerMessage}")
                    }
                    val user = found ?: xdLoggedInUserOrNull

                    // With no resolved user, isAccessible stays false and nothing is written to
                    // the security log.
                    if (user != null) {
                        isAccessible = user.hasPermission(Permission.ADMIN_READ_APP)
                        val queryString = request.queryString
                        val queryParams = if (queryString == null) "" else "?$queryString"
                        val result = if (isAccessible) "accepted" else "declined"
                        securityLogger.info("$result access of '${user.login}' to entity browser "
                                + "${request.method} ${request.pathInfo}$queryParams")
                    }
                }
            }
        }

        val status = if (isAccessible) {
            baseAppContext(request, response) {
                // Stores the container found while the request is bound, so code further down the
                // chain can reach it through the request.
                request.setAttribute(LOCAL_BEAN_CONTAINER, WebLocalScope.getContainerDontCreate())
            }
            chain.doFilter(request, response)
            null
        } else HttpServletResponse.SC_FORBIDDEN
        status?.let { response.status = it }
    }
}
