package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * The request a frontend configuration is being built for.
 */
val _request = ThreadLocal<HttpServletRequest?>()

/**
 * The Jersey filters registered besides ReadonlyTransactionUpdaterFilter; none in this module.
 */
class JerseyFiltersContainer(private val requestFilters: List<Any>? = null, private val responseFilters: List<Any>? = null) {
    fun getRequestFilters() = requestFilters

    fun getResponseFilters() = responseFilters
}

/**
 * While the database is read-only, requests that would update it are refused with 503.
 */
class ReadonlyTransactionUpdaterFilter : ContainerRequestFilter {
    override fun filter(request: ContainerRequestContext) {
        val store = DnqUtils.getTransientStore().persistentStore
        if (request.method !in setOf("GET", "HEAD", "OPTIONS") && store.environment.environmentConfig.envIsReadonly) {
            request.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(mapOf("error" to "The database is read-only")).build())
        }
    }
}
