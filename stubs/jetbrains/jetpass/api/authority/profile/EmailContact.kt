// Stand-in for Hub's API type of an e-mail address
package jetbrains.jetpass.api.authority.profile

interface EmailContact {
    val email: String?
    val isVerified: Boolean?
}
