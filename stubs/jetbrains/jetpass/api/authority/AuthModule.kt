// Stand-in for Hub's API types of auth modules and user details
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.authority.profile.EmailContact

interface AuthModule {
    val id: String?
    val name: String?
    val serverUrl: String?
    val disabled: Boolean?
}

interface ExternalOAuth2Module : AuthModule {
    val clientId: String?
    val clientSecret: String?
}

interface UserDetails {
    val email: EmailContact?
    val authModule: AuthModule?
}
