/*
 * An open, mutable OAuth2UserDetails with settable fields and a no-argument constructor, so it can
 * be built empty and filled field by field; only identifier is non-null.
 */
package jetbrains.jetpass.auth.module.oauth2.api

import jetbrains.jetpass.api.authority.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails

open class OAuth2UserDetailsImpl : OAuth2UserDetails {
    override var identifier: String = ""
    override var fullName: String? = null
    override var email: EmailContact? = null
    override var avatar: String? = null
    override var authModule: AuthModule? = null
}
