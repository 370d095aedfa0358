/*
 * Supplies the duplicate-user search with OAuth2-specific matchers: for each stored OAuth2 auth
 * module it creates one email-based and one email-plus-username-based auth-setting algorithm.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class OAuth2FindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {
    override val name = "OAuth2 Authentication"

    /**
     * Rebuilt from the current modules on every read, so modules added later are picked up; with
     * no modules the list is empty, and two modules yield four algorithms.
     */
    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() = XdOAuth2AuthModule.all().asSequence().flatMap { authModule ->
            sequenceOf<FindDuplicateAuthSettingAlgorithm>(FindDuplicateAuthSettingEmailAlgorithm(authModule), FindDuplicateAuthSettingEmailUsernameAlgorithm(authModule))
        }.toList()
}
