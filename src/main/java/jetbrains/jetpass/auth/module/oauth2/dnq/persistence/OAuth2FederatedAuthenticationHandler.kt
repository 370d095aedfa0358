/*
 * Drives one OAuth2 federated login: start redirects the browser to the provider's authorization
 * page, and on the callback authenticate exchanges the code for a token and loads the user
 * details. The State object carries data between the two calls: in proxied mode start validates
 * the client and stores its redirect URI, and authenticate later rewrites that URI to carry the
 * token. restoreState reads the state id from the callback so the caller can find the stored
 * State.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import com.intellij.hub.auth.OAuthClientValidationException
import java.net.URI
import java.net.URLDecoder
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2API
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2AuthenticationException
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class OAuth2FederatedAuthenticationHandler(
    val authModule: XdOAuth2AuthModule,
    val api: OAuth2API,
    val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<OAuth2UserDetails> {

    /**
     * Query parameter names read from the provider's callback request.
     */
    val CODE = "code"
    val ERROR = "error"
    val ERROR_DESCRIPTION = "error_description"
    val STATE = "state"

    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        // A proxied login is allowed only for a trusted service with a registered redirect URI
        if (state.isProxied) {
            val authParams = state.authParameters
            val clientId = authParams["client_id"] as String?
            val clientService = XdService.resolve(clientId)
                    ?: throw OAuthClientValidationException.unknownService(clientId)
            if (!clientService.trusted) {
                throw RuntimeException("Can't proxy token to untrusted service")
            }
            // The redirect URI arrives URL-encoded in the auth parameters and is decoded before
            // matching; it must be present, because the cast does not allow null.
            val redirectUri = URLDecoder.decode(authParams["redirect_uri"] as String, "UTF-8")
            if (!clientService.matchesRedirectUri(redirectUri)) {
                throw OAuthClientValidationException.unregisteredRedirectURI(clientService.name, redirectUri)
            }
            state.setProxyURI(URI.create(redirectUri))
        }
        // Only proxied logins forward the client's requested scope; otherwise null is passed.
        val additionalScopes = if (state.isProxied) state.authParameters["scope"] as String? else null
        val startURI = api.getCodeFlow(authModule, state.landingUri, stateId, additionalScopes).getAuthUri()
        // Answers with 303 See Other pointing at the provider's authorization URI.
        return Response.seeOther(startURI).build()
    }

    override fun authenticate(credentials: ServletRequestCredentials): OAuth2UserDetails? {
        val request = credentials.request
        // A provider-reported error ends the login with an exception before any token request is
        // made.
        request.getParameter(ERROR)?.let {error ->
            throw OAuth2AuthenticationException.authorizationError(error, request.getParameter(ERROR_DESCRIPTION))
        }
        // Uses the same landing URI that start passed to the code flow.
        val token = api.getToken(authModule, credentials.state.landingUri, request.getParameter(CODE))
        val userDetails = api.getUserDetails(authModule, container, token)
        val state = credentials.state
        val proxyURI = state.proxyURI
        // Pass the access token on to the proxied client's redirect URI
        if (null != proxyURI) {
            val uriBuilder = UriBuilder.fromUri(proxyURI)
            val stateParam = state.authParameters["state"] as String?
            if (null != stateParam) {
                // The client's original state value is echoed back so the client can match the
                // response to its request.
                uriBuilder.queryParam("state", stateParam)
            }
            uriBuilder.queryParam("access_token", token)
            state.setProxyURI(uriBuilder.build())
        }
        return userDetails
    }

    /**
     * Returns null when the callback has no state parameter.
     */
    override fun restoreState(request: HttpServletRequest): String? {
        return request.getParameter(STATE)
    }

    override fun getReturnUri(authUrl: AuthUrl): URI {
        return URI.create(authModule.getRedirectUri(authUrl))
    }
}
