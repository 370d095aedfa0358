/*
 * Presents the OAuth2 provider settings stored in an XdOAuth2AuthModule entity through the
 * OAuth2AuthModule interface. Each getter reads one field of the wrapped entity `xd` inside its
 * own legacyTransactional block. Nothing is cached in this class, so every property access reads
 * the entity again, and reading several properties runs several separate blocks.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * The entity and container go to the base class. Each getter here reads that entity through `xd`.
 */
class JetPassOAuth2AuthModule(authModule: XdOAuth2AuthModule, container: JetPassDAOContainer) :
  JetPassExternalOAuth2Module<XdOAuth2AuthModule>(authModule, container),
  OAuth2AuthModule {

  override val scope: String? get() = legacyTransactional { xd.scope }
  override val tokenUrl: String? get() = legacyTransactional { xd.tokenUrl }
  /**
   * The interface name differs from the entity field, `formClientAuth`, that it reads.
   */
  override val isFormClientAuth: Boolean get() = legacyTransactional { xd.formClientAuth }
  override val userInfoUrl: String? get() = legacyTransactional { xd.userInfoUrl }
  override val userIdPath: String? get() = legacyTransactional { xd.userIdPath }
  override val userEmailUrl: String? get() = legacyTransactional { xd.userEmailUrl }
  override val userEmailPath: String? get() = legacyTransactional { xd.userEmailPath }
  override val userEmailVerifiedPath: String? get() = legacyTransactional { xd.userEmailVerifiedPath }
  override val userNamePath: String? get() = legacyTransactional { xd.userNamePath }
  override val userPictureIdPath: String? get() = legacyTransactional { xd.userPictureIdPath }
  override val userPictureUrlPattern: String? get() = legacyTransactional { xd.userPictureUrlPattern }
  override val isEmailVerifiedByDefault: Boolean get() = legacyTransactional { xd.isEmailVerifiedByDefault }
  /**
   * Unlike the other URL and path settings, the icon URL is typed non-null, so the entity is
   * expected to always supply it.
   */
  override val iconUrl: String get() = legacyTransactional { xd.iconUrl }
}
