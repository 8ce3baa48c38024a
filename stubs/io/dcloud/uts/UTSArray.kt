// Stand-in for the app runtime's script array (package io.dcloud.uts), written from the project's
// calls: a real list with the JavaScript array methods the project uses.
package io.dcloud.uts

import java.util.Collections

open class UTSArray<E>() : ArrayList<E>() {

    constructor(items: Collection<E>) : this() {
        addAll(items)
    }

    /**
     * Setting a larger length leaves the array as it is, whereas a JavaScript array grows to the
     * new length.
     */
    open var length: Number
        get() = size
        set(value) { while (size > value.toInt()) removeAt(size - 1) }

    operator fun get(index: Number): E = super.get(index.toInt())

    operator fun set(index: Number, element: E): E = super.set(index.toInt(), element)

    private fun relative(index: Number, fallback: Int): Int {
        val value = index.toDouble()
        if (value.isNaN()) return 0
        val whole = if (value < 0) java.lang.Math.max(size + value.toInt(), 0) else java.lang.Math.min(value.toLong(), size.toLong()).toInt()
        // An infinite index gives the fallback, the array's size, so slice(-Infinity) here is
        // empty where JavaScript returns the whole array, and slice(0, -Infinity) is whole where
        // JavaScript returns an empty one.
        return if (value.isInfinite()) fallback else whole
    }

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    fun shift(): E? = if (isEmpty()) null else removeAt(0)

    fun slice(start: Number = 0, end: Number = size): UTSArray<E> {
        val from = relative(start, size)
        val to = relative(end, size)
        return if (from >= to) UTSArray() else UTSArray(subList(from, to))
    }

    fun splice(start: Number, deleteCount: Number = size, vararg items: E): UTSArray<E> {
        val from = relative(start, size)
        val count = java.lang.Math.max(0, java.lang.Math.min(deleteCount.toDouble(), (size - from).toDouble()).toInt())
        val range = subList(from, from + count)
        val removed = UTSArray<E>(range)
        range.clear()
        addAll(from, items.toList())
        return removed
    }

    fun join(separator: String = ","): String = joinToString(separator) { it?.toString() ?: "" }

    private fun same(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) numberEquals(a, b) else a === b || a == b

    override fun indexOf(element: E): Int {
        for (i in 0 until size) if (same(get(i), element)) return i
        return -1
    }

    override fun lastIndexOf(element: E): Int {
        for (i in size - 1 downTo 0) if (same(get(i), element)) return i
        return -1
    }

    fun includes(element: Any?): Boolean = any { same(it, element) }

    fun forEach(callback: (E) -> Unit) {
        for (item in ArrayList(this)) callback(item)
    }

    fun forEach(callback: (E, Number) -> Unit) {
        ArrayList(this).forEachIndexed { index, item -> callback(item, index) }
    }

    fun <R> map(transform: (E) -> R): UTSArray<R> {
        val result = UTSArray<R>()
        for (item in this) result.add(transform(item))
        return result
    }

    @JvmName("mapIndexed")
    fun <R> map(transform: (E, Number) -> R): UTSArray<R> {
        val result = UTSArray<R>()
        forEachIndexed { index, item -> result.add(transform(item, index)) }
        return result
    }

    fun filter(predicate: (E) -> Boolean): UTSArray<E> {
        val result = UTSArray<E>()
        for (item in this) if (predicate(item)) result.add(item)
        return result
    }

    @JvmName("filterIndexed")
    fun filter(predicate: (E, Number) -> Boolean): UTSArray<E> {
        val result = UTSArray<E>()
        forEachIndexed { index, item -> if (predicate(item, index)) result.add(item) }
        return result
    }

    fun every(predicate: (E) -> Boolean): Boolean = all(predicate)

    /** Sorts in place by the comparator's sign, stable as in JavaScript. */
    fun sort(compare: (E, E) -> Number): UTSArray<E> {
        Collections.sort(this) { a, b -> val d = compare(a, b).toDouble(); if (d < 0) -1 else if (d > 0) 1 else 0 }
        return this
    }

    override fun toString(): String = join(",")

    companion object {
        fun <T> from(source: Iterable<T>): UTSArray<T> = UTSArray<T>().also { result -> source.forEach { result.add(it) } }

        fun <T, R> from(source: Iterable<T>, mapFn: (T, Number) -> R): UTSArray<R> {
            val result = UTSArray<R>()
            source.forEachIndexed { index, item -> result.add(mapFn(item, index)) }
            return result
        }
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().also { it.addAll(items) }

fun <E> _uA(vararg items: E): UTSArray<E> = utsArrayOf(*items)

/** Iterates a script value in a for loop: arrays, maps' entries and plain iterables. */
fun <T> resolveUTSValueIterator(value: Iterable<T>?): Iterable<T> = value ?: emptyList()
