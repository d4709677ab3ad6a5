/*
 * Turns every exception thrown by REST resources into a JSON error body; MappersContainer supplies
 * this single mapper.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import mu.KLogging

/**
 * Answers every failure as JSON: {"error": message} with the exception's status, else 500.
 */
class ErrorMapper : ExceptionMapper<Throwable> {
    companion object : KLogging()

    override fun toResponse(exception: Throwable): Response {
        /**
         * A WebApplicationException keeps its own status, e.g. NotFoundException gives 404; any
         * other exception gives 500.
         */
        val status = (exception as? WebApplicationException)?.response?.status ?: 500
        /**
         * Only status 500 is logged, with the stack trace; client errors such as 404 are answered
         * without a log line.
         */
        if (status == 500) {
            logger.error(exception) { "REST request failed" }
        }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(mapOf("error" to (exception.message ?: exception.javaClass.simpleName))).build()
    }
}

class MappersContainer {
    fun getMappers(): List<Any> = listOf(ErrorMapper())
}
