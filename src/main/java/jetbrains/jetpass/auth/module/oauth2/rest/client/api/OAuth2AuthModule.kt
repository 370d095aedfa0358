/*
 * Adds thirteen read-only settings to ExternalOAuth2Module, eleven strings and two booleans, all
 * nullable, so an implementation may leave any of them unset.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.api

import jetbrains.jetpass.api.authority.ExternalOAuth2Module

interface OAuth2AuthModule : ExternalOAuth2Module {
    val scope: String?
    val tokenUrl: String?
    val isFormClientAuth: Boolean?
    val userInfoUrl: String?
    val userIdPath: String?
    val userEmailUrl: String?
    val userEmailPath: String?
    val userEmailVerifiedPath: String?
    val userNamePath: String?
    val userPictureIdPath: String?
    val userPictureUrlPattern: String?
    val isEmailVerifiedByDefault: Boolean?
    val iconUrl: String?
}
