// Stand-in for Hub's federated sign-in types
package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.api.authority.UserDetails

interface FederatedAuthenticationHandler<T : UserDetails> {
    fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response
    fun authenticate(credentials: ServletRequestCredentials): T?
    fun restoreState(request: HttpServletRequest): String?
    fun getReturnUri(authUrl: AuthUrl): URI
}

open class AuthenticationException : RuntimeException {
    val code: String
    val params: Map<String, String>?

    constructor(code: String, message: String, params: Map<String, String>?) : super(message) {
        this.code = code
        this.params = params
    }

    constructor(code: String, message: String, cause: Throwable) : super(message, cause) {
        this.code = code
        this.params = null
    }
}

// Hub's base URL, under which each module has its return URL
class AuthUrl(private val baseUrl: String) {
    fun getFederatedReturnURL(moduleId: String) = "$baseUrl/auth/$moduleId/return"
}

// a sign-in under way: where the provider returns to and the caller's parameters
class State(val landingUri: URI, val authParameters: Map<String, Any?>) {
    val isProxied get() = authParameters["client_id"] != null

    private var proxy: URI? = null
    val proxyURI: URI? get() = proxy
    fun setProxyURI(uri: URI) {
        proxy = uri
    }
}

class ServletRequestCredentials(val request: HttpServletRequest, val state: State)
