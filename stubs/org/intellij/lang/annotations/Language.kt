// Stand-in for org.jetbrains:annotations' @Language
package org.intellij.lang.annotations

annotation class Language(val value: String)
