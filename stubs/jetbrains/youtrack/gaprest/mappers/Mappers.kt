// Stand-in for the host's gap REST exception mappers (jetbrains.youtrack.gaprest.mappers): JSON error responses.
package jetbrains.youtrack.gaprest.mappers

import jetbrains.gap.resource.error.ApiError
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.apache.commons.logging.LogFactory

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
}

/** Logs the exception as a warning and answers 400 with its message. */
open class WarnExceptionMapper<T : Throwable> : ExceptionMapper<T> {
    override fun toResponse(exception: T): Response {
        LogFactory.getLog(javaClass).warn(exception.message, exception)
        val message = exception.message ?: exception.javaClass.simpleName
        return Response.status(400).type(MediaType.APPLICATION_JSON_TYPE).entity(ApiError(message, message)).build()
    }
}
