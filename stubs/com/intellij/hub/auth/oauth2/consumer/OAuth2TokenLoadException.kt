// Stand-in for Hub's OAuth 2.0 client: the provider refused a token
package com.intellij.hub.auth.oauth2.consumer

class OAuth2TokenLoadException(val error: String, val description: String?) : RuntimeException(error)
