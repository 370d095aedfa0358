/*
 * Supplies constraints for the user picture URL pattern property: only the urlext check, so the
 * value stays optional even on enabled modules.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.jetpass.userManagement.persistence.dnq.urlext
import kotlinx.dnq.simple.PropertyConstraintBuilder

internal object XdOAuth2AuthModuleUserPictureUrlPatternConstraints : (PropertyConstraintBuilder<XdOAuth2AuthModule, String?>) -> Unit {
    override fun invoke(builder: PropertyConstraintBuilder<XdOAuth2AuthModule, String?>) {
        builder.urlext()
    }
}
