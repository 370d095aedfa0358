// Stand-in for Hub's DAO exceptions
package jetbrains.jetpass.dao.api

open class DataAccessException(message: String) : RuntimeException(message)

class ItemNotFoundException(message: String) : DataAccessException(message)
