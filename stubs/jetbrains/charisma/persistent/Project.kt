// Stand-in for the host's Kotlin persistent API (jetbrains.charisma.persistent): the Project REST type and the signed-in user.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class Project : DatabaseEntity()

val loggedInUser: Entity? get() = (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()
