// Stand-in for the app runtime's script object types (package io.dcloud.uts), written from the
// project's calls: UTSObject, the UTSJSONObject map, errors, JS callbacks and the JsonNotNull mark.
package io.dcloud.uts

/** Base of the classes that the script compiler emits for script types. */
open class UTSObject

/** Marks a field that JSON.parse must find set; a parse that leaves it null fails. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

/** A script object literal: string keys in insertion order. */
open class UTSJSONObject() : UTSObject() {
    private val fields = LinkedHashMap<String, Any?>()

    constructor(values: kotlin.collections.Map<String, Any?>) : this() {
        fields.putAll(values)
    }

    @Synchronized
    operator fun get(key: String): Any? = fields[key]

    @Synchronized
    operator fun set(key: String, value: Any?) {
        fields[key] = value
    }

    fun getString(key: String): String? = get(key) as? String

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    fun getNumber(key: String): Number? = get(key) as? Number

    fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject

    @Synchronized
    fun hasOwnProperty(key: String): Boolean = fields.containsKey(key)

    @Synchronized
    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(fields)

    override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*pairs))

open class UTSError(message: String? = null) : Exception(message) {
    override fun toString(): String = "Error: " + (message ?: "")
}

/** A script function handed to native code; the host supplies the implementation. */
abstract class UTSCallback {
    /** The Kotlin function built once for this script function, cached by the caller. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
