package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import jetbrains.exodus.entitystore.StoreTransaction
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
 * GET and HEAD requests are served in a read-only transaction of their own, finished with the
 * response.
 */
class ReadonlyTransactionUpdaterFilter : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        val store = DnqUtils.getTransientStore().persistentStore
        if (request.method in setOf("GET", "HEAD") && store.currentTransaction == null) {
            request.setProperty(TRANSACTION, store.beginReadonlyTransaction())
        }
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        (request.getProperty(TRANSACTION) as StoreTransaction?)?.abort()
    }

    private companion object {
        const val TRANSACTION = "jetbrains.youtrack.gaprest.readonlyTransaction"
    }
}
