// Stand-in for Xodus-DNQ's queries: filters over the in-memory store
package kotlinx.dnq.query

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Fixed when built, whereas Xodus-DNQ queries run when iterated.
 */
class XdQuery<out T : XdEntity>(val entities: List<T>)

class NodeBase(val test: (XdEntity) -> Boolean)

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T) = NodeBase { get(it as R) == value }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T : XdEntity?> KProperty1<R, T>.matches(node: NodeBase) =
    NodeBase { get(it as R)?.let(node.test) == true }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase) = XdQuery(all().entities.filter(node.test))

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase) = entities.firstOrNull(node.test)

fun <T : XdEntity> XdQuery<T>.asSequence() = entities.asSequence()
