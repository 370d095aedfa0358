/*
 * Registers the fullName property of XdOAuth2UserDetails as the only property passed to a
 * TextExtractorBuilder.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

/**
 * The builder is the lambda's receiver, so prop runs on whichever builder invokes this closure.
 */
internal val OAuth2UserTextExtractorConfigOauth2UserTextExtractorClosure: TextExtractorBuilder<XdOAuth2UserDetails>.() -> Unit = {
    prop(XdOAuth2UserDetails::fullName)
}
