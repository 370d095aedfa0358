// Stand-in for Hub's user duplicate search: plugins name the algorithms, Hub runs them
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

interface FindUserDuplicatesAlgorithm

abstract class FindUserDuplicatesPlugin {
    abstract val name: String
    abstract val algorithms: List<FindUserDuplicatesAlgorithm>
}

abstract class FindDuplicateAuthSettingAlgorithm(val authModule: XdAuthModule) : FindUserDuplicatesAlgorithm

class FindDuplicateAuthSettingEmailAlgorithm(authModule: XdAuthModule) : FindDuplicateAuthSettingAlgorithm(authModule)

class FindDuplicateAuthSettingEmailUsernameAlgorithm(authModule: XdAuthModule) : FindDuplicateAuthSettingAlgorithm(authModule)
