package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule

internal val OAuth2AuthModuleProviderUpdateEntityClosure2 = XdOAuth2AuthModule::clientSecret
