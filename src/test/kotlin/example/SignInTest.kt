/*
 * Drives whole browser sign-ins through the signIn helper against the example Hub and its
 * provider. The tests check mapped user details, 401 answers, linking to Hub users, and proxied
 * sign-ins for a registered service. Answers are read as JSON bodies or Location headers. The test
 * that changes the shared module restores it in a finally block.
 */
package example

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SignInTest {
    /**
     * Registered for example-service, since the proxied sign-in to it succeeds, and also given to
     * the untrusted service created below.
     */
    private val callback = "http://localhost:9999/callback"

    @Test
    fun `sign-in maps the user info by the module's paths`() {
        val authorize = get("${hub.url}/login").location()
        // Hub's login redirects to the provider's authorize URL with client id hub; the scope is
        // not checked here.
        assertTrue(authorize.startsWith("${hub.provider.url}/authorize?response_type=code&client_id=hub&redirect_uri="), authorize)
        val details = ObjectMapper().readTree(signIn().body())["details"]
        assertEquals("1001", details["identifier"].asText())
        assertEquals("Alice Liddell", details["fullName"].asText())
        assertEquals("alice@example.com", details["email"]["email"].asText())
        assertEquals(true, details["email"]["isVerified"].asBoolean())
        assertEquals("${hub.provider.url}/avatars/alice.png", details["avatar"].asText())
        // Another login gets another identifier, so the id comes from the signed-in user's info.
        assertEquals("1004", ObjectMapper().readTree(signIn(login = "carol").body())["details"]["identifier"].asText())
    }

    @Test
    fun `a provider's error, a refused token and a missing user id answer 401`() {
        // The provider's refusal reaches the body as prefix, error code and description.
        assertEquals("oauth2-authorization-error: access_denied: unknown login", signIn(login = "nobody").body())
        try {
            hub.applyModule("""{"isFormClientAuth": true}""") // the provider takes the client secret in a header only
            assertEquals("oauth2-token-exchange-failed: invalid_client", signIn().body())
            hub.applyModule("""{"isFormClientAuth": false, "userIdPath": "profile/id"}""")
            // Only the start of the body is fixed.
            signIn().run { assertEquals(401, statusCode()); assertTrue(body().startsWith("oauth2-connect-user-fetch-wrong-userid-path"), body()) }
        } finally {
            // Restores both settings even when an assertion fails, so other tests get a working
            // module.
            hub.applyModule("""{"isFormClientAuth": false, "userIdPath": "id"}""")
        }
    }

    @Test
    fun `sign-in links a Hub user, new, then the same by id, then the same by verified e-mail`() {
        val bob = user("bob")
        // The login has underscores where the visible name has spaces, as LoginUtils.fix turns
        // each run of white space into "_".
        assertEquals("Bob_Smith", bob["login"].asText())
        assertEquals("Bob Smith", bob["visibleName"].asText())
        val alice = user("alice")
        // Counted once both users exist, so the repeat sign-ins below must create none.
        val users = XdUser.all().entities.size
        assertEquals(bob, user("bob"))
        // A different provider login ends up on Alice's Hub user.
        assertEquals(alice, user("alice-new"))
        assertEquals(users, XdUser.all().entities.size)
    }

    private fun user(login: String) = ObjectMapper().readTree(signIn(login = login).body())["user"]

    @Test
    fun `a proxied sign-in passes the token and state to the trusted service`() {
        val query = "client_id=example-service&redirect_uri=$callback&state=xyz&scope=repo"
        // The service's scope is added to the module's "openid profile", and the encoder writes
        // each space as "+".
        assertTrue("&scope=openid+profile+repo&" in get("${hub.url}/login?$query").location())
        val answer = signIn(query)
        assertEquals(303, answer.statusCode())
        // The state comes back unchanged, followed by the access token.
        assertTrue(answer.location().matches(Regex("$callback\\?state=xyz&access_token=[-0-9a-f]+")), answer.location())
    }

    @Test
    fun `a proxied sign-in is refused for an unknown or untrusted service and an unregistered redirect URI`() {
        // trusted is never set on this service.
        legacyTransactional { XdService.new { clientId = "untrusted"; redirectUris = callback } }
        assertEquals("Unknown service [nobody]", signIn("client_id=nobody&redirect_uri=$callback").body())
        assertEquals("Can't proxy token to untrusted service", signIn("client_id=untrusted&redirect_uri=$callback").body())
        signIn("client_id=example-service&redirect_uri=http://localhost:9999/other").run {
            assertEquals(400, statusCode())
            // The message names the service by its name, not its client id.
            assertEquals("Redirect URI [http://localhost:9999/other] is not registered for service [Example service]", body())
        }
    }
}
