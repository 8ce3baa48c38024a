// Stand-in for the app runtime's script binary types (package io.dcloud.uts), written from the
// project's calls: ArrayBuffer, Uint8Array and UTF-8 TextEncoder/TextDecoder.
package io.dcloud.uts

open class ArrayBuffer(val bytes: ByteArray) {
    constructor(byteLength: Number) : this(ByteArray(byteLength.toInt()))
}

open class TypedArray(val buffer: ArrayBuffer) {
    val length: Number
        get() = buffer.bytes.size
}

/** Bytes read and written as numbers 0-255. */
open class Uint8Array(buffer: ArrayBuffer) : TypedArray(buffer) {
    constructor(length: Number) : this(ArrayBuffer(length))

    operator fun get(index: Number): Number = buffer.bytes[index.toInt()].toInt() and 0xff

    operator fun set(index: Number, value: Number) {
        buffer.bytes[index.toInt()] = value.toInt().toByte()
    }

    /** A copy of bytes [start, end), negative indexes counting from the end. */
    fun slice(start: Number = 0, end: Number = length): TypedArray {
        val size = buffer.bytes.size
        fun clamp(i: Number): Int = if (i.toDouble() < 0) java.lang.Math.max(size + i.toInt(), 0) else java.lang.Math.min(i.toInt(), size)
        val from = clamp(start)
        val to = java.lang.Math.max(from, clamp(end))
        return Uint8Array(ArrayBuffer(buffer.bytes.copyOfRange(from, to)))
    }
}

class TextEncoder {
    fun encode(text: String): Uint8Array = Uint8Array(ArrayBuffer(text.toByteArray(Charsets.UTF_8)))
}

class TextDecoder(val encoding: String = "utf-8") {
    /** Malformed sequences become U+FFFD, as in JavaScript. */
    fun decode(input: TypedArray): String = String(input.buffer.bytes, Charsets.UTF_8)
}
