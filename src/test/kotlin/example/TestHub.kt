package example

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

// one example Hub for all tests, on free ports, with the sample module applied
val hub by lazy { ExampleHub(File("example")).apply { applyModule(File("example/module.json").readText()) } }

/**
 * One client serves all requests. It never follows redirects, so the tests read Location
 * themselves.
 */
private val http = HttpClient.newHttpClient()

fun get(url: String): HttpResponse<String> = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

fun HttpResponse<String>.location() = headers().firstValue("Location").get()

// a browser's sign-in: Hub's /login, the provider's authorization, back to Hub's return URL
fun signIn(query: String = "", login: String = "alice"): HttpResponse<String> {
    val authorize = get("${hub.url}/login?$query")
    // Anything but a redirect to the provider is Hub's own answer, returned as is.
    if (authorize.statusCode() != 303) return authorize
    // The provider picks the user by the login query parameter, then redirects to Hub's return
    // URL.
    return get(get(authorize.location() + "&login=$login").location())
}
