// Stand-in for an OAuth 2.0 provider such as GitHub or GitLab: a small JDK HTTP server on localhost
// serving one client and the accounts of a JSON file, each with the JSON documents of its user-info paths
package oauth2provider

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OAuth2ProviderStandIn(config: File, port: Int = 0) {
    private val json = ObjectMapper().readTree(config)
    private val client = json["client"]
    private val codes = ConcurrentHashMap<String, Pair<JsonNode, String?>>() // code: account, redirect URI
    private val tokens = ConcurrentHashMap<String, JsonNode>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val params = listOfNotNull(exchange.requestURI.rawQuery, body).flatMap { it.split('&') }.filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when (exchange.requestURI.path) {
            "/authorize" -> authorize(exchange, params)
            "/token" -> token(exchange, params)
            else -> {
                val account = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                val document = account?.get("documents")?.get(exchange.requestURI.path)
                when {
                    account == null -> respond(exchange, 401, """{"error":"invalid_token"}""")
                    document == null -> respond(exchange, 404, """{"error":"not_found"}""")
                    else -> respond(exchange, 200, document.toString())
                }
            }
        }
    }

    // the account named by the login parameter, the first by default
    private fun authorize(exchange: HttpExchange, params: Map<String, String>) {
        val redirectUri = params["redirect_uri"].orEmpty()
        val account = json["accounts"].firstOrNull { params["login"] in listOf(null, it["login"].asText()) }
        // The stub redirects straight back with a code, with none of the sign-in or consent pages
        // a real provider shows. It also ignores the scope parameter, so any token reads every
        // document of its account, whereas real providers limit a token to the granted scopes.
        val result = when {
            params["client_id"] != client["id"].asText() -> "error=unauthorized_client"
            account == null -> "error=access_denied&error_description=unknown+login"
            else -> "code=" + UUID.randomUUID().also { codes[it.toString()] = account to params["redirect_uri"] }
        }
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        exchange.responseHeaders.add("Location", redirectUri + (if ('?' in redirectUri) "&" else "?") + result + state)
        respond(exchange, 302, "")
    }

    // client credentials in the form or in a Basic header; "clientAuth" in the file may allow only one
    private fun token(exchange: HttpExchange, params: Map<String, String>) {
        val basic = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { Base64.getDecoder().decode(it).decodeToString().split(':', limit = 2) }
        val (id, secret) = basic ?: listOf(params["client_id"], params["client_secret"])
        val clientAuth = client["clientAuth"]?.asText()
        val grant = codes.remove(params["code"])
        when {
            id != client["id"].asText() || secret != client["secret"].asText() ||
                clientAuth == (if (basic == null) "header" else "form") -> respond(exchange, 401, """{"error":"invalid_client"}""")
            grant == null || grant.second != params["redirect_uri"] ->
                respond(exchange, 400, """{"error":"invalid_grant","error_description":"unknown code or redirect URI"}""")
            else -> {
                val token = UUID.randomUUID().toString().also { tokens[it] = grant.first }
                respond(exchange, 200, """{"access_token":"$token","token_type":"bearer"}""")
            }
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
