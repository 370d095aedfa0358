/*
 * Implements OAuth2AuthModule on top of Externaloauth2authmoduleJSON with settable properties that
 * all start null. An instance can therefore be created empty and filled field by field, and any
 * setting never assigned stays null.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.json

import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.rest.client.json.Externaloauth2authmoduleJSON

class Oauth2authmoduleJSON : Externaloauth2authmoduleJSON(), OAuth2AuthModule {
    override var scope: String? = null
    override var tokenUrl: String? = null
    /**
     * Boolean? rather than Boolean, so an unset flag stays null and is told apart from false.
     */
    override var isFormClientAuth: Boolean? = null
    override var userInfoUrl: String? = null
    override var userIdPath: String? = null
    override var userEmailUrl: String? = null
    override var userEmailPath: String? = null
    override var userEmailVerifiedPath: String? = null
    override var userNamePath: String? = null
    override var userPictureIdPath: String? = null
    override var userPictureUrlPattern: String? = null
    override var isEmailVerifiedByDefault: Boolean? = null
    override var iconUrl: String? = null
}
