// Stand-in for Hub's DAO container: wraps an auth module entity through the provider bean of its type
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.AuthModule
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("daoContainer")
class JetPassDAOContainer {
    @Autowired
    lateinit var authModuleProviders: List<ExternalAuthModuleProvider<*, *, *>>

    val jetPassAuthModuleDAO = JetPassAuthModuleDAO()

    inner class JetPassAuthModuleDAO {
        @Suppress("UNCHECKED_CAST")
        fun wrapEntity(xd: XdAuthModule): AuthModule = authModuleProviders
            .first { it.entityType.entityClass.isInstance(xd) }
            .let { it as ExternalAuthModuleProvider<*, XdExternalOAuth2Module, *> }
            .wrapEntity(xd as XdExternalOAuth2Module)
    }
}
