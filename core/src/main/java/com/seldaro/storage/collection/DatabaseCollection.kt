/*
 * Every operation reads the whole file into memory and works on that list, and writes then rewrite
 * the file. File access is serialized by a lock held in the companion, so the fresh instance that
 * each table class creates per call still shares it. Documents are matched by their id field,
 * which makes insertAll an upsert. Queries compare primitive fields by their text form and decode
 * the results outside the lock.
 */
package com.seldaro.storage.collection

import com.seldaro.core.model.BaseEntity
import com.seldaro.core.network.AppJson
import com.seldaro.storage.storageDir
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * DatabaseCollection
 *
 * Local document store: one JSON file per model type (named from the serializer's
 * serial name) in the storage folder, holding an array of objects. Every call is
 * finished when it returns; callbacks run before the return.
 */
class DatabaseCollection {

    fun <T : BaseEntity> insert(model: T, serializer: KSerializer<T>) {
        insertAll(listOf(model), serializer)
    }

    fun <T : BaseEntity> insertAll(models: List<T>, serializer: KSerializer<T>) {
        // A model whose id is already stored replaces that document in place, otherwise it is
        // appended. Two models with the same id in one batch leave only the later one.
        synchronized(lock) {
            val file = fileFor(serializer)
            val documents = read(file)
            for (model in models) {
                val document = AppJson.json.encodeToJsonElement(serializer, model).jsonObject
                val index = documents.indexOfFirst { idOf(it) == model.id }
                if (index >= 0) documents[index] = document else documents.add(document)
            }
            // The whole array is rewritten on every insert, so the cost grows with the file size,
            // not with the batch size.
            file.writeText(AppJson.json.encodeToString(JsonArray.serializer(), JsonArray(documents)))
        }
    }

    fun <T : BaseEntity> findAll(
        query: Map<String, Any?>,
        serializer: KSerializer<T>,
        callback: (List<T>) -> Unit
    ) {
        // Only the read is locked, so filtering, decoding and the callback all run without holding
        // the lock.
        val documents = synchronized(lock) { read(fileFor(serializer)) }
        // Each query entry must match; {"businessId" to "b1"} keeps the documents whose businessId
        // reads "b1", and an empty map keeps all documents.
        val found = documents
            .filter { document -> query.all { (key, value) -> matches(document[key], value) } }
            .map { AppJson.json.decodeFromJsonElement(serializer, it) }
        callback(found)
    }

    fun <T : BaseEntity> findOne(
        id: String,
        serializer: KSerializer<T>,
        callback: (T) -> Unit
    ) {
        // When no document has this id, the method returns without calling the callback at all.
        val document = synchronized(lock) { read(fileFor(serializer)) }.firstOrNull { idOf(it) == id } ?: return
        callback(AppJson.json.decodeFromJsonElement(serializer, document))
    }

    private fun fileFor(serializer: KSerializer<*>): File =
        File(storageDir(), "${serializer.descriptor.serialName}.json")

    private fun read(file: File): MutableList<JsonObject> {
        // A missing file reads as an empty list; a file that is not a JSON array of objects throws
        // instead.
        if (!file.exists()) return mutableListOf()
        return AppJson.json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }.toMutableList()
    }

    private fun idOf(document: JsonObject): String {
        val id = document["id"]
        // A missing, null or non-primitive id reads as an empty string, and a numeric id reads as
        // its text.
        return if (id is JsonPrimitive && id !is JsonNull) id.content else ""
    }

    private fun matches(element: Any?, value: Any?): Boolean {
        if (value == null) return element == null || element is JsonNull
        // The comparison is by text, so the value 5 matches both the JSON number 5 and the string
        // "5". A null value matches only an absent or null field.
        return element is JsonPrimitive && element !is JsonNull && element.content == value.toString()
    }

    companion object {
        private val lock = Any()
    }
}
