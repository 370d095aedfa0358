// Stand-in for Hub's data-URI helpers of stored files
package jetbrains.jetpass.userManagement.persistence

import java.io.InputStream
import java.util.Base64
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

fun XdFile.toDataURI() = "data:$mimeType;base64,$content"

fun InputStream?.toDataURI(mimeType: String) = this?.use { "data:$mimeType;base64," + Base64.getEncoder().encodeToString(it.readBytes()) }

// a new XdFile, or null when the string is not a Base64 data URI
fun String.fromDataURI(): XdFile? {
    val match = Regex("data:([^;,]+);base64,(.*)").matchEntire(this) ?: return null
    return XdFile.new {
        mimeType = match.groupValues[1]
        content = match.groupValues[2]
    }
}
