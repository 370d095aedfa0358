@file:JvmName("XdOAuth2AuthModuleKt")

package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

internal val webTargetCache: WebTargetCache by bean()
internal val daoContainer: JetPassDAOContainer by bean()
