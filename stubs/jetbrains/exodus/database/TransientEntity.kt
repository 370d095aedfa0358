// Stand-in for Xodus' TransientEntity: every in-memory entity is seen through the current transaction
package jetbrains.exodus.database

typealias TransientEntity = jetbrains.exodus.entitystore.Entity
