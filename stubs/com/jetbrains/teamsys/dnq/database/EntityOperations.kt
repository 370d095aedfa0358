// Stand-in for Xodus-DNQ's EntityOperations: what the current transaction changed
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity

object EntityOperations {
    fun hasChanges(entity: TransientEntity, properties: Array<String>) =
        entity.original?.let { original -> properties.any { original[it] != entity.properties[it] } } ?: false
}
