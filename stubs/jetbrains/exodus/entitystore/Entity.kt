// Stand-in for Xodus' Entity: named properties and links, kept in memory
package jetbrains.exodus.entitystore

import java.util.UUID

open class Entity {
    val id: String = UUID.randomUUID().toString()
    val properties = HashMap<String, Any?>()

    // the values before the current transaction changed them; null while it has not
    var original: Map<String, Any?>? = null
}
