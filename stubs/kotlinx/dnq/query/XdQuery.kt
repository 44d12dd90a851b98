// Stand-in for kotlinx.dnq's XdQuery: an iterable snapshot of Xd entities.
package kotlinx.dnq.query

class XdQuery<out T>(private val items: List<T>) : Iterable<T> by items
