// Stand-in for Hub's base of external auth module providers and of their DAO wrappers
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.AuthModule
import jetbrains.jetpass.api.authority.ExternalOAuth2Module
import jetbrains.jetpass.api.authority.UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired

abstract class ExternalAuthModuleProvider<API : ExternalOAuth2Module, XD : XdExternalOAuth2Module, D : UserDetails> {
    @Autowired
    lateinit var container: JetPassDAOContainer

    abstract val apiType: Class<API>
    abstract val entityType: XdEntityType<XD>

    abstract fun createEntity(item: API): XD

    open fun updateEntity(xd: XD, item: API) {
        item.name?.let { xd.name = it }
        item.serverUrl?.let { xd.url = it }
        item.disabled?.let { xd.disabled = it }
    }

    abstract fun wrapEntity(xd: XD): API
    abstract fun getNewUserLogin(detail: D): String
    abstract fun setupNewUser(user: XdUser, detail: D)

    companion object {
        fun resolveAuthModule(authModule: AuthModule?, entityType: XdEntityType<XdAuthModule>): XdAuthModule? =
            entityType.all().asSequence().firstOrNull { it.uuid == authModule?.id }
    }
}

open class JetPassExternalOAuth2Module<XD : XdExternalOAuth2Module>(val xd: XD, val container: JetPassDAOContainer) : ExternalOAuth2Module {
    override val id: String get() = legacyTransactional { xd.uuid }
    override val name: String? get() = legacyTransactional { xd.name }
    override val serverUrl: String? get() = legacyTransactional { xd.url }
    override val disabled: Boolean get() = legacyTransactional { xd.disabled }
    override val clientId: String? get() = legacyTransactional { xd.clientId }
    override val clientSecret: String? get() = legacyTransactional { xd.clientSecret }
}
