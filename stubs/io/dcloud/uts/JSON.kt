// Stand-in for the app runtime's script JSON object (package io.dcloud.uts), written from the
// project's calls. Text is read and written with Gson's streaming reader and writer; values become
// UTSJSONObject, UTSArray, String, Number and Boolean, or fill the fields of the target class.
package io.dcloud.uts

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader
import java.io.StringWriter
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

object JSON {
    private val unsafe: sun.misc.Unsafe by lazy {
        val field = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
        field.isAccessible = true
        field.get(null) as sun.misc.Unsafe
    }

    /** Parses text into script values; null when the text is not JSON. */
    fun parse(text: String): Any? = parseType(text, Any::class.java)

    @JvmName("parseAs")
    inline fun <reified T> parse(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    inline fun <reified T> parseType(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    /** Parses text into the given type; null when it is not JSON or does not fit the type. */
    @Suppress("UNCHECKED_CAST")
    fun <T> parseType(text: String, type: Type): T? {
        return try {
            val reader = JsonReader(StringReader(text))
            reader.setStrictness(Strictness.STRICT)
            val tree = TypeAdapters.JSON_ELEMENT.read(reader)
            if (reader.peek() != JsonToken.END_DOCUMENT) return null
            convert(tree, type) as T?
        } catch (e: Exception) {
            null
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun dynamic(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element is JsonObject -> UTSJSONObject().also { obj -> element.entrySet().forEach { obj[it.key] = dynamic(it.value) } }
        element is JsonArray -> UTSArray<Any?>().also { list -> element.forEach { list.add(dynamic(it)) } }
        else -> primitive(element as JsonPrimitive)
    }

    private fun primitive(value: JsonPrimitive): Any = when {
        value.isBoolean -> value.asBoolean
        value.isNumber -> jsNumber(value.asDouble)
        else -> value.asString
    }

    private fun fieldsOf(type: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            current.declaredFields.filterTo(fields) { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            current = current.superclass
        }
        return fields
    }

    private fun convert(element: JsonElement, type: Type): Any? {
        if (element.isJsonNull) return null
        val raw = rawClass(type)
        if (raw == Any::class.java || raw == UTSJSONObject::class.java && element is JsonObject) return dynamic(element)
        if (element is JsonArray && (List::class.java.isAssignableFrom(raw))) {
            val itemType = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
            return UTSArray<Any?>().also { list -> element.forEach { list.add(convert(it, itemType)) } }
        }
        if (element is JsonPrimitive) {
            return when {
                raw == String::class.java -> element.asString
                raw == Number::class.java && element.isNumber -> jsNumber(element.asDouble)
                (raw == Boolean::class.java || raw == java.lang.Boolean::class.java) && element.isBoolean -> element.asBoolean
                (raw == Int::class.java || raw == Integer::class.java) && element.isNumber -> element.asInt
                (raw == Double::class.java || raw == java.lang.Double::class.java) && element.isNumber -> element.asDouble
                (raw == Long::class.java || raw == java.lang.Long::class.java) && element.isNumber -> element.asLong
                else -> throw IllegalArgumentException("JSON value does not fit " + raw.name)
            }
        }
        if (element !is JsonObject || raw.isInterface || Modifier.isAbstract(raw.modifiers)) {
            throw IllegalArgumentException("JSON value does not fit " + raw.name)
        }
        val instance = unsafe.allocateInstance(raw)
        for (field in fieldsOf(raw)) {
            field.isAccessible = true
            val value = element.get(field.name)
            if (value != null) field.set(instance, convert(value, field.genericType))
            if (field.isAnnotationPresent(JsonNotNull::class.java) && field.get(instance) == null) {
                throw IllegalArgumentException("missing " + field.name)
            }
        }
        return instance
    }

    /** Writes a value as JSON text, as JavaScript's JSON.stringify does for script values. */
    fun stringify(value: Any?): String {
        val out = StringWriter()
        val writer = JsonWriter(out)
        writer.setHtmlSafe(false)
        writer.serializeNulls = true
        write(writer, value, java.util.IdentityHashMap())
        writer.flush()
        return out.toString()
    }

    private fun write(writer: JsonWriter, value: Any?, seen: java.util.IdentityHashMap<Any, Boolean>) {
        when (value) {
            null, Unit -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> if (value.toDouble().isFinite()) writer.jsonValue(value.toString(10)) else writer.nullValue()
            is Char -> writer.value(value.toString())
            else -> {
                if (seen.put(value, true) != null) throw UTSError("Converting circular structure to JSON")
                // A Throwable is written as an object with name and message, whereas JavaScript's
                // JSON.stringify writes {} for an Error, whose message is not enumerable.
                when (value) {
                    is UTSJSONObject -> {
                        writer.beginObject()
                        value.toMap().forEach { (key, item) -> writer.name(key); write(writer, item, seen) }
                        writer.endObject()
                    }
                    is Iterable<*> -> {
                        writer.beginArray()
                        value.forEach { write(writer, it, seen) }
                        writer.endArray()
                    }
                    is Array<*> -> write(writer, value.toList(), seen)
                    is kotlin.collections.Map<*, *> -> {
                        writer.beginObject()
                        value.forEach { (key, item) -> writer.name(key.toString()); write(writer, item, seen) }
                        writer.endObject()
                    }
                    is Throwable -> write(writer, _uO("name" to value.javaClass.simpleName, "message" to value.message), seen)
                    is Function<*>, is Map<*, *>, is Set<*> -> {
                        // A function value is written as {} here, while JavaScript's
                        // JSON.stringify leaves function-valued members out of objects and writes
                        // null for them in arrays.
                        writer.beginObject()
                        writer.endObject()
                    }
                    else -> {
                        writer.beginObject()
                        val written = HashSet<String>()
                        for (field in fieldsOf(value.javaClass)) {
                            if (!written.add(field.name)) continue
                            field.isAccessible = true
                            writer.name(field.name)
                            write(writer, field.get(value), seen)
                        }
                        writer.endObject()
                    }
                }
                seen.remove(value)
            }
        }
    }
}
