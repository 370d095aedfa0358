/*
 * Checks three beans that the OAuth 2.0 module adds to the example Hub's Spring context: the
 * duplicate-user search plugin, the audit event mappings and the user-search text extractor. Each
 * test fetches a bean from the shared hub, by class or by name, and compares what it holds with a
 * table built in the test.
 */
package example

import jetbrains.jetpass.auth.module.oauth2.dnq.findUserDuplicates.OAuth2FindUserDuplicatesPlugin
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractor
import kotlin.test.Test
import kotlin.test.assertEquals

class HostBeansTest {
    @Test
    fun `duplicate search has the e-mail and e-mail-username algorithms of each module`() {
        // Left disabled, this second module widens the check beyond the sample module. It also
        // shows that a disabled module gets its algorithms too, because the expected pairs below
        // cover every stored module.
        legacyTransactional { XdOAuth2AuthModule.new("Second", "https://example.com/authorize").apply { disabled = true } }
        val algorithms = hub.context.getBean(OAuth2FindUserDuplicatesPlugin::class.java).algorithms
        // Two pairs per module, taken from the whole store so that modules made by other tests
        // count as well. With two modules this gives four pairs.
        val expected = XdOAuth2AuthModule.all().entities.flatMap { listOf(it to "Email", it to "EmailUsername") }
        // An algorithm of any other class maps to "?" and breaks the equality. One that is not a
        // FindDuplicateAuthSettingAlgorithm fails the cast instead.
        assertEquals(expected.toSet(), algorithms.map {
            (it as FindDuplicateAuthSettingAlgorithm).authModule to when (it) {
                is FindDuplicateAuthSettingEmailAlgorithm -> "Email"
                is FindDuplicateAuthSettingEmailUsernameAlgorithm -> "EmailUsername"
                else -> "?"
            }
        }.toSet())
        // A set hides repeats, so this size check catches an algorithm registered twice: four
        // pairs but five algorithms fails here.
        assertEquals(expected.size, algorithms.size)
    }

    @Test
    fun `audit events map the entities' properties to the REST ones`() {
        val module = hub.context.getBean("oauth2AuthModuleEventMapping") as TypeDescriptor
        assertEquals("OAuth2AuthSetting", module.entityType)
        // Keys are entity property names and values are REST field names. usesOldReturnUri must be
        // present with a null value, because a missing key fails the equality.
        assertEquals(mapOf("name" to "name", "url" to "serverUrl", "disabled" to "disabled", "clientId" to "clientId",
            "clientSecret" to "clientSecret", "usesOldReturnUri" to null, "isEmailVerifiedByDefault" to "isEmailVerifiedByDefault",
            "buttonFile" to "iconUrl"), module.mappings)
        val details = hub.context.getBean("oauth2UserDetailsEventMapping") as TypeDescriptor
        assertEquals(mapOf("authSetting" to "authModule", "email" to "email", "urlAvatar" to "avatar"), details.mappings)
    }

    @Test
    fun `user search indexes the full name of OAuth2 details`() {
        @Suppress("UNCHECKED_CAST")
        val extractor = hub.context.getBean("oauth2UserTextExtractor") as TextExtractor<XdOAuth2UserDetails>
        val (named, unnamed) = legacyTransactional {
            listOf("Carol Jones", null).map { XdOAuth2UserDetails.new("carol", null, it, null, hub.module!!) }
        }
        assertEquals("Carol Jones", extractor.extract(named))
        // A null full name gives an empty string, not null.
        assertEquals("", extractor.extract(unnamed))
    }
}
