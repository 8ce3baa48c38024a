// Stand-in for the app runtime's script number support (package io.dcloud.uts), written from the
// project's calls: JavaScript number rules over kotlin.Number, with no integer overflow and
// integral values printed without ".0".
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

/** Narrows a double result back to Int when it is integral and fits, as the runtime keeps small integers. */
internal fun jsNumber(value: Double): Number {
    if (value % 1.0 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE && !(value == 0.0 && 1.0 / value < 0)) {
        return value.toInt()
    }
    return value
}

private inline fun wholeOp(a: Number, b: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
    if (a.isWhole() && b.isWhole()) {
        val x = a.toLong()
        val y = b.toLong()
        try {
            val result = whole(x, y)
            if (result >= Int.MIN_VALUE && result <= Int.MAX_VALUE) return result.toInt()
        } catch (_: ArithmeticException) {
        }
        return real(x.toDouble(), y.toDouble())
    }
    return real(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = wholeOp(this, other, java.lang.Math::addExact) { x, y -> x + y }
operator fun Number.minus(other: Number): Number = wholeOp(this, other, java.lang.Math::subtractExact) { x, y -> x - y }
operator fun Number.times(other: Number): Number = wholeOp(this, other, java.lang.Math::multiplyExact) { x, y -> x * y }
operator fun Number.div(other: Number): Number {
    if (this.isWhole() && other.isWhole() && other.toLong() != 0L && this.toLong() % other.toLong() == 0L) {
        return jsNumber(this.toDouble() / other.toDouble())
    }
    return this.toDouble() / other.toDouble()
}
operator fun Number.rem(other: Number): Number {
    if (this.isWhole() && other.isWhole() && other.toLong() != 0L) return (this.toLong() % other.toLong()).toInt()
    return this.toDouble() % other.toDouble()
}
operator fun Number.unaryMinus(): Number = if (this.isWhole()) jsNumber(-this.toDouble()) else -this.toDouble()
operator fun Number.inc(): Number = this + 1
operator fun Number.dec(): Number = this - 1
operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

/** Compares numbers by value whatever their boxed type; other values with ==. */
fun numberEquals(a: Any?, b: Any?): Boolean {
    if (a is Number && b is Number) return a.toDouble() == b.toDouble()
    return a == b
}

/** JavaScript Number.prototype.toString(radix): 13.0 prints "13". */
fun Number.toString(radix: Number = 10): String {
    val value = this.toDouble()
    if (value.isNaN()) return "NaN"
    if (value.isInfinite()) return if (value > 0) "Infinity" else "-Infinity"
    val r = radix.toInt()
    if (value % 1.0 == 0.0 && java.lang.Math.abs(value) < 1e21) {
        if (java.lang.Math.abs(value) < Long.MAX_VALUE.toDouble()) return java.lang.Long.toString(value.toLong(), r)
        return java.math.BigDecimal(value).toBigInteger().toString(r)
    }
    // With a radix other than 10 a fraction still prints in decimal, unlike JavaScript, which
    // writes its digits in that radix.
    if (r != 10) return java.lang.Double.toString(value)
    // Java switches to exponent form below 0.001 and from 10^7, so 0.0001 prints "1e-4" and
    // 12345678.5 prints "1.23456785e+7", where JavaScript prints "0.0001" and "12345678.5".
    var text = value.toString()
    if (text.contains("E")) {
        val mantissa = text.substringBefore("E").removeSuffix(".0")
        val exponent = text.substringAfter("E").toInt()
        text = mantissa + "e" + (if (exponent >= 0) "+" else "") + exponent
    }
    return text
}

fun isNaN(value: Number?): Boolean = value == null || value.toDouble().isNaN()

/** JavaScript parseInt: leading digits of the text, NaN when there are none. */
fun parseInt(text: String?, radix: Number = 10): Number {
    val source = (text ?: "").trim()
    // Unlike JavaScript, a 0x prefix is not read as hexadecimal, so "0x1A" gives 0 rather than 26.
    val match = Regex("^[+-]?[0-9a-zA-Z]+").find(source) ?: return Double.NaN
    var digits = ""
    for (ch in match.value) {
        if ((ch == '-' || ch == '+') && digits.isEmpty()) {
            digits += ch
            continue
        }
        if (Character.digit(ch, radix.toInt()) < 0) break
        digits += ch
    }
    if (digits.isEmpty() || digits == "-" || digits == "+") return Double.NaN
    return jsNumber(java.math.BigInteger(digits, radix.toInt()).toDouble())
}

/** JavaScript parseFloat: the longest leading decimal literal, NaN when there is none. */
fun parseFloat(text: String?): Number {
    // Unlike JavaScript, "Infinity" gives NaN here.
    val match = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find((text ?: "").trim()) ?: return Double.NaN
    return jsNumber(match.value.toDouble())
}

object UTSNumber {
    fun from(value: Any?): Number = when (value) {
        is Number -> value
        is String -> if (value.isBlank()) 0 else (value.trim().toDoubleOrNull()?.let { jsNumber(it) } ?: Double.NaN)
        is Boolean -> if (value) 1 else 0
        null -> 0
        else -> Double.NaN
    }
}
