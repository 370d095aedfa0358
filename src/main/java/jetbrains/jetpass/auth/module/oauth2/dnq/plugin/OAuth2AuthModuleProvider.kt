/*
 * Converts an OAuth2 auth module between its REST API form and its stored entity, and derives
 * names for users who first sign in through it. The provider extends a generic external-module
 * base: it declares the API and entity classes, creates an entity from name and server URL, copies
 * settings onto it field by field, and wraps entities for the DAO layer. New-user setup reads the
 * user details returned by the OAuth2 server. Login prefers the email, while the visible name
 * prefers the full name. Top-level references to the entity properties written during an update
 * follow the class.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.dao.JetPassOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.util.isDefined

import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Component

/**
 * Spring registers this provider as a bean through component scanning.
 */
@Component
class OAuth2AuthModuleProvider() :
    ExternalAuthModuleProvider<OAuth2AuthModule, XdOAuth2AuthModule, OAuth2UserDetails>() {

    override val apiType: Class<OAuth2AuthModule> = OAuth2AuthModule::class.java

    override val entityType: XdOAuth2AuthModule.Companion = XdOAuth2AuthModule

    /**
     * Only name and server URL are set here; the other settings are left to updateEntity.
     */
    override fun createEntity(item: OAuth2AuthModule): XdOAuth2AuthModule =
        XdOAuth2AuthModule.new(item.name, item.serverUrl)

    /**
     * The base-class update runs first for shared settings. Then each API field is applied by one
     * rule: null leaves the stored value alone, an empty string clears it to null, and any other
     * value is written.
     */
    override fun updateEntity(xd: XdOAuth2AuthModule, item: OAuth2AuthModule) {
        super.updateEntity(xd, item)
        item.clientId?.let {
            // A write happens only when the property was never set or the stored value differs.
            // For example, incoming "abc" over stored "abc" writes nothing, while incoming "" over
            // stored "abc" stores null.
            if (!xd.isDefined(XdOAuth2AuthModule::clientId) || it != xd.clientId) {
                xd.clientId = if (it.isEmpty()) null else it
            }
        }
        item.clientSecret?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::clientSecret) || it != xd.clientSecret) {
                xd.clientSecret = if (it.isEmpty()) null else it
            }
        }
        item.scope?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::scope) || it != xd.scope) {
                xd.scope = if (it.isEmpty()) null else it
            }
        }
        // Boolean settings have no empty form, so the incoming value is stored as is.
        item.isFormClientAuth?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::formClientAuth) || it != xd.formClientAuth) {
                xd.formClientAuth = it
            }
        }
        item.tokenUrl?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::tokenUrl) || it != xd.tokenUrl) {
                xd.tokenUrl = if (it.isEmpty()) null else it
            }
        }
        item.userInfoUrl?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userInfoUrl) || it != xd.userInfoUrl) {
                xd.userInfoUrl = if (it.isEmpty()) null else it
            }
        }
        item.userIdPath?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userIdPath) || it != xd.userIdPath) {
                xd.userIdPath = if (it.isEmpty()) null else it
            }
        }
        item.userEmailUrl?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userEmailUrl) || it != xd.userEmailUrl) {
                xd.userEmailUrl = if (it.isEmpty()) null else it
            }
        }
        item.userEmailPath?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userEmailPath) || it != xd.userEmailPath) {
                xd.userEmailPath = if (it.isEmpty()) null else it
            }
        }
        item.userEmailVerifiedPath?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userEmailVerifiedPath) || it != xd.userEmailVerifiedPath) {
                xd.userEmailVerifiedPath = if (it.isEmpty()) null else it
            }
        }
        item.userNamePath?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userNamePath) || it != xd.userNamePath) {
                xd.userNamePath = if (it.isEmpty()) null else it
            }
        }
        item.userPictureIdPath?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userPictureIdPath) || it != xd.userPictureIdPath) {
                xd.userPictureIdPath = if (it.isEmpty()) null else it
            }
        }
        item.userPictureUrlPattern?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::userPictureUrlPattern) || it != xd.userPictureUrlPattern) {
                xd.userPictureUrlPattern = if (it.isEmpty()) null else it
            }
        }
        item.isEmailVerifiedByDefault?.let {
            if (!xd.isDefined(XdOAuth2AuthModule::isEmailVerifiedByDefault) || it != xd.isEmailVerifiedByDefault) {
                xd.isEmailVerifiedByDefault = it
            }
        }
        // The icon arrives as a data URI string, and an empty string removes the stored button
        // file.
        item.iconUrl?.let { iconDataURI ->
            // non-SVG icons are scaled down to fit these bounds
            val maxWidth = 128
            val maxHeight = 128
            if (iconDataURI.isEmpty()) {
                xd.buttonFile = null
            } else {
                // If the URI decodes to no file, the stored icon is left unchanged.
                iconDataURI.fromDataURI()?.let { newIcon ->
                    if (newIcon.mimeType != "image/svg+xml") {
                        newIcon.resize(maxWidth, maxHeight)
                    }
                    val oldIcon =
                        if (xd.isDefined(XdOAuth2AuthModule::buttonFile)) xd.buttonFile else null
                    // Both icons are compared by re-encoding them as data URIs. When they match,
                    // the new file is deleted and the entity keeps its existing file, so an
                    // unchanged icon does not replace the stored one.
                    if (oldIcon != null && oldIcon.toDataURI() == newIcon.toDataURI()) {
                        newIcon.delete()
                    } else {
                        xd.buttonFile = newIcon
                    }
                }
            }
        }
    }

    /**
     * The container passed to the wrapper is inherited from the base provider.
     */
    override fun wrapEntity(xd: XdOAuth2AuthModule): JetPassOAuth2AuthModule = JetPassOAuth2AuthModule(xd, container)

    /**
     * Chooses the first usable source: the email run through EmailUtils.getUsernameOrEmail, then
     * the full name run through LoginUtils.fix, then the provider identifier. For example, an
     * empty email and the full name "Ann Lee" give LoginUtils.fix("Ann Lee").
     */
    override fun getNewUserLogin(detail: OAuth2UserDetails): String {
        val email = detail.email?.email
        return if (email?.isNotEmpty() == true) {
            EmailUtils.getUsernameOrEmail(email!!)
        } else if (detail.fullName?.isNotEmpty() == true) {
            LoginUtils.fix(detail.fullName)!!
        } else {
            detail.identifier
        }
    }

    /**
     * trimToNull turns a blank or whitespace-only name into null, so no visible name is stored.
     */
    override fun setupNewUser(user: XdUser, detail: OAuth2UserDetails) {
        user.visibleName = StringUtils.trimToNull(getVisibleName(detail))
    }

    /**
     * Uses the reverse preference of the login: the full name first, then the email through
     * EmailUtils.getUsernameOrEmail, then the identifier.
     */
    private fun getVisibleName(details: OAuth2UserDetails): String =
        if (details.fullName?.isNotEmpty() == true) {
            details.fullName!!
        } else {
            val email = details.email?.email
            if (email?.isNotEmpty() == true) {
                EmailUtils.getUsernameOrEmail(email!!)
            } else {
                details.identifier
            }
        }
}

// the properties that updateEntity sets
internal val clientIdProperty = XdOAuth2AuthModule::clientId
internal val clientSecretProperty = XdOAuth2AuthModule::clientSecret
internal val scopeProperty = XdOAuth2AuthModule::scope
internal val formClientAuthProperty = XdOAuth2AuthModule::formClientAuth
internal val tokenUrlProperty = XdOAuth2AuthModule::tokenUrl
internal val userInfoUrlProperty = XdOAuth2AuthModule::userInfoUrl
internal val userIdPathProperty = XdOAuth2AuthModule::userIdPath
internal val userEmailUrlProperty = XdOAuth2AuthModule::userEmailUrl
internal val userEmailPathProperty = XdOAuth2AuthModule::userEmailPath
internal val userEmailVerifiedPathProperty = XdOAuth2AuthModule::userEmailVerifiedPath
internal val userNamePathProperty = XdOAuth2AuthModule::userNamePath
internal val userPictureIdPathProperty = XdOAuth2AuthModule::userPictureIdPath
internal val userPictureUrlPatternProperty = XdOAuth2AuthModule::userPictureUrlPattern
internal val isEmailVerifiedByDefaultProperty = XdOAuth2AuthModule::isEmailVerifiedByDefault
/**
 * buttonFile is set by the icon branch rather than by a plain field copy.
 */
internal val buttonFileProperty = XdOAuth2AuthModule::buttonFile
