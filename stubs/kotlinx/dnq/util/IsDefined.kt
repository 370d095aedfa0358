// Stand-in for Xodus-DNQ's isDefined: whether the entity holds a value for the property
package kotlinx.dnq.util

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity

fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>) = entity.properties[property.name] != null
