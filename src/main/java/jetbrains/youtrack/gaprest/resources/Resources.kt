package jetbrains.youtrack.gaprest.resources

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.toXd

/**
 * The REST API's stand-in: an issue's id and summary, 404 when it is missing or not readable.
 */
@Path("issues")
class IssueResource {
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun getIssue(@PathParam("id") id: String): Map<String, String> = transactional {
        issueByIdProvider.getIssueById(id)?.toXd<XdIssue>()?.takeIf { it.isAccessible(Operation.READ) }
                ?.let { mapOf("id" to id, "summary" to it.title) }
    } ?: throw NotFoundException("Issue $id not found")
}

/**
 * Keeps the primary resources that bulk updates are dispatched to.
 */
class BulkUpdateResource {
    var resources: List<Class<*>> = emptyList()
        private set

    fun init(resources: Iterable<Class<*>>) {
        this.resources = resources.toList()
    }
}
