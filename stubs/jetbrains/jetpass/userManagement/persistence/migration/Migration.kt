// Stand-in for Hub's migrations: each runs once, after the one it names, in a transaction
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.dnq.legacyTransactional
import org.springframework.stereotype.Component

abstract class Migration {
    var previousMigration: Migration? = null
    private var done = false

    fun run() {
        if (done) return
        previousMigration?.run()
        legacyTransactional { migrate() }
        done = true
    }

    protected abstract fun migrate()
}

@Component
class FixUserGroupResourceHomeURL : Migration() {
    override fun migrate() {} // Hub's own data: nothing of it is kept here
}
