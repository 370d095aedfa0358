// Stand-in for Hub's OAuth 2.0 client library: how the client authenticates, and the token it gets
package jetbrains.jetpass.client.oauth2.token

object OAuth2TokenFlow {
    enum class ClientAuth { FORM, HEADER }

    class Token(val rawToken: String)
}
