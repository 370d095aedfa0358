package jetbrains.jetpass.auth.module.oauth2.dnq.migration

import kotlin.text.Regex
import org.intellij.lang.annotations.Language

@Language("RegExp")
internal val VERIFIED_EMAIL_PROVIDER_AUTH_URLS = listOf(
    "^https://login\\.microsoftonline\\.com/[^/]+/oauth2/v2\\.0/authorize$",
    "^https://www\\.facebook\\.com/v2\\.8/dialog/oauth$",
    "^https://gitlab\\.com/oauth/authorize$",
    "^https://bitbucket\\.org/site/oauth2/authorize$",
    "^https://login\\.live\\.com/oauth20_authorize\\.srf$",
    "^https://www\\.amazon.com/ap/oa$",
    "^https://oauth\\.yandex\\.com/authorize$",
    "^https://www\\.paypal\\.com/signin/authorize$"
).map(::Regex)
