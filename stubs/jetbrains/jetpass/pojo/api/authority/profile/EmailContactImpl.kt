// Stand-in for Hub's e-mail POJO and login helpers
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

class EmailContactImpl(override val email: String?) : EmailContact {
    var verified: Boolean? = null
    override val isVerified get() = verified
}

object EmailUtils {
    fun getUsernameOrEmail(email: String) = email.substringBefore('@').ifEmpty { email }
}

object LoginUtils {
    // a login has no white space
    fun fix(login: String?) = login?.trim()?.replace(Regex("\\s+"), "_")
}
