/*
 * Stores the user details an OAuth2 module produces for a login: a trimmed identifier, an optional
 * full name and an optional linked URL avatar. The companion's new initialises the base fields
 * from the module and email, then fills these fields. createOrUpdateAvatar updates the linked
 * avatar or creates a new one. Before a flush, the avatar's user is copied from this record.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdOAuth2UserDetails(entity: Entity) : XdBaseUserDetails(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdOAuth2UserDetails>("OAuth2UserDetails") {

        fun new(
            login: String,
            emailContact: EmailContact?,
            fullName: String?,
            avatar: String?,
            module: XdOAuth2AuthModule
        ) = new {
            // A null email contact is passed as verified, since the elvis falls back to true.
            init(module, emailContact, emailContact?.isVerified ?: true)
            identifier = login
            fullName?.let { this.fullName = it }
            // An empty avatar string is skipped, so no avatar entity is created.
            avatar?.takeIf { it.isNotEmpty() }?.let { createOrUpdateAvatar(it) }
        }
    }

    var identifier by xdRequiredStringProp(trimmed = true)

    var fullName by xdStringProp(trimmed = true)

    /**
     * Deleting these details deletes the avatar, and deleting the avatar only clears this link.
     */
    var urlAvatar by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    fun createOrUpdateAvatar(avatarUrl: String) {
        urlAvatar?.run { url = avatarUrl } ?: run {
            urlAvatar = XdURLAvatar.new { url = avatarUrl }
        }
    }

    override fun getAvatar(): XdURLAvatar? = urlAvatar

    override fun beforeFlush() {
        urlAvatar?.user = user
    }
}
