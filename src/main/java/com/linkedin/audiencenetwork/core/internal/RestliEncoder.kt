/*
 * Turns a JSON tree into a Rest.li-style string by recursive descent over the overloaded encode
 * functions. Primitives are URL-encoded, arrays become List(...), and objects become
 * (key:value,...) with keys URL-encoded too. getEncodedValue is the entry point; any exception, or
 * a null from encode, yields ''.
 */
package com.linkedin.audiencenetwork.core.internal

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A serializer/encoder for generating RestLi ID strings from [JsonElement]s.
 *
 */

object RestliEncoder {
    private const val restliUrlEmptyString = "''"
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"

    /**
     * Results in a String with format of restli compound keys. Format: `List((key:value))`.
     */
    fun getEncodedValue(value: JsonElement): String {
        // Example: {"a":[1,"x y"]} encodes to (a:List(1,x+y)), because the space becomes "+".
        return try {
            encode(value)
        } catch (e: Exception) {
            null
        } ?: restliUrlEmptyString
    }

    /**
     * Form encoding escapes ':', ',', '(' and ')' inside keys and values, so content cannot be
     * mistaken for the separators added around it.
     */
    private fun encode(stringToEncode: String) = URLEncoder.encode(stringToEncode, "UTF-8")

    /**
     * Encodes a JSON element; returns null for unsupported element types.
     */
    private fun encode(element: JsonElement): String? {
        return when (element) {
            is JsonPrimitive -> {
                encode(element.content)
            }
            is JsonArray -> {
                encode(element.toList())
            }
            is JsonObject -> {
                encode(element.toMap())
            }
            else -> return null
        }
    }

    /**
     * Entries follow the map's iteration order; an empty object gives "()".
     */
    private fun encode(map: Map<String, JsonElement>): String {
        return map.map {
            listOf(encode(it.key), restliUrlKeyValueSeparator, encode(it.value)).joinToString("")
        }.joinToString(restliUrlParamSeparator, restliUrlObjectStart, restliUrlObjectEnd)
    }

    /**
     * An empty array gives "List()".
     */
    private fun encode(list: List<JsonElement>): String {
        return list.map {
            encode(it)
        }.joinToString(restliUrlParamSeparator, restliUrlListDeclaration + restliUrlObjectStart, restliUrlObjectEnd)
    }
}
