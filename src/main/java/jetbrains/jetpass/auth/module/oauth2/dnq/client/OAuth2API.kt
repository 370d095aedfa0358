/*
 * Runs the OAuth 2.0 authorization-code login against the provider configured in an auth module.
 * It builds the code flow from the module's URLs, scopes and client id. It exchanges the returned
 * code for a raw access token, then calls the user-info endpoint with that token as a Bearer
 * header. The JSON reply is mapped onto user details using slash-separated paths stored in the
 * module. getToken rebuilds the flow through getCodeFlow with the landing URI it is given, and
 * failures surface as OAuth2AuthenticationException.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.client

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.auth.module.oauth2.api.OAuth2UserDetailsImpl
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2AuthenticationException.Companion.cantFetchUser
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2AuthenticationException.Companion.cantGetUserId
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2AuthenticationException.Companion.cantLoadToken
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.OAuth2Client.OAuth2ClientBuilder
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import mu.KLogging

class OAuth2API(private val client: Client) {

    companion object : KLogging()

    private fun getClient(): OAuth2ClientBuilder = OAuth2Client.builder(client)

    fun getCodeFlow(authModule: XdOAuth2AuthModule, landingUrl: URI, state: String? = null, additionalScopes: String? = null): OAuth2CodeFlow {
        /**
         * A null additionalScopes adds only a trailing space, which the empty-string filter below
         * drops; e.g. module scope "openid,email" plus "email profile" becomes "openid email
         * profile".
         */
        val scope = authModule.scope + " " + (additionalScopes ?: "")

        // split by either space or comma
        val scopes = scope.split(' ', ',')
                .filter(String::isNotEmpty)
                .distinct().joinToString(" ")

        /**
         * tokenUrl must be set here; a null value throws NullPointerException rather than an
         * authentication exception.
         */
        return getClient()
                .authURI(authModule.url)
                .tokenURI(authModule.tokenUrl!!).build()
                .codeFlow()
                .addEncodedScope(scopes)
                .state(state)
                .redirectUri(landingUrl)
                .clientId(authModule.clientId)
                .build()
    }

    fun getUserDetails(authModule: XdOAuth2AuthModule, container: JetPassDAOContainer, token: String): OAuth2UserDetails {
        // Without a user info URL the lookup fails before any request is made.
        val userInfoUrl = authModule.userInfoUrl ?: throw cantFetchUser("User data URL is not set")
        try {
            val userInfo = getUserInfoJson(userInfoUrl, token)
            val userEmailUrl = authModule.userEmailUrl // may be null
            // A second request is made only when an email URL is set and differs from the user
            // info URL; otherwise the email paths are read from the same user info JSON.
            val email = userEmailUrl?.takeIf { it != userInfoUrl }
                    ?.let { getUserInfoJson(it, token) } ?: userInfo
            return convertUserInfoJsonToUserDetails(authModule, userInfo, email).apply {
                this.authModule = container.jetPassAuthModuleDAO.wrapEntity(authModule)
            }
        } catch (ex: WebApplicationException) {
            throw cantFetchUser(ex)
        } catch (ex: JsonProcessingException) {
            throw cantFetchUser(ex)
        }
    }

    fun getToken(authModule: XdOAuth2AuthModule, landingUrl: URI, code: String): String {
        // The client secret must be set, and formClientAuth picks whether it is sent as form
        // fields or in the header.
        return try {
            getCodeFlow(authModule, landingUrl)
                    .codeHandler.exchange(authModule.clientSecret!!, code, null,
                            if (authModule.formClientAuth) OAuth2TokenFlow.ClientAuth.FORM else OAuth2TokenFlow.ClientAuth.HEADER).rawToken
        } catch (e: OAuth2TokenLoadException) {
            throw cantLoadToken(e)
        }
    }

    private fun getUserInfoJson(url: String, token: String): JsonNode {
        // A non-2xx response makes get(String) throw WebApplicationException, which getUserDetails
        // converts.
        val content = client.target(url).request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer $token")
                .get(String::class.java)

        return ObjectMapper().readTree(content)
    }

    /**
     * Walks the path one segment at a time: on an array node a segment is read as an index,
     * otherwise as a field name, and a missing step gives null from then on. E.g. "emails/0/value"
     * on {"emails":[{"value":"a@b"}]} gives "a@b". A non-numeric segment on an array ends in null
     * with a warning, and a null path also gives null.
     */
    private fun getValueByPath(rootNode: JsonNode, path: String?): JsonNode? {
        return try {
            path?.split("/")?.fold<String, JsonNode?>(rootNode)
            { accumulator, token ->
                (if (accumulator?.isArray == true) accumulator else null)
                    ?.get(token.toInt())
                        ?: accumulator?.get(token)
            }
        } catch (e: NumberFormatException) {
            logger.warn(e) { "Can't extract a user info value by path [$path]" }
            null
        }
    }

    private fun convertUserInfoJsonToUserDetails(authModule: XdOAuth2AuthModule, json: JsonNode, emailJson: JsonNode): OAuth2UserDetailsImpl {

        val info = OAuth2UserDetailsImpl()

        val identifierNode = getValueByPath(json, authModule.userIdPath)
                ?: throw cantGetUserId(authModule.userIdPath ?: "")
        // Numeric IDs are turned to text; any other non-text node, such as an object, yields a
        // null textValue.
        info.identifier = if (identifierNode.isNumber) identifierNode.asText() else identifierNode.textValue()

        info.fullName = getValueByPath(json, authModule.userNamePath)?.textValue()

        val email = getValueByPath(emailJson, authModule.userEmailPath)?.textValue()
        info.email = email?.let {
            EmailContactImpl(it).apply {
                // If the verified path finds nothing, the module default applies; a non-boolean
                // node gives false instead of the default.
                verified = getValueByPath(emailJson, authModule.userEmailVerifiedPath)?.booleanValue()
                        ?: authModule.isEmailVerifiedByDefault
            }
        }

        val picture = getValueByPath(json, authModule.userPictureIdPath)?.textValue()
        // With pattern "/img/<picture-id>.png" and id "42" the avatar is "/img/42.png"; without a
        // pattern the raw value is used.
        info.avatar = picture?.let { authModule.userPictureUrlPattern?.replace("<picture-id>", it) ?: it }

        return info
    }
}
