/*
 * Registers two Spring serializer beans, each pairing an OAuth2 API type with its JSON class.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.rest

import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2authmoduleJSON
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2detailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class OAuth2AuthSerializerConfig {

  @get:Bean
  open val oauth2AuthModuleSerializer = InheritedJSONSerializer(OAuth2AuthModule::class.java, Oauth2authmoduleJSON::class.java).apply {
    selectByDefault(Oauth2authmoduleJSON::setName)
  }

  /**
   * Unlike the module serializer, this apply block configures nothing.
   */
  @get:Bean
  open val oauth2UserDetailsSerializer = InheritedJSONSerializer(OAuth2UserDetails::class.java, Oauth2detailsJSON::class.java).apply {
  }
}
