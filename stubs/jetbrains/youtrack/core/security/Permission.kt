// Stand-in for the host's permission names (jetbrains.youtrack.core.security).
package jetbrains.youtrack.core.security

enum class Permission { ADMIN_READ_APP, UPDATE_PROJECT, ADMIN_UPDATE_APP }
