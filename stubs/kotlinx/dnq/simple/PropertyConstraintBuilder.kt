// Stand-in for Xodus-DNQ's property constraints: each is checked when the transaction ends
package kotlinx.dnq.simple

import kotlinx.dnq.XdEntity

class PropertyConstraintBuilder<R : XdEntity, T>(val entity: R) {
    val checks = mutableListOf<Pair<String, (T) -> Boolean>>()

    fun check(message: String, isValid: (T) -> Boolean) {
        checks += message to isValid
    }
}

fun PropertyConstraintBuilder<*, String?>.regex(pattern: Regex) =
    check("does not match $pattern") { it == null || pattern.matches(it) }

fun <R : XdEntity, T> PropertyConstraintBuilder<R, T>.requireIf(predicate: R.() -> Boolean) =
    check("is required") { !entity.predicate() || (it != null && it != "") }
