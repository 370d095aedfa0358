@file:JvmName("XdOAuth2AuthModuleKt")

package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

private val webTargetCache: WebTargetCache by bean()
private val daoContainer: JetPassDAOContainer by bean()
