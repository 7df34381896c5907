/*
 * Implements SharedPreferences over a JSON file, keeping every value in an in-memory map that is
 * read on first access and guarded by the instance lock. Getters call load and convert what Gson
 * produced. An Editor gathers changes, and enqueue merges them into the map, posts change
 * callbacks to the main thread and hands a JSON snapshot to one shared background thread, which
 * writes it with AtomicFile. open returns one instance per absolute path, and pendingWrites keeps
 * load from undoing a write that is still in flight.
 */
package com.fentafen.data.local

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class CachePreferences(private val file: File) : SharedPreferences {
    private val gson = Gson()
    /**
     * Gson reads every JSON number back as a Double, so a stored 5 comes back as 5.0; the numeric
     * getters convert through Number for this reason.
     */
    private var values = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()
    private var loaded = false
    private var pendingWrites = 0

    private fun load() {
        // Reload when the file vanished, unless a write for it is still pending.
        if (loaded && (file.exists() || pendingWrites > 0)) return
        // A missing, unreadable or malformed file yields null here and so an empty map, never an
        // exception.
        val stored = runCatching {
            AtomicFile(file).openRead().use { stream ->
                stream.bufferedReader().use { reader ->
                    gson.fromJson<Map<String, Any?>>(
                        reader,
                        object : TypeToken<Map<String, Any?>>() {}.type,
                    )
                }
            }
        }.getOrNull()
        values = stored?.toMutableMap() ?: mutableMapOf()
        loaded = true
    }

    override fun getAll(): MutableMap<String, *> = synchronized(this) {
        load()
        // A copy is returned, so callers cannot change the shared map outside the lock.
        values.toMutableMap<String, Any?>()
    }

    override fun getString(key: String?, defValue: String?): String? = synchronized(this) {
        load()
        // A value of another type falls back to the default; a stored number asked for as a string
        // returns defValue.
        values[key] as? String ?: defValue
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        synchronized(this) {
            load()
            (values[key] as? Collection<*>)?.filterIsInstance<String>()?.toMutableSet()
                ?: defValues?.toMutableSet()
        }

    /**
     * toInt truncates, so a stored 3.7 reads as 3.
     */
    override fun getInt(key: String?, defValue: Int) = synchronized(this) {
        load()
        (values[key] as? Number)?.toInt() ?: defValue
    }

    override fun getLong(key: String?, defValue: Long) = synchronized(this) {
        load()
        (values[key] as? Number)?.toLong() ?: defValue
    }

    override fun getFloat(key: String?, defValue: Float) = synchronized(this) {
        load()
        (values[key] as? Number)?.toFloat() ?: defValue
    }

    override fun getBoolean(key: String?, defValue: Boolean) = synchronized(this) {
        load()
        values[key] as? Boolean ?: defValue
    }

    override fun contains(key: String?) = synchronized(this) {
        load()
        values.containsKey(key)
    }

    /**
     * Each editor has its own change map; shared state is touched only in enqueue.
     */
    override fun edit(): SharedPreferences.Editor = Editor()

    @Synchronized
    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        listener?.let(listeners::add)
    }

    @Synchronized
    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        listeners.remove(listener)
    }

    private inner class Editor : SharedPreferences.Editor {
        private val changes = mutableMapOf<String, Any?>()
        /**
         * The clear flag is applied before any put, whatever the call order, so clear() then
         * putInt("a", 1) still keeps a.
         */
        private var clear = false

        override fun putString(key: String?, value: String?) =
            apply { if (key != null) changes[key] = value }

        override fun putStringSet(key: String?, values: MutableSet<String>?) =
            apply { if (key != null) changes[key] = values?.toList() }

        override fun putInt(key: String?, value: Int) = apply { if (key != null) changes[key] = value }
        override fun putLong(key: String?, value: Long) = apply { if (key != null) changes[key] = value }
        override fun putFloat(key: String?, value: Float) = apply { if (key != null) changes[key] = value }
        override fun putBoolean(key: String?, value: Boolean) = apply { if (key != null) changes[key] = value }
        /**
         * A null entry marks removal, so putString(key, null) also removes the key.
         */
        override fun remove(key: String?) = apply { if (key != null) changes[key] = null }
        override fun clear() = apply { clear = true }

        // Applies the changes in memory, notifies listeners on the main thread and writes the file in the background.
        private fun enqueue(): Future<Boolean> = synchronized(this@CachePreferences) {
            load()
            // With clear, old keys are notified too: old {a, b} plus a put of c notifies a, b and
            // c, even if a value is unchanged.
            val keys = (if (clear) values.keys + changes.keys else changes.keys).toSet()
            if (clear) values.clear()
            changes.forEach { (key, value) ->
                if (value == null) values.remove(key) else values[key] = value
            }
            // The snapshot is taken under the lock, so later edits cannot change what this write
            // stores.
            val snapshot = gson.toJson(values)
            // The copy lets a callback register or unregister listeners without disturbing this
            // iteration.
            val listeners = listeners.toList()
            Handler(Looper.getMainLooper()).post {
                keys.forEach { key -> listeners.forEach { it.onSharedPreferenceChanged(this@CachePreferences, key) } }
            }
            // The count rises before submit and falls in the finally block, so it is lowered even
            // when the write fails.
            pendingWrites += 1
            writer.submit(Callable {
                try {
                    file.parentFile?.mkdirs()
                    val atomicFile = AtomicFile(file)
                    val stream = runCatching { atomicFile.startWrite() }.getOrNull() ?: return@Callable false
                    try {
                        stream.write(snapshot.toByteArray(Charsets.UTF_8))
                        atomicFile.finishWrite(stream)
                        true
                    } catch (e: Exception) {
                        // failWrite drops the partial data, and the previous file stays intact.
                        atomicFile.failWrite(stream)
                        false
                    }
                } finally {
                    synchronized(this@CachePreferences) { pendingWrites -= 1 }
                }
            })
        }

        /**
         * get() runs after enqueue has released the lock, which the writer's finally block needs.
         * Interruption or a failed task yields false.
         */
        override fun commit() = runCatching { enqueue().get() }.getOrDefault(false)
        override fun apply() { enqueue() }
    }

    companion object {
        /**
         * Filled by cachePreferences while it holds this map's lock; it maps the files-directory
         * path to the file actually chosen.
         */
        val targets = mutableMapOf<String, File>()
        /**
         * One instance per path means every caller shares the same map, lock and listeners.
         */
        private val instances = mutableMapOf<String, CachePreferences>()
        /**
         * A single thread runs writes in submission order, so the newest snapshot lands last.
         */
        private val writer = Executors.newSingleThreadExecutor()

        @Synchronized
        fun open(file: File): CachePreferences =
            instances.getOrPut(file.absolutePath) { CachePreferences(file) }
    }
}
