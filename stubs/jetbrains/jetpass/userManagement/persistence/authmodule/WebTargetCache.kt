// Stand-in for Hub's WebTargetCache: one JAX-RS client per auth module
package jetbrains.jetpass.userManagement.persistence.authmodule

import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.springframework.stereotype.Component

@Component
class WebTargetCache {
    private val clients = ConcurrentHashMap<String, Client>()

    fun getOrCreateClient(authModule: XdAuthModule): Client = clients.getOrPut(authModule.uuid) { ClientBuilder.newClient() }
}
