// Stand-in for Hub's user details DAO types
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.AuthModule
import jetbrains.jetpass.api.authority.UserDetails
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlin.reflect.KClass
import kotlinx.dnq.XdEntityType

interface UserDetailsSerializer<API : UserDetails, XD : XdBaseUserDetails> {
    var daoContainer: JetPassDAOContainer
    val entityType: XdEntityType<XD>
    val apiType: KClass<API>

    fun createEntity(item: API, setting: XdAuthModule?): XD
    fun updateEntity(xd: XD, item: API)
    fun resolveUserDetails(item: API): API?
    fun wrapEntity(xd: XD): API

    fun XD.toItem(): API = wrapEntity(this)
}

open class JetPassBaseUserDetails<XD : XdBaseUserDetails>(val xd: XD, val container: JetPassDAOContainer) : UserDetails {
    override val email: EmailContact? get() = legacyTransactional {
        xd.email?.let { EmailContactImpl(it.email).apply { verified = it.verified } }
    }
    override val authModule: AuthModule? get() = legacyTransactional {
        xd.authSetting?.let { container.jetPassAuthModuleDAO.wrapEntity(it) }
    }
}
