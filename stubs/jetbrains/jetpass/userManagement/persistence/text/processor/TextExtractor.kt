// Stand-in for Hub's search text extraction: the text indexed for an entity
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class TextExtractorBuilder<T : XdEntity> {
    val properties = mutableListOf<KProperty1<T, String?>>()

    fun prop(property: KProperty1<T, String?>) {
        properties += property
    }
}

class TextExtractor<T : XdEntity>(val entityType: XdEntityType<T>, private val properties: List<KProperty1<T, String?>>) {
    fun extract(entity: T) = properties.mapNotNull { it.get(entity) }.joinToString(" ")
}

fun <T : XdEntity> buildTextExtractor(entityType: XdEntityType<T>, init: TextExtractorBuilder<T>.() -> Unit) =
    TextExtractor(entityType, TextExtractorBuilder<T>().apply(init).properties)
