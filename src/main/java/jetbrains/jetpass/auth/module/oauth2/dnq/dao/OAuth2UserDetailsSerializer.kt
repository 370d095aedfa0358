/*
 * Maps OAuth2 user details between the API type and their persisted entities, as a Spring
 * component driven by the shared user-details serializer contract. createEntity builds a new
 * entity bound to an OAuth2 auth module. updateEntity copies only the fields the incoming item
 * supplies. resolveUserDetails finds an existing record for the item's module inside a
 * transaction. wrapEntity needs daoContainer, which Spring injects by setter.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class OAuth2UserDetailsSerializer : UserDetailsSerializer<OAuth2UserDetails, XdOAuth2UserDetails> {

    /**
     * Because this is lateinit, reading it in wrapEntity before Spring injects it throws.
     */
    @set:Autowired
    @set:Qualifier("daoContainer")
    override lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdOAuth2UserDetails.Companion
    override val apiType = OAuth2UserDetails::class

    @Throws(DataAccessException::class)
    override fun createEntity(item: OAuth2UserDetails, setting: XdAuthModule?): XdOAuth2UserDetails {
        val identifier: String = item.identifier
        // An empty identifier is rejected before any entity is created.
        if (identifier.isEmpty()) {
            throw ItemNotFoundException("Identifier is required!")
        }
        // A null setting and a module of another type both end in ItemNotFoundException.
        val foundSetting = (setting as? XdOAuth2AuthModule)
            ?: throw ItemNotFoundException("Auth provider is not found")
        return XdOAuth2UserDetails.new(identifier, item.email, item.fullName, item.avatar, foundSetting)
    }

    @Throws(DataAccessException::class)
    override fun updateEntity(xd: XdOAuth2UserDetails, item: OAuth2UserDetails) {
        item.identifier?.let { identifier ->
            if (!xd.isDefined(XdOAuth2UserDetails::identifier) || identifier != xd.identifier) {
                xd.identifier = identifier
            }
        }
        item.fullName?.let { fullName ->
            if (!xd.isDefined(XdOAuth2UserDetails::fullName) || fullName != xd.fullName) {
                // an empty name clears the stored one
                xd.fullName = if (fullName.isNotEmpty()) fullName else null
            }
        }

        // A null email or avatar keeps the stored value. Otherwise the entity's own
        // create-or-update helpers apply it.
        item.email?.also { email ->
            xd.createOrUpdateEmailContact(email.email, email.isVerified)
        }
        item.avatar?.also { avatar ->
            xd.createOrUpdateAvatar(avatar)
        }
    }

    override fun resolveUserDetails(item: OAuth2UserDetails): OAuth2UserDetails? {
        return legacyTransactional {
            val authModule = ExternalAuthModuleProvider.resolveAuthModule(
                item.authModule, XdOAuth2AuthModule
            ) as XdOAuth2AuthModule?
            authModule?.run {
                // The search covers only this module's details, so an equal identifier under
                // another module never matches. An absent or unverified e-mail gives no fallback.
                val myDetails = XdOAuth2UserDetails.query(XdOAuth2UserDetails::authSetting eq this)
                // look up by identifier first, then fall back to the verified e-mail address
                (
                    myDetails.firstOrNull(XdOAuth2UserDetails::identifier eq item.identifier)
                        ?: (item.email?.takeIf { it.isVerified == true }?.let { email ->
                            myDetails.firstOrNull(
                                XdOAuth2UserDetails::email matches (XdEmailContact::email eq email.email)
                            )
                        })
                    )?.toItem()
            }
        }
    }

    override fun wrapEntity(xd: XdOAuth2UserDetails) = JetPassOAuth2UserDetails(xd, daoContainer)
}
