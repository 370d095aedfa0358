/*
 * Stores the settings of an OAuth 2.0 sign-in module as a database entity: scope, token and
 * user-info endpoints, slash-separated paths for reading the user's id, email, name and picture
 * from the provider's responses, and an optional button image. Setters trim the string values and
 * check them against constraint objects or the path regex. beforeFlush stops an enabling
 * transaction from committing while core settings are missing. Each read of authenticationHandler
 * joins this entity with a client from the shared web target cache and the DAO container.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2API
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.regex
import kotlinx.dnq.simple.requireIf
import kotlin.text.Regex

private val webTargetCache: WebTargetCache by bean()
private val daoContainer: JetPassDAOContainer by bean()

class XdOAuth2AuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdOAuth2AuthModule>("OAuth2AuthSetting") {
        /**
         * Loaded once, when the companion is initialised. The `!!` makes a missing resource or a
         * failed conversion fail class initialisation.
         */
        private val defaultIcon: String = XdOAuth2AuthModule::class.java.classLoader.getResourceAsStream("img/oauth2/OAuth2_icon.png")
                .toDataURI("image/png")!!

        /**
         * Creates the entity and passes both values, which may be null, to init.
         */
        fun new(name: String?, serverUrl: String?) = new {
            init(name, serverUrl)
        }
    }

    var scope by xdStringProp(trimmed = true, constraints = XdOAuth2AuthModuleScopeConstraints)

    var tokenUrl by xdStringProp(trimmed = true, constraints = XdOAuth2AuthModuleTokenUrlConstraints)

    var formClientAuth by xdBooleanProp()

    var userInfoUrl by xdStringProp(trimmed = true, constraints = XdOAuth2AuthModuleUserInfoUrlConstraints)

    // Required only when the predicate holds, and it must have the path form, for example
    // "data/user/id".
    var userIdPath by xdStringProp(trimmed = true) {
        requireIf(predicate = XdOAuth2AuthModuleUserIdPathRequired)
        propertyPath()
    }

    var userEmailUrl by xdStringProp(trimmed = true, constraints = XdOAuth2AuthModuleUserEmailUrlConstraints)

    var userEmailPath by xdStringProp(trimmed = true) { propertyPath() }

    var userEmailVerifiedPath by xdStringProp(trimmed = true) { propertyPath() }

    var userNamePath by xdStringProp(trimmed = true) { propertyPath() }

    var userPictureIdPath by xdStringProp(trimmed = true) { propertyPath() }

    var userPictureUrlPattern by xdStringProp(trimmed = true, constraints = XdOAuth2AuthModuleUserPictureUrlPatternConstraints)

    var isEmailVerifiedByDefault by xdBooleanProp()

    override val type = "OAuth 2.0"

    var buttonFile: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    // Slash-separated path of segments without whitespace or slashes
    fun PropertyConstraintBuilder<*, String?>.propertyPath() {
        // A segment is one or more characters other than whitespace or a slash. So "a/b" matches,
        // while "a//b", "/a" and "a b" are rejected.
        val segment = "[^\\s/]+"
        regex(Regex("""$segment(/$segment)*"""))
    }

    override fun beforeFlush() {
        super.beforeFlush()
        val txEntity = entity as TransientEntity
        // An enabled module needs its core OAuth 2.0 settings
        if (EntityOperations.hasChanges(txEntity, arrayOf("disabled")) && !disabled) {
            // isNullOrEmpty rejects both null and "", and each failure names the offending
            // property.
            if (scope.isNullOrEmpty()) throw NullPropertyException(txEntity, XdOAuth2AuthModule::scope.name)
            if (tokenUrl.isNullOrEmpty()) throw NullPropertyException(txEntity, XdOAuth2AuthModule::tokenUrl.name)
            if (userInfoUrl.isNullOrEmpty()) throw NullPropertyException(txEntity, XdOAuth2AuthModule::userInfoUrl.name)
            if (userIdPath.isNullOrEmpty()) throw NullPropertyException(txEntity, XdOAuth2AuthModule::userIdPath.name)
        }
    }

    // A new handler is built, and a client is fetched from the cache, on every access.
    override val authenticationHandler: OAuth2FederatedAuthenticationHandler
        get() = OAuth2FederatedAuthenticationHandler(this, OAuth2API(webTargetCache.getOrCreateClient(this)), daoContainer)

    // An uploaded button file wins; otherwise the embedded PNG is used.
    val iconUrl: String get() = buttonFile?.toDataURI() ?: defaultIcon

    // authUrl is not used, so every caller gets the same icon.
    fun getIconUri(authUrl: AuthUrl) = iconUrl
    // The return URL is keyed by this module's uuid.
    fun getRedirectUri(authUrl: AuthUrl) = authUrl.getFederatedReturnURL(uuid)
}
