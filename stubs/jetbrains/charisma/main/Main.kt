// Stand-in for the host's charisma main bits (jetbrains.charisma.main): request-local scope marker, no-op security filter.
package jetbrains.charisma.main

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

fun noopSecurityFilter(): (Any) -> Boolean = { true }
