// Stand-in for Hub's audit event mapping: which entity property stands for which REST property
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.ExternalOAuth2Module
import jetbrains.jetpass.api.authority.UserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntityType

class TypeDescriptor(val entityType: String, val apiType: KClass<*>, val mappings: Map<String, String?>)

class TypeDescriptorBuilder {
    val mappings = LinkedHashMap<String, String?>()

    fun map(entityProperty: KProperty1<*, *>, apiProperty: KProperty1<*, *>?) {
        mappings[entityProperty.name] = apiProperty?.name
    }
}

fun buildTypeDescriptor(entityType: XdEntityType<*>, apiType: KClass<*>, init: TypeDescriptorBuilder.() -> Unit) =
    TypeDescriptor(entityType.entityType, apiType, TypeDescriptorBuilder().apply(init).mappings)

fun mapExternalOAuth2Module(builder: TypeDescriptorBuilder) = builder.run {
    map(XdExternalOAuth2Module::name, ExternalOAuth2Module::name)
    map(XdExternalOAuth2Module::url, ExternalOAuth2Module::serverUrl)
    map(XdExternalOAuth2Module::disabled, ExternalOAuth2Module::disabled)
    map(XdExternalOAuth2Module::clientId, ExternalOAuth2Module::clientId)
    map(XdExternalOAuth2Module::clientSecret, ExternalOAuth2Module::clientSecret)
}

fun mapUserDetails(builder: TypeDescriptorBuilder) = builder.run {
    map(XdBaseUserDetails::authSetting, UserDetails::authModule)
    map(XdBaseUserDetails::email, UserDetails::email)
}
