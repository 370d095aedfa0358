// Stand-in for Hub's refusal of an OAuth client
package com.intellij.hub.auth

class OAuthClientValidationException(message: String) : RuntimeException(message) {
    companion object {
        fun unknownService(clientId: String?) = OAuthClientValidationException("Unknown service [$clientId]")

        fun unregisteredRedirectURI(serviceName: String?, redirectUri: String) =
            OAuthClientValidationException("Redirect URI [$redirectUri] is not registered for service [$serviceName]")
    }
}
