/*
 * Registers the OAuth2 email-verification migration as a Spring bean and chains it after the
 * user-group home URL fix.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.FixUserGroupResourceHomeURL
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OAuth2MigrationBeans {

    @Bean
    fun updateDefaultEmailVerificationStatus(fixUserGroupResourceHomeURL: FixUserGroupResourceHomeURL) =
        UpdateDefaultEmailVerificationStatus().apply {
            // Sets the order: this migration runs after the injected one.
            previousMigration = fixUserGroupResourceHomeURL
        }

}
