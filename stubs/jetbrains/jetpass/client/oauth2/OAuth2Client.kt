// Stand-in for Hub's OAuth 2.0 client library: a provider's endpoints over a JAX-RS client
package jetbrains.jetpass.client.oauth2

import java.net.URI
import javax.ws.rs.client.Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow

class OAuth2Client(val client: Client, val authURI: URI, val tokenURI: URI) {
    fun codeFlow() = OAuth2CodeFlow.Builder(this)

    class OAuth2ClientBuilder(private val client: Client) {
        private var authURI: String? = null
        private var tokenURI: String? = null

        fun authURI(uri: String?) = apply { authURI = uri }
        fun tokenURI(uri: String) = apply { tokenURI = uri }
        fun build() = OAuth2Client(client, URI.create(authURI), URI.create(tokenURI))
    }

    companion object {
        fun builder(client: Client) = OAuth2ClientBuilder(client)
    }
}
