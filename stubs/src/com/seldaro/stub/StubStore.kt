// Stand-in for the Seldaro REST server: its in-memory collections and the seed data that no route creates.
package com.seldaro.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

/** Named collections of JSON documents, each with an `id`; filled first from [seedFile] when it exists. */
class StubStore(seedFile: File) {
    private val collections = mutableMapOf<String, MutableList<JsonObject>>()

    init {
        if (seedFile.isFile) {
            StubServer.json.parseToJsonElement(seedFile.readText()).jsonObject.forEach { (name, docs) ->
                (docs as JsonArray).forEach { insert(name, it.jsonObject) }
            }
        }
    }

    fun all(name: String): List<JsonObject> = collections[name].orEmpty().toList()

    fun find(name: String, id: String): JsonObject? = collections[name]?.firstOrNull { it.str("id") == id }

    /** The document [id] of [name], or a 404 rejection naming [what]. */
    fun require(name: String, id: String, what: String = name): JsonObject =
        find(name, id) ?: throw StubError(404, "not_found", "No $what with id '$id'")

    /** Stores [doc] in [name], with a new id when it has none, and gives it back as stored. */
    fun insert(name: String, doc: JsonObject): JsonObject {
        val stored = if (doc.str("id").isBlank()) doc.with("id" to JsonPrimitive(UUID.randomUUID().toString())) else doc
        collections.getOrPut(name) { mutableListOf() }.add(stored)
        return stored
    }

    /** Replaces the document of the same id in [name] by [doc]. */
    fun replace(name: String, doc: JsonObject): JsonObject {
        val list = collections.getOrPut(name) { mutableListOf() }
        val index = list.indexOfFirst { it.str("id") == doc.str("id") }
        if (index < 0) throw StubError(404, "not_found", "No $name with id '${doc.str("id")}'") else list[index] = doc
        return doc
    }

    fun remove(name: String, id: String): Boolean = collections[name]?.removeIf { it.str("id") == id } ?: false
}

/** The text of field [name], "" when absent or null. */
fun JsonObject.str(name: String): String = (this[name] as? JsonPrimitive)?.contentOrNull ?: ""

/** The number of field [name], 0 when absent. */
fun JsonObject.num(name: String): Double = str(name).toDoubleOrNull() ?: 0.0

/** The text of field [name]; a blank or missing one is a 400 rejection. */
fun JsonObject.required(name: String): String =
    str(name).ifBlank { throw StubError(400, "missing_field", "Field '$name' is required") }

/** This document with [fields] set (a null value removes nothing, it stores JSON null). */
fun JsonObject.with(vararg fields: Pair<String, JsonElement?>): JsonObject =
    JsonObject(this + fields.associate { (k, v) -> k to (v ?: JsonNull) })

/** The `{status: "SUCCESS", message, payload}` envelope of a successful answer. */
fun ok(payload: JsonElement, message: String = "OK"): JsonObject = buildJsonObject {
    put("status", "SUCCESS")
    put("message", message)
    put("payload", payload)
}

fun List<JsonObject>.toJson(): JsonArray = JsonArray(this)
