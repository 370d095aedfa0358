/*
 * Presents a stored XdOAuth2UserDetails entity as OAuth2UserDetails, reading each value from the
 * entity inside legacyTransactional on every access.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassOAuth2UserDetails(xdDetails: XdOAuth2UserDetails, container: JetPassDAOContainer) :
  JetPassBaseUserDetails<XdOAuth2UserDetails>(xdDetails, container),
  OAuth2UserDetails {

  override val identifier: String get() = legacyTransactional { xd.identifier }
  override val fullName: String? get() = legacyTransactional { xd.fullName }
  /**
   * Yields null when the entity has no `urlAvatar`. Otherwise it takes the URL from
   * `getAvatarURL`, passing null for both of its arguments.
   */
  override val avatar: String? get() = legacyTransactional { xd.urlAvatar?.getAvatarURL(null, null) }
}
