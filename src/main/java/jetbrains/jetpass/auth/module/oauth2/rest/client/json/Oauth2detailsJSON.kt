/*
 * Adds no members to OAuth2UserDetailsImpl, only a separate final type.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.json

import jetbrains.jetpass.auth.module.oauth2.api.OAuth2UserDetailsImpl

class Oauth2detailsJSON : OAuth2UserDetailsImpl()
