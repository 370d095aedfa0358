/*
 * Registers two Spring beans, each a TypeDescriptor that pairs a persisted OAuth2 entity with its
 * REST client class and maps properties between them; a shared helper adds the common pairs first,
 * then each bean adds its own.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.dao

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class OAuth2EventMappingConfig {
    @Bean
    open fun oauth2AuthModuleEventMapping(): TypeDescriptor {
        return buildTypeDescriptor(XdOAuth2AuthModule, OAuth2AuthModule::class) {

            // Hands this builder to the shared external-module helper; the map calls below add
            // only the pairs particular to this entity.
            mapExternalOAuth2Module(this)

            // no REST counterpart
            map(XdOAuth2AuthModule::usesOldReturnUri, null)

            map(XdOAuth2AuthModule::isEmailVerifiedByDefault, OAuth2AuthModule::isEmailVerifiedByDefault)
            // The stored button file surfaces on the REST side as iconUrl, so the two property
            // names differ.
            map(XdOAuth2AuthModule::buttonFile, OAuth2AuthModule::iconUrl)
        }
    }

    @Bean
    open fun oauth2UserDetailsEventMapping(): TypeDescriptor {
        return buildTypeDescriptor(XdOAuth2UserDetails, OAuth2UserDetails::class) {

            mapUserDetails(this)

            // Pairs the entity's avatar URL with the REST avatar property, on top of the
            // user-details pairs added above.
            map(XdOAuth2UserDetails::urlAvatar, OAuth2UserDetails::avatar)
        }
    }
}
