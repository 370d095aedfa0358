// Stand-in for Hub's OAuth 2.0 client library: the authorization code flow (RFC 6749, 4.1)
package jetbrains.jetpass.client.oauth2.auth

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import javax.ws.rs.client.Entity
import javax.ws.rs.core.Form
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow

class OAuth2CodeFlow(
    private val client: OAuth2Client,
    private val scope: String?,
    private val state: String?,
    private val redirectUri: URI?,
    private val clientId: String?
) {
    fun getAuthUri(): URI {
        val params = listOf("response_type" to "code", "client_id" to clientId, "redirect_uri" to redirectUri?.toString(), "scope" to scope, "state" to state)
            .filter { it.second != null }
            .joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
        val authURI = client.authURI.toString()
        return URI.create(authURI + (if ('?' in authURI) "&" else "?") + params)
    }

    val codeHandler get() = CodeHandler()

    inner class CodeHandler {
        // posts the code to the token URL, the client secret in the form or in a Basic header
        fun exchange(clientSecret: String, code: String, codeVerifier: String?, clientAuth: OAuth2TokenFlow.ClientAuth): OAuth2TokenFlow.Token {
            val form = Form("grant_type", "authorization_code").param("code", code)
            redirectUri?.let { form.param("redirect_uri", it.toString()) }
            codeVerifier?.let { form.param("code_verifier", it) }
            val request = client.client.target(client.tokenURI).request(MediaType.APPLICATION_JSON_TYPE)
            if (clientAuth == OAuth2TokenFlow.ClientAuth.FORM) {
                form.param("client_id", clientId).param("client_secret", clientSecret)
            } else {
                request.header(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray()))
            }
            val response = request.post(Entity.form(form))
            val json = ObjectMapper().readTree(response.readEntity(String::class.java))
            return json["access_token"]?.takeIf { response.status == 200 }?.let { OAuth2TokenFlow.Token(it.asText()) }
                ?: throw OAuth2TokenLoadException(json["error"]?.asText() ?: "HTTP ${response.status}", json["error_description"]?.asText())
        }
    }

    class Builder(private val client: OAuth2Client) {
        private var scope: String? = null
        private var state: String? = null
        private var redirectUri: URI? = null
        private var clientId: String? = null

        fun addEncodedScope(scope: String) = apply { this.scope = listOfNotNull(this.scope, scope).joinToString(" ") }
        fun state(state: String?) = apply { this.state = state }
        fun redirectUri(uri: URI) = apply { redirectUri = uri }
        fun clientId(clientId: String?) = apply { this.clientId = clientId }
        fun build() = OAuth2CodeFlow(client, scope, state, redirectUri, clientId)
    }
}
