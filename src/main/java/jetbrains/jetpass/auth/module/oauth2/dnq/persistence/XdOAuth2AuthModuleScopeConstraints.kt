/*
 * Supplies the validation rules for an OAuth2 module's scope string through the builder given by
 * the property declaration.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.regex
import kotlinx.dnq.simple.requireIf

internal object XdOAuth2AuthModuleScopeConstraints : (PropertyConstraintBuilder<XdOAuth2AuthModule, String?>) -> Unit {
    override fun invoke(builder: PropertyConstraintBuilder<XdOAuth2AuthModule, String?>) {
        // Scope is required only while the module is enabled, so a disabled module may leave it
        // null.
        builder.requireIf { !disabled }
        val scopeToken =
            "[\\x21\\x23-\\x5B\\x5D-\\x7E]+"
        // one or more scope tokens separated by single spaces
        val regex = Regex("${scopeToken}( ${scopeToken})*")
        builder.regex(regex)
    }
}
