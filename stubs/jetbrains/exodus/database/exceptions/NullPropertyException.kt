// Stand-in for Xodus' NullPropertyException: a required property has no value
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

class NullPropertyException(val entity: TransientEntity, val propertyName: String) :
    RuntimeException("$propertyName is required")
