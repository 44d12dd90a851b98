/*
 * Turns a wrapped Jersey client exception into a JSON error response carrying the wrapper's code
 * and the cause's message.
 */
package jetbrains.youtrack.integration.github.rest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class JerseyClientExceptionMapper : ExceptionMapper<JerseyClientExceptionWrapper>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: JerseyClientExceptionWrapper): Response? {
        val cause = exception.cause
        // The wrapper's own message is not used; a missing cause or a cause without a message
        // yields the fallback text.
        val errorMessage = cause?.message ?: "Remote api error"
        return jsonResponse(exception.code).entity(ApiError(errorMessage)).build()
    }
}
