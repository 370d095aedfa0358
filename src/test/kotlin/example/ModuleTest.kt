/*
 * Exercises changes to the shared example Hub's OAuth 2.0 module: JSON updates through
 * hub.applyModule, refusal of bad bodies, settings required when enabling, icon storage and a data
 * migration. Assertions read the stored module after each update. Tests that change a value other
 * tests rely on set it back.
 */
package example

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.auth.module.oauth2.dnq.migration.UpdateDefaultEmailVerificationStatus
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.plugin.OAuth2AuthModuleProvider
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2authmoduleJSON
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.migration.FixUserGroupResourceHomeURL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.dnq.query.asSequence

class ModuleTest {
    /**
     * A getter rather than a stored value, so every use reads hub.module afresh.
     */
    private val module get() = hub.module!!

    @Test
    fun `an admin's JSON updates the module, which reads back as REST JSON`() {
        val json = hub.applyModule("""{"userNamePath": "profile/display"}""")
        // The untouched userIdPath still reads "id", so fields missing from the body keep their
        // values. The JSON itself is the failure message.
        assertTrue(""""userNamePath":"profile/display"""" in json && """"userIdPath":"id"""" in json, json)
        assertEquals("profile/display", module.userNamePath)
        // Puts profile/name back, since later tests share this module.
        hub.applyModule("""{"userNamePath": "profile/name"}""")
    }

    @Test
    fun `a rejected module stores nothing`() {
        // Each body fails one check: a double space in the scope, a relative token URL, an empty
        // path segment, an empty user id path. The third also carries a valid rename.
        for (bad in listOf("""{"scope": "openid  profile"}""", """{"tokenUrl": "token"}""",
                """{"userEmailPath": "a//b", "name": "Renamed"}""", """{"userIdPath": ""}""")) {
            assertFailsWith<IllegalArgumentException>(bad) { hub.applyModule(bad) }
        }
        // The rename from the third body was not kept, so a refused body stores none of its
        // fields.
        assertEquals("Example provider", module.name)
        // The single-spaced scope stays as it was, unlike the refused double-spaced one.
        assertEquals("openid profile", module.scope)
        assertEquals("id", module.userIdPath)
    }

    @Test
    fun `a module that gets enabled needs its OAuth 2_0 settings`() {
        val provider = hub.context.getBean(OAuth2AuthModuleProvider::class.java)
        val item = Oauth2authmoduleJSON().apply { setName("Incomplete"); setDisabled(false) }
        val count = XdOAuth2AuthModule.all().entities.size
        // The exception must leave the transaction block, so creating the entity and updating it
        // share one transaction.
        val e = assertFailsWith<NullPropertyException> {
            legacyTransactional { provider.createEntity(item).also { provider.updateEntity(it, item) } }
        }
        assertEquals("scope", e.propertyName)
        // The unchanged count shows the half-made module was not stored.
        assertEquals(count, XdOAuth2AuthModule.all().entities.size)
    }

    @Test
    fun `an icon is scaled to fit 128x128 unless SVG, and the same icon keeps the stored file`() {
        // A blank 300x150 PNG, sent as a Base64 data URI.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 150, BufferedImage.TYPE_INT_ARGB), "png", it) }
        val icon = """{"iconUrl": "data:image/png;base64,${Base64.getEncoder().encodeToString(png.toByteArray())}"}"""
        hub.applyModule(icon)
        val stored = module.buttonFile!!
        // Fitting 300x150 into 128x128 takes the smaller ratio, min(128/300, 128/150) ≈ 0.427,
        // which gives 128x64.
        assertEquals(128 to 64, ImageIO.read(Base64.getDecoder().decode(stored.content).inputStream()).run { width to height })
        val files = XdFile.all().entities.size
        hub.applyModule(icon)
        // Sending the same icon again keeps the stored file object and adds no new file.
        assertSame(stored, module.buttonFile)
        assertEquals(files, XdFile.all().entities.size)
        val svg = "data:image/svg+xml;base64,PHN2Zy8+"
        hub.applyModule("""{"iconUrl": "$svg"}""")
        // An SVG data URI comes back exactly as sent, with no scaling or conversion.
        assertEquals(svg, module.iconUrl)
    }

    @Test
    fun `the migration marks the modules of providers that verify e-mail addresses, after Hub's own`() {
        val migration = hub.context.getBean(UpdateDefaultEmailVerificationStatus::class.java)
        // Runs after FixUserGroupResourceHomeURL.
        assertSame(hub.context.getBean(FixUserGroupResourceHomeURL::class.java), migration.previousMigration)
        val (gitlab, other) = legacyTransactional {
            // Only the first URL is GitLab's authorize URL as it stands. The second adds a path
            // segment and must stay unmarked.
            listOf("https://gitlab.com/oauth/authorize", "https://gitlab.com/oauth/authorize/other")
                .map { url -> XdOAuth2AuthModule.new("Migrated", url).apply { disabled = true } }
        }
        // Runs a fresh instance directly, not the bean.
        UpdateDefaultEmailVerificationStatus().run()
        assertTrue(gitlab.isEmailVerifiedByDefault)
        assertEquals(false, other.isEmailVerifiedByDefault)
        assertEquals(false, module.isEmailVerifiedByDefault)
        // Exactly one module in the whole store is marked, including any modules that other tests
        // created.
        assertTrue(XdOAuth2AuthModule.all().asSequence().count { it.isEmailVerifiedByDefault } == 1)
    }
}
