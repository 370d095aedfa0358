// Stand-in for Hub's auth module entities
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

abstract class XdAuthModule(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthModule>("AuthModule")

    val uuid: String get() = entity.id
    var name by xdStringProp(trimmed = true)
    var disabled by xdBooleanProp()

    abstract val type: String
    abstract val authenticationHandler: FederatedAuthenticationHandler<*>
}

abstract class XdExternalOAuth2Module(entity: Entity) : XdAuthModule(entity) {
    var url by xdStringProp(trimmed = true) // the authorization URL, serverUrl in the API
    var clientId by xdStringProp(trimmed = true)
    var clientSecret by xdStringProp()
    var usesOldReturnUri by xdBooleanProp()

    fun init(name: String?, serverUrl: String?) {
        this.name = name
        url = serverUrl
    }
}
