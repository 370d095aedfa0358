// Stand-in for Hub's REST serializer: reads a REST body into its JSON class, writes an item of the API type
package jetbrains.jetpass.rest.api.serialization.impl

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KFunction

class InheritedJSONSerializer<API : Any, JSON : API>(private val apiClass: Class<API>, private val jsonClass: Class<JSON>) {
    private val defaultFields = mutableSetOf("id")

    // the fields written when none are asked for, named by their setters
    fun selectByDefault(vararg setters: KFunction<*>) {
        setters.mapTo(defaultFields) { it.name.removePrefix("set").replaceFirstChar(Char::lowercaseChar) }
    }

    fun read(json: String): JSON = mapper.readValue(json, jsonClass)

    // fields null: all of them
    fun write(item: API, fields: Collection<String>? = defaultFields): String {
        val node = mapper.readTree(mapper.writerFor(apiClass).writeValueAsString(item)) as ObjectNode
        fields?.let { node.retain(it) }
        return mapper.writeValueAsString(node)
    }

    companion object {
        @Suppress("DEPRECATION")
        private val mapper = jacksonObjectMapper()
            .configure(MapperFeature.USE_STATIC_TYPING, true)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
