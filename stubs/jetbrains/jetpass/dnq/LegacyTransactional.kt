// Stand-in for Hub's legacyTransactional: runs the block in the thread's DNQ transaction
package jetbrains.jetpass.dnq

import kotlinx.dnq.transactional

fun <T> legacyTransactional(block: () -> T): T = transactional(block)
