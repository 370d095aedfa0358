/*
 * Registers a Spring TextExtractor bean for XdOAuth2UserDetails, built by buildTextExtractor from
 * the entity type and the given closure object. The class and method are open because Spring
 * subclasses @Configuration classes.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractor
import jetbrains.jetpass.userManagement.persistence.text.processor.buildTextExtractor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class OAuth2UserTextExtractorConfig {
    @Bean
    open fun oauth2UserTextExtractor(): TextExtractor<XdOAuth2UserDetails> {
        return buildTextExtractor(XdOAuth2UserDetails, OAuth2UserTextExtractorConfigOauth2UserTextExtractorClosure)
    }
}
