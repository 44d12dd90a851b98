// Stand-in for the host's gap REST error body (jetbrains.gap.resource.error), written as {"error", "error_description"}.
package jetbrains.gap.resource.error

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Suppress("PropertyName")
class ApiError(val error: String, val error_description: String? = null) : jetbrains.gap.resource.Entity()

fun apiError(status: Int, message: String) =
    WebApplicationException(message, Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(ApiError(message)).build())
