// Stand-in for Hub's persistent entities: plain in-memory DNQ entities with the members the module uses
package jetbrains.jetpass.userManagement.persistence.dnq

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUUIDObjectNaturalEntityType<out T : XdEntity>(entityType: String) : XdEntityType<T>(entityType)

// an absolute http(s) URL; placeholders such as <picture-id> may stand in it
fun PropertyConstraintBuilder<*, String?>.urlext() = check("is not a URL") {
    it == null || runCatching { URL(it).run { protocol in listOf("http", "https") && host.isNotEmpty() } }.getOrDefault(false)
}

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUser>("User")

    var login by xdRequiredStringProp(trimmed = true)
    var visibleName by xdStringProp(trimmed = true)
}

class XdService(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdService>("Service") {
        fun resolve(clientId: String?) = all().asSequence().firstOrNull { it.clientId == clientId }
    }

    var clientId by xdRequiredStringProp()
    var name by xdStringProp()
    var trusted by xdBooleanProp()
    var redirectUris by xdStringProp() // separated by spaces

    fun matchesRedirectUri(uri: String) = uri in redirectUris.orEmpty().split(' ')
}

class XdFile(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdFile>("File")

    var mimeType by xdStringProp()
    var content by xdStringProp() // Base64

    // scales the image down to fit the bounds
    fun resize(maxWidth: Int, maxHeight: Int) {
        val image = ImageIO.read(Base64.getDecoder().decode(content).inputStream()) ?: return
        val scale = minOf(maxWidth.toDouble() / image.width, maxHeight.toDouble() / image.height)
        if (scale >= 1) return
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null) }.dispose()
        content = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray())
        mimeType = "image/png"
    }
}

class XdURLAvatar(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdURLAvatar>("URLAvatar")

    var url by xdStringProp()
    var user by xdLink0_1(XdUser)

    @Suppress("UNUSED_PARAMETER")
    fun getAvatarURL(width: Int?, height: Int?) = url
}

class XdEmailContact(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdEmailContact>("EmailContact")

    var email by xdStringProp(trimmed = true)
    var verified by xdBooleanProp()
}

abstract class XdBaseUserDetails(entity: Entity) : XdEntity(entity) {
    var authSetting by xdLink0_1(XdAuthModule)
    var email by xdLink0_1(XdEmailContact)
    var user by xdLink0_1(XdUser)

    fun init(authSetting: XdAuthModule, emailContact: EmailContact?, verified: Boolean) {
        this.authSetting = authSetting
        emailContact?.let { createOrUpdateEmailContact(it.email, verified) }
    }

    fun createOrUpdateEmailContact(address: String?, verified: Boolean?) {
        val contact = email ?: XdEmailContact.new().also { email = it }
        contact.email = address
        verified?.let { contact.verified = it }
    }

    open fun getAvatar(): XdURLAvatar? = null
}
