/*
 * One-off migration that marks OAuth2 modules whose authorization URL matches a known provider
 * pattern as verifying email by default; other modules are left unchanged.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.migration

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.userManagement.persistence.migration.Migration
import kotlin.text.Regex
import kotlinx.dnq.query.asSequence
import org.intellij.lang.annotations.Language

/**
 * Patterns are anchored at both ends and compiled once, so a module URL must match one entirely;
 * an extra query string or trailing slash does not match.
 */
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

// Providers that send only verified e-mail addresses
class UpdateDefaultEmailVerificationStatus : Migration() {
    override fun migrate() {
        // A module with no URL is compared as an empty string and matches no pattern; the flag is
        // only ever set to true, never cleared.
        XdOAuth2AuthModule.all().asSequence()
            .filter { module -> VERIFIED_EMAIL_PROVIDER_AUTH_URLS.any { it.matches(module.url.orEmpty()) } }
            .forEach { it.isEmailVerifiedByDefault = true }
    }
}
