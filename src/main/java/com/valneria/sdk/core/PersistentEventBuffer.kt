package com.valneria.sdk.core

import com.valneria.sdk.core.consent.ConsentData
import com.valneria.sdk.core.network.ValneriaInAppEventRequest
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

/**
 * Event queue of at most [capacity] entries, persisted to [Constants.EVENT_BUFFER_FILE_NAME] in
 * [dir]. Entries are matched by `event_uuid`.
 */
internal class PersistentEventBuffer(
    dir: File,
    capacity: Int,
    schedulePersist: (persist: () -> Unit) -> Unit
) : PersistentBuffer<ValneriaInAppEventRequest>(
    file = File(dir, Constants.EVENT_BUFFER_FILE_NAME),
    capacity = capacity,
    elementType = ValneriaInAppEventRequest::class.java,
    keyOf = { it.event_uuid },
    withRetryIncremented = { it.copy(retry_count = (it.retry_count ?: 0) + 1) },
    schedulePersist = schedulePersist
)

/**
 * Thread-safe FIFO queue of at most [capacity] entries, mirrored to [file] as a JSON array.
 *
 * Every mutation hands a persist to [schedulePersist], which runs it off the caller's thread. A
 * persist writes whatever the queue holds when it runs, so persists that run late or out of order
 * still leave the newest state on disk.
 *
 * Entries are matched by [keyOf], not by equality, since the retry count changes; an entry without
 * a key falls back to equality.
 */
internal open class PersistentBuffer<T : Any>(
    private val file: File,
    private val capacity: Int,
    private val elementType: Class<T>,
    private val keyOf: (T) -> String?,
    private val withRetryIncremented: (T) -> T,
    private val schedulePersist: (persist: () -> Unit) -> Unit
) {
    /** Guards [queue]. */
    private val lock = Any()

    /** Serialises disk reads and writes, so an older snapshot never lands after a newer one. */
    private val fileLock = Any()

    private val queue = ArrayDeque<T>()

    /**
     * Appends [element]. Returns false, dropping [element], when the queue already holds
     * [capacity] entries.
     */
    fun add(element: T): Boolean {
        synchronized(lock) {
            if (queue.size >= capacity) return false
            queue.addLast(element)
        }
        schedulePersist(::persist)
        return true
    }

    /** The oldest entry, or null when the queue is empty. */
    fun peek(): T? = synchronized(lock) { queue.firstOrNull() }

    /** Removes the entry with the same key as [element]; does nothing when none is queued. */
    fun remove(element: T) {
        val removed = synchronized(lock) {
            val index = indexOf(element)
            if (index >= 0) queue.removeAt(index)
            index >= 0
        }
        if (removed) schedulePersist(::persist)
    }

    fun size(): Int = synchronized(lock) { queue.size }

    /** Drops every entry. */
    fun clear() {
        synchronized(lock) { queue.clear() }
        schedulePersist(::persist)
    }

    /** Replaces the entry with the same key as [element] by a copy whose retry count is one higher. */
    fun incrementRetryCount(element: T) {
        val replaced = synchronized(lock) {
            val index = indexOf(element)
            if (index >= 0) queue[index] = withRetryIncremented(queue[index])
            index >= 0
        }
        if (replaced) schedulePersist(::persist)
    }

    /**
     * Loads the stored entries in their order, at most [capacity] of them. The SDK calls this in
     * its init, before anything is queued. A missing or unreadable file counts as empty.
     */
    fun restore() {
        val stored = synchronized(fileLock) { read() }
        synchronized(lock) { queue.addAll(stored.take(capacity)) }
    }

    private fun indexOf(element: T): Int {
        val key = keyOf(element) ?: return queue.indexOf(element)
        return queue.indexOfFirst { keyOf(it) == key }
    }

    private fun persist() {
        synchronized(fileLock) {
            val snapshot = synchronized(lock) { queue.toList() }
            try {
                val tmp = File(file.path + ".tmp")
                tmp.writeText(gson.toJson(snapshot))
                if (!tmp.renameTo(file)) {
                    file.delete()
                    if (!tmp.renameTo(file)) ASLogger.error("Could not write ${file.name}")
                }
            } catch (e: Exception) {
                ASLogger.error("Could not write ${file.name}: ${e.message}")
            }
        }
    }

    private fun read(): List<T> {
        if (!file.exists()) return emptyList()
        return try {
            val listType = TypeToken.getParameterized(List::class.java, elementType).type
            gson.fromJson<List<T?>>(file.readText(), listType)?.filterNotNull() ?: emptyList()
        } catch (e: Exception) {
            ASLogger.warn("Ignoring unreadable ${file.name}: ${e.message}")
            emptyList()
        }
    }

    private companion object {
        /**
         * Untyped numbers (in `event_value` and `payload`) read back as Long when integral,
         * otherwise as Double.
         */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(ConsentData::class.java, ConsentDataAdapter)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create()
    }
}

/**
 * Writes a [ConsentData] with all fields of its subclass, and reads it back by the `type` field
 * every subclass writes. An unknown type fails the read, so the whole file is ignored.
 */
private object ConsentDataAdapter : JsonSerializer<ConsentData>, JsonDeserializer<ConsentData> {
    override fun serialize(
        src: ConsentData,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement = context.serialize(src, src.javaClass)

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): ConsentData {
        val subclass = when (val type = json.asJsonObject.get("type")?.asString) {
            "manual" -> ConsentData.Manual::class.java
            "tcf" -> ConsentData.TCF::class.java
            "gpp" -> ConsentData.GPP::class.java
            else -> throw JsonParseException("Unknown consent type: $type")
        }
        return context.deserialize(json, subclass)
    }
}
