// Stand-in for Xodus-DNQ: entities, entity types, properties and thread-bound transactions, all in memory
package kotlinx.dnq

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.exodus.entitystore.Entity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.requireIf

private val store = CopyOnWriteArrayList<XdEntity>()

private class Transaction {
    val touched = LinkedHashSet<XdEntity>()
    val created = HashSet<XdEntity>()
}

private val currentTransaction = ThreadLocal<Transaction>()

private fun transaction() = currentTransaction.get() ?: throw IllegalStateException("No current transaction")

// Joins the thread's transaction or starts one: at its end each changed entity's beforeFlush runs,
// then the constraints are checked; any failure undoes all the changes
fun <T> transactional(block: () -> T): T {
    if (currentTransaction.get() != null) return block()
    val tx = Transaction().also(currentTransaction::set)
    try {
        val result = block()
        tx.touched.toList().filter { it in store }.forEach { it.beforeFlush() }
        tx.touched.filter { it in store }.forEach { xd -> xd.validators.forEach { it() } }
        return result
    } catch (e: Throwable) {
        tx.touched.forEach { xd ->
            xd.entity.properties.apply { clear(); putAll(xd.entity.original!!) }
            if (xd in tx.created) store -= xd else if (xd !in store) store += xd
        }
        throw e
    } finally {
        tx.touched.forEach { it.entity.original = null }
        currentTransaction.remove()
    }
}

abstract class XdEntity(val entity: Entity) {
    val validators = mutableListOf<() -> Unit>()

    open fun beforeFlush() {}

    open fun delete() {
        touch()
        store -= this
    }

    fun touch() {
        if (transaction().touched.add(this)) entity.original = HashMap(entity.properties)
    }
}

open class XdEntityType<out T : XdEntity>(val entityType: String) {
    @Suppress("UNCHECKED_CAST")
    val entityClass = javaClass.enclosingClass as Class<out T>

    fun new(init: T.() -> Unit = {}): T {
        val xd = entityClass.getConstructor(Entity::class.java).newInstance(Entity())
        transaction().apply { created += xd; touched += xd }
        xd.entity.original = emptyMap()
        store += xd
        return xd.apply(init)
    }

    fun all() = XdQuery(store.filterIsInstance(entityClass))
}

class XdProperty<R : XdEntity, T>(
    private val read: (Any?) -> T,
    private val trimmed: Boolean = false,
    private val constraints: (PropertyConstraintBuilder<R, T>.() -> Unit)? = null
) : ReadWriteProperty<R, T> {

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): XdProperty<R, T> {
        val builder = PropertyConstraintBuilder<R, T>(thisRef).apply { constraints?.invoke(this) }
        thisRef.validators += {
            val value = getValue(thisRef, property)
            builder.checks.firstOrNull { !it.second(value) }?.let {
                throw IllegalArgumentException("${property.name} ${it.first}: $value")
            }
        }
        return this
    }

    override fun getValue(thisRef: R, property: KProperty<*>) = read(thisRef.entity.properties[property.name])

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        thisRef.touch()
        thisRef.entity.properties[property.name] = if (trimmed && value is String) value.trim() else value
    }
}

fun <R : XdEntity> xdStringProp(trimmed: Boolean = false, constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null) =
    XdProperty<R, String?>({ it as String? }, trimmed, constraints)

fun <R : XdEntity> xdRequiredStringProp(trimmed: Boolean = false) =
    XdProperty<R, String>({ it as String? ?: "" }, trimmed) { requireIf { true } }

fun <R : XdEntity> xdBooleanProp() = XdProperty<R, Boolean>({ it as Boolean? ?: false })

/**
 * onDelete and onTargetDelete are ignored in this stub, so deleting either entity leaves the link
 * as it is. Xodus-DNQ instead applies these policies, clearing the link for CLEAR.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
    XdProperty<R, T?>({ it as T? })
