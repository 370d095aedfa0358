/*
 * Adds to UserDetails a required identifier plus an optional full name and avatar.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.api

import jetbrains.jetpass.api.authority.UserDetails

interface OAuth2UserDetails : UserDetails {
    val identifier: String
    val fullName: String?
    val avatar: String?
}
