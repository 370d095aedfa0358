/*
 * Builds authentication failures for the OAuth 2.0 flow, each with a fixed error code, a readable
 * message and either a parameter map or a cause, all passed on to AuthenticationException.
 * Companion factories cover provider authorization errors, failed token exchange, failed user-info
 * fetch and a user ID path that matched nothing.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.client

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class OAuth2AuthenticationException : AuthenticationException {

    constructor(code: String, message: String, params: Map<String, String>? = null) : super(
            code, message, params)

    constructor(code: String, message: String, cause: Throwable) : super(
            code, message, cause)

    companion object {

        fun authorizationError(code: String, description: String?): OAuth2AuthenticationException {
            // E.g. code "access_denied" with description "user refused" gives message
            // "access_denied: user refused" and params with both keys; a null description leaves
            // the bare code and only the "code" key.
            return OAuth2AuthenticationException(
                    "oauth2-authorization-error",
                    code + description?.let { ": $it" }.orEmpty(),
                    description?.let { mapOf("code" to code, "description" to it) } ?: mapOf("code" to code))
        }

        fun cantLoadToken(e: OAuth2TokenLoadException): OAuth2AuthenticationException {
            // Formats the token error and description the same way as authorizationError and keeps
            // the exception as cause.
            return OAuth2AuthenticationException(
                    "oauth2-token-exchange-failed",
                    e.error + e.description?.let { ": $it" }.orEmpty(),
                    e)
        }

        fun cantFetchUser(e: Exception): OAuth2AuthenticationException {
            return OAuth2AuthenticationException(
                    "oauth2-connect-user-fetch",
                    "Cannot get OAuth 2.0 user info",
                    e)
        }

        // Form without a cause; the reason is appended to the fixed message.
        fun cantFetchUser(message: String): OAuth2AuthenticationException {
            return OAuth2AuthenticationException(
                    "oauth2-connect-user-fetch",
                    "Cannot get OAuth 2.0 user info: $message")
        }

        // The path also goes into params under "path"; getUserDetails passes an empty string when
        // no path is configured.
        fun cantGetUserId(path: String): OAuth2AuthenticationException {
            return OAuth2AuthenticationException(
                    "oauth2-connect-user-fetch-wrong-userid-path",
                    "An external ID that identifies a user was not found. " +
                            "Please verify that the path [$path] points to the field that stores the correct value.",
                    mapOf("path" to path))
        }
    }
}
