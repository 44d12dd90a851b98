/*
 * Registers a mapper that handles RemoteSystemException through the inherited WarnExceptionMapper
 * behavior.
 */
package jetbrains.youtrack.integration.github.rest

import javax.ws.rs.ext.Provider

import jetbrains.youtrack.gaprest.mappers.WarnExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class RemoteSystemExceptionMapper : WarnExceptionMapper<RemoteSystemException>(), YouTrackGapExceptionMapper
