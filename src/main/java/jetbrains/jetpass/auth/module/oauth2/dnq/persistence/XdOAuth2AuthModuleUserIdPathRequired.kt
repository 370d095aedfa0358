/*
 * Predicate telling that the user id path is required only for enabled modules.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

internal object XdOAuth2AuthModuleUserIdPathRequired : (XdOAuth2AuthModule) -> Boolean {
    override fun invoke(module: XdOAuth2AuthModule) = !module.disabled
}
