// Stand-in for the host's security API (jetbrains.charisma.persistent.security): user groups, permission checks.
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.gap.resource.error.apiError
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find

open class UserGroup : DatabaseEntity() {
    val name by string()

    companion object {
        /** The stored group a request names by id, else by name. */
        fun update(group: UserGroup?): UserGroup? = when {
            group == null -> null
            group.provides(DatabaseEntity::id) -> group.find()
            else -> MemoryStore.getAll("UserGroup").firstOrNull { it.getProperty("name") == group.name }
                ?.let { XodusDatabase.wrap(UserGroup::class.java, it) } ?: throw apiError(400, "Unknown group ${group.name}")
        }
    }
}

/** A User's permissions are the comma-separated Permission names of its `permissions` property. */
fun hasPermission(user: Entity?, permission: Permission): Boolean =
    (user?.getProperty("permissions") as String?)?.split(',')?.any { it.trim() == permission.name } == true

fun assertAccess(allowed: Boolean) {
    if (!allowed) throw apiError(403, "Access denied")
}
