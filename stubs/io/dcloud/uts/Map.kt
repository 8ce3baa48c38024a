// Stand-in for the app runtime's script Map and Set (package io.dcloud.uts), written from the
// project's calls: insertion-ordered, numbers as keys by value, forEach(value, key) as in JavaScript.
package io.dcloud.uts

private fun normalizeKey(key: Any?): Any? = if (key is Number) jsNumber(key.toDouble()) else key

open class Map<K, V>() {
    private val entries = LinkedHashMap<Any?, Pair<K, V>>()

    constructor(pairs: UTSArray<UTSArray<*>>) : this() {
        @Suppress("UNCHECKED_CAST")
        for (pair in pairs) set(pair[0] as K, pair[1] as V)
    }

    val size: Int
        @Synchronized get() = entries.size

    @Synchronized
    operator fun get(key: K): V? = entries[normalizeKey(key)]?.second

    @Synchronized
    fun set(key: K, value: V): Map<K, V> {
        val normalized = normalizeKey(key)
        val existing = entries[normalized]
        // An existing key keeps its place in the order, as in JavaScript.
        entries[normalized] = Pair(existing?.first ?: key, value)
        return this
    }

    @Synchronized
    fun has(key: K): Boolean = entries.containsKey(normalizeKey(key))

    @Synchronized
    fun delete(key: K): Boolean = entries.remove(normalizeKey(key)) != null

    @Synchronized
    fun remove(key: K): V? = entries.remove(normalizeKey(key))?.second

    @Synchronized
    fun clear() = entries.clear()

    @Synchronized
    private fun snapshot(): List<Pair<K, V>> = entries.values.toList()

    /**
     * The callbacks run over a copy taken under the lock, so entries added or deleted during the
     * loop are not reflected, unlike a JavaScript Map, whose forEach also visits entries added
     * meanwhile and skips deleted ones.
     */
    fun forEach(callback: (V) -> Unit) = snapshot().forEach { callback(it.second) }

    fun forEach(callback: (V, K) -> Unit) = snapshot().forEach { callback(it.second, it.first) }

    fun keys(): UTSArray<K> = UTSArray(snapshot().map { it.first })

    fun values(): UTSArray<V> = UTSArray(snapshot().map { it.second })
}

open class Set<E>() {
    private val items = LinkedHashMap<Any?, E>()

    constructor(values: Iterable<E>) : this() {
        values.forEach { add(it) }
    }

    val size: Int
        @Synchronized get() = items.size

    @Synchronized
    fun add(value: E): Set<E> {
        items.putIfAbsent(normalizeKey(value), value)
        return this
    }

    @Synchronized
    fun has(value: E): Boolean = items.containsKey(normalizeKey(value))

    @Synchronized
    fun delete(value: E): Boolean = items.remove(normalizeKey(value)) != null

    @Synchronized
    fun clear() = items.clear()

    fun forEach(callback: (E) -> Unit) = synchronized(this) { items.values.toList() }.forEach(callback)

    operator fun iterator(): Iterator<E> = synchronized(this) { items.values.toList() }.iterator()
}
