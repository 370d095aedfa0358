// Plays Hub's part for the OAuth 2.0 module: starts the provider stand-in and the module's Spring beans,
// runs the migrations, registers the trusted service, applies the admin's module JSON files and serves
// Hub's sign-in on localhost through Jetty
package example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.oauth2.dnq.dao.JetPassOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.dnq.dao.OAuth2UserDetailsSerializer
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.auth.module.oauth2.dnq.plugin.OAuth2AuthModuleProvider
import jetbrains.jetpass.auth.module.oauth2.dnq.rest.OAuth2AuthSerializerConfig
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.migration.Migration
import oauth2provider.OAuth2ProviderStandIn
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.AbstractHandler
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * Construction follows declaration order: the provider and Spring context start first, then Jetty
 * starts inside the server initializer so that url can read the bound port, and only then does
 * init run the migrations and save the service. A port of 0 lets the system pick a free one.
 */
class ExampleHub(dir: File, hubPort: Int = 0, providerPort: Int = 0) {
    val provider = OAuth2ProviderStandIn(File(dir, "provider.json"), providerPort)
    val context = AnnotationConfigApplicationContext("jetbrains.jetpass")
    private val moduleProvider = context.getBean(OAuth2AuthModuleProvider::class.java)
    private val detailsSerializer = context.getBean(OAuth2UserDetailsSerializer::class.java)
    private val serializers = context.getBean(OAuth2AuthSerializerConfig::class.java)
    private val mapper = ObjectMapper()
    /**
     * Sign-in states, keyed by the random id sent through the provider. An entry is removed when
     * its callback arrives, so each id can complete only one sign-in.
     */
    private val states = ConcurrentHashMap<String, State>()
    /**
     * Stays null until applyModule first returns. A first file that throws never reaches the
     * assignment, so module stays null.
     */
    var module: XdOAuth2AuthModule? = null
        private set
    private val server = Server(InetSocketAddress("localhost", hubPort)).apply {
        handler = object : AbstractHandler() {
            override fun handle(target: String, baseRequest: Request, request: HttpServletRequest, response: HttpServletResponse) {
                // Marking the request handled keeps Jetty from answering it with its own 404 after
                // serve has replied.
                baseRequest.isHandled = true
                serve(target, request, response)
            }
        }
        start()
    }
    val url = "http://localhost:${(server.connectors[0] as ServerConnector).localPort}"
    private val authUrl = AuthUrl(url)

    init {
        // Migrations run inside the constructor before anything is saved, so a failing migration
        // aborts construction.
        context.getBeansOfType(Migration::class.java).values.forEach { it.run() }
        val service = mapper.readTree(File(dir, "service.json"))
        legacyTransactional {
            XdService.new {
                // A field missing from service.json makes service[...] null, and the constructor
                // then throws.
                clientId = service["clientId"].asText()
                name = service["name"].asText()
                trusted = service["trusted"].asBoolean()
                redirectUris = service["redirectUris"].joinToString(" ") { it.asText() }
            }
        }
    }

    // the first file creates the module, each further one updates it; answers the module as REST JSON
    fun applyModule(json: String): String {
        val item = serializers.oauth2AuthModuleSerializer.read(json.replace("PROVIDER_URL", provider.url))
        // createEntity runs only when no module exists yet. updateEntity then runs in both cases,
        // so a new module also receives every field of item.
        module = legacyTransactional { (module ?: moduleProvider.createEntity(item)).also { moduleProvider.updateEntity(it, item) } }
        return serializers.oauth2AuthModuleSerializer.write(moduleProvider.wrapEntity(module!!), null)
    }

    // the Hub user of these details: found by the module's details, else a new one
    fun link(module: XdOAuth2AuthModule, details: OAuth2UserDetails): XdOAuth2UserDetails = legacyTransactional {
        (detailsSerializer.resolveUserDetails(details) as JetPassOAuth2UserDetails?)?.xd?.also { detailsSerializer.updateEntity(it, details) }
            ?: detailsSerializer.createEntity(details, module).apply {
                // Only newly created details get a new user, whose login comes from the module and
                // which is set up from the details in the same transaction. Resolved details keep
                // their user.
                user = XdUser.new { login = moduleProvider.getNewUserLogin(details) }.also { moduleProvider.setupNewUser(it, details) }
            }
    }

    private fun serve(target: String, request: HttpServletRequest, response: HttpServletResponse) {
        // Until a module has been applied, every path answers 404.
        val module = module ?: return reply(response, 404, "No OAuth 2.0 module")
        val handler = module.authenticationHandler
        try {
            when (target) {
                "/login" -> {
                    // Only the first value of each parameter is kept, so ?a=1&a=2 keeps a=1.
                    val state = State(handler.getReturnUri(authUrl), request.parameterMap.mapValues { it.value.first() })
                    // The state is stored under its id before start is called, so the callback can
                    // find it.
                    val stateId = UUID.randomUUID().toString().also { states[it] = state }
                    val answer = handler.start(request, state, stateId, authUrl)
                    response.status = answer.status
                    response.setHeader("Location", answer.location.toString())
                }
                // This path comes from the module's return URI. A request to /login is matched by
                // the branch above first.
                handler.getReturnUri(authUrl).path -> {
                    // restoreState reads the id back from the callback. Removing the entry makes
                    // each state single-use, so an unknown or replayed id gets 400.
                    val state = handler.restoreState(request)?.let(states::remove) ?: return reply(response, 400, "Unknown sign-in state")
                    // If authenticate returns null, the !! throws a NullPointerException, which
                    // the RuntimeException catch below turns into a 400 reply.
                    val details = link(module, handler.authenticate(ServletRequestCredentials(request, state))!!)
                    val proxyURI = state.proxyURI
                    // With a proxy URI in the state, the browser is sent there with 303. Otherwise
                    // the user and details are answered as JSON.
                    if (proxyURI != null) {
                        response.status = 303
                        response.setHeader("Location", proxyURI.toString())
                    } else {
                        val answer = mapper.createObjectNode()
                        // If the details have no user, both fields are written as JSON null.
                        answer.putObject("user").put("login", details.user?.login).put("visibleName", details.user?.visibleName)
                        answer.set<JsonNode>("details", mapper.readTree(serializers.oauth2UserDetailsSerializer.write(detailsSerializer.wrapEntity(details), null)))
                        reply(response, 200, answer.toString())
                    }
                }
                else -> reply(response, 404, "Not found")
            }
        } catch (e: AuthenticationException) {
            // This catch comes before the RuntimeException one, so authentication failures answer
            // 401 with their code.
            reply(response, 401, "${e.code}: ${e.message}")
        } catch (e: RuntimeException) {
            // The reply is a 400 whose body is the message, or empty when the exception has none.
            reply(response, 400, e.message.orEmpty())
        }
    }

    private fun reply(response: HttpServletResponse, status: Int, body: String) {
        response.status = status
        // The type is chosen by the first character, so JSON objects go out as application/json,
        // and messages such as "Not found" go out as text/plain.
        response.contentType = if (body.startsWith("{")) "application/json" else "text/plain"
        response.writer.write(body)
    }
}

// arguments: [Hub port] [provider port] [module JSON files...]
fun main(args: Array<String>) {
    // Ports default to 8080 and 8090. A port argument that is not a number throws
    // NumberFormatException before anything starts.
    val hub = ExampleHub(File("example"), args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8090)
    // Files are applied in order, so in the default pair the second file updates the module that
    // the first one created.
    args.drop(2).ifEmpty { listOf("example/module.json", "example/module-update.json") }.forEach { file ->
        println("== $file")
        // A rejected file prints its message, and the loop goes on to the next file.
        println(try { hub.applyModule(File(file).readText()) } catch (e: RuntimeException) { "rejected: ${e.message}" })
    }
    // curl -L follows the redirects to the provider and back to the callback.
    println("Provider stand-in: ${hub.provider.url}\nSign in: curl -L ${hub.url}/login")
}
