// Stand-in for the app runtime's script regular expressions and string functions (package
// io.dcloud.uts), written from the project's calls: JavaScript patterns and flags g, i, m on
// java.util.regex, and the JavaScript string methods with their results.
package io.dcloud.uts

import java.util.regex.Matcher
import java.util.regex.Pattern

/** The result of exec: the match and its groups (null for a group that took no part), with its index. */
open class RegExpExecArray(val index: Number, val input: String) : UTSArray<String?>()

open class UTSRegExp(val source: String, val flags: String = "") {
    val global: Boolean = flags.contains('g')
    var lastIndex: Number = 0
    /**
     * Only g, i, m and s take effect; other flags such as y and u are ignored, unlike JavaScript.
     */
    internal val pattern: Pattern = Pattern.compile(
        translate(source, flags.contains('m')),
        (if (flags.contains('i')) Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE else 0) or
            (if (flags.contains('m')) Pattern.MULTILINE else 0) or
            (if (flags.contains('s')) Pattern.DOTALL else 0)
    )

    fun test(text: String): Boolean = exec(text) != null

    /** JavaScript exec: with g it starts at lastIndex and moves it past the match. */
    fun exec(text: String): RegExpExecArray? {
        val start = if (global) lastIndex.toInt() else 0
        if (start > text.length) {
            lastIndex = 0
            return null
        }
        val matcher = pattern.matcher(text)
        if (!matcher.find(start)) {
            if (global) lastIndex = 0
            return null
        }
        // With g an empty match moves lastIndex one past its end, unlike JavaScript's exec, which
        // leaves it at the match end.
        if (global) lastIndex = if (matcher.end() == matcher.start()) matcher.end() + 1 else matcher.end()
        return toExecArray(matcher, text)
    }

    override fun toString(): String = "/$source/$flags"

    companion object {
        internal fun toExecArray(matcher: Matcher, text: String): RegExpExecArray {
            val result = RegExpExecArray(matcher.start(), text)
            for (group in 0..matcher.groupCount()) result.add(matcher.group(group))
            return result
        }

        /** JavaScript's white space, which \s matches: Java's \s leaves out the Unicode spaces. */
        private const val SPACES = "\\t\\n\\x0B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"

        /**
         * Java's $ also matches before a final line break; JavaScript's only at the end. \s and
         * \S take JavaScript's set of white space.
         */
        private fun translate(source: String, multiline: Boolean): String {
            val out = StringBuilder()
            var inClass = false
            var i = 0
            while (i < source.length) {
                val ch = source[i]
                when {
                    ch == '\\' && i + 1 < source.length -> {
                        when (source[i + 1]) {
                            's' -> out.append(if (inClass) SPACES else "[$SPACES]")
                            'S' -> out.append("[^$SPACES]")
                            else -> out.append(ch).append(source[i + 1])
                        }
                        i += 2
                        continue
                    }
                    ch == '[' -> inClass = true
                    ch == ']' -> inClass = false
                    ch == '$' && !inClass && !multiline -> {
                        out.append("(?![\\s\\S])")
                        i++
                        continue
                    }
                }
                out.append(ch)
                i++
            }
            return out.toString()
        }
    }
}

fun String.charAt(index: Number): String {
    val i = index.toDouble()
    return if (i >= 0 && i < length) this[i.toInt()].toString() else ""
}

fun String.charCodeAt(index: Number): Number? {
    val i = index.toDouble()
    // Out of range gives null, where JavaScript gives NaN.
    return if (i >= 0 && i < length) this[i.toInt()].code else null
}

fun String.indexOf(search: String, position: Number = 0): Number {
    val from = java.lang.Math.min(java.lang.Math.max(position.toDouble(), 0.0), length.toDouble()).toInt()
    return (this as java.lang.String).indexOf(search, from)
}

fun String.lastIndexOf(search: String, position: Number = Int.MAX_VALUE): Number {
    val from = java.lang.Math.min(java.lang.Math.max(position.toDouble(), 0.0), length.toDouble()).toInt()
    return (this as java.lang.String).lastIndexOf(search, from)
}

fun String.includes(search: String, position: Number = 0): Boolean = indexOf(search, position) >= 0

private fun String.clampIndex(index: Number): Int {
    val value = index.toDouble()
    if (value.isNaN()) return 0
    return java.lang.Math.min(java.lang.Math.max(value, 0.0), length.toDouble()).toInt()
}

/** JavaScript slice: negative indexes count from the end. */
fun String.slice(start: Number = 0, end: Number = length): String {
    val s = if (start.toDouble() < 0) clampIndex(length + start.toDouble()) else clampIndex(start)
    val e = if (end.toDouble() < 0) clampIndex(length + end.toDouble()) else clampIndex(end)
    return if (s >= e) "" else (this as java.lang.String).substring(s, e)
}

/** JavaScript substring: negative indexes are 0 and the two ends may come in either order. */
fun String.substring(start: Number, end: Number = length): String {
    val s = clampIndex(start)
    val e = clampIndex(end)
    return (this as java.lang.String).substring(java.lang.Math.min(s, e), java.lang.Math.max(s, e))
}

fun String.split(separator: String): UTSArray<String> {
    val result = UTSArray<String>()
    if (separator.isEmpty()) {
        forEach { result.add(it.toString()) }
        return result
    }
    var from = 0
    while (true) {
        val at = (this as java.lang.String).indexOf(separator, from)
        if (at < 0) break
        result.add((this as java.lang.String).substring(from, at))
        from = at + separator.length
    }
    result.add((this as java.lang.String).substring(from))
    return result
}

fun String.split(separator: UTSRegExp): UTSArray<String> {
    val result = UTSArray<String>()
    val matcher = separator.pattern.matcher(this)
    var from = 0
    while (matcher.find()) {
        // An empty match at the very end still splits, so "abc" split on an empty pattern gives
        // "a", "b", "c", "" where JavaScript gives no trailing empty part.
        if (matcher.end() == matcher.start() && matcher.start() == from) continue
        result.add((this as java.lang.String).substring(from, matcher.start()))
        // Groups that took no part add nothing, where JavaScript adds undefined.
        for (group in 1..matcher.groupCount()) matcher.group(group)?.let { result.add(it) }
        from = matcher.end()
    }
    result.add((this as java.lang.String).substring(from))
    return result
}

private fun expandReplacement(matcher: Matcher, text: String, replacement: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < replacement.length) {
        val ch = replacement[i]
        if (ch == '$' && i + 1 < replacement.length) {
            val next = replacement[i + 1]
            when {
                next == '$' -> { out.append('$'); i += 2; continue }
                next == '&' -> { out.append(matcher.group()); i += 2; continue }
                next == '`' -> { out.append(text, 0, matcher.start()); i += 2; continue }
                next == '\'' -> { out.append(text, matcher.end(), text.length); i += 2; continue }
                next.isDigit() -> {
                    var digits = next.toString()
                    if (i + 2 < replacement.length && replacement[i + 2].isDigit() && (digits + replacement[i + 2]).toInt() <= matcher.groupCount()) {
                        digits += replacement[i + 2]
                    }
                    val group = digits.toInt()
                    if (group in 1..matcher.groupCount()) {
                        out.append(matcher.group(group) ?: "")
                        i += 1 + digits.length
                        continue
                    }
                }
            }
        }
        out.append(ch)
        i++
    }
    return out.toString()
}

/** JavaScript replace with a pattern: every match with g, else the first; $1, $& and $$ expand. */
fun String.replace(regex: UTSRegExp, replacement: String): String {
    val matcher = regex.pattern.matcher(this)
    val out = StringBuilder()
    var last = 0
    while (matcher.find()) {
        out.append(this, last, matcher.start()).append(expandReplacement(matcher, this, replacement))
        last = matcher.end()
        if (!regex.global) break
    }
    if (regex.global) regex.lastIndex = 0
    return out.append(this, last, length).toString()
}

/** JavaScript replace with a string: only the first occurrence. */
fun String.replace(search: String, replacement: String): String {
    val at = (this as java.lang.String).indexOf(search)
    if (at < 0) return this
    // The replacement goes in as it stands: unlike JavaScript, $$, $& and the other $ patterns are
    // not expanded for a string search.
    return (this as java.lang.String).substring(0, at) + replacement + (this as java.lang.String).substring(at + search.length)
}

/** JavaScript match: all matches with g, else the exec result; null when nothing matches. */
fun String.match(regex: UTSRegExp): UTSArray<String?>? {
    if (!regex.global) return regex.exec(this)
    val matcher = regex.pattern.matcher(this)
    val result = UTSArray<String?>()
    while (matcher.find()) result.add(matcher.group())
    regex.lastIndex = 0
    return if (result.isEmpty()) null else result
}

fun String.toLowerCase(): String = (this as java.lang.String).toLowerCase(java.util.Locale.ROOT)

/** JavaScript encodeURIComponent: UTF-8 percent escapes except A-Z a-z 0-9 - _ . ! ~ * ' ( ). */
fun encodeURIComponent(text: String): String {
    val out = StringBuilder()
    // An unpaired surrogate becomes "?" in the UTF-8 conversion and comes out as "%3F", whereas
    // JavaScript throws a URIError.
    for (byte in text.toByteArray(Charsets.UTF_8)) {
        val ch = (byte.toInt() and 0xff).toChar()
        if (ch.isLetterOrDigit() && ch.code < 128 || "-_.!~*'()".indexOf(ch) >= 0) out.append(ch)
        else out.append('%').append(String.format("%02X", byte.toInt() and 0xff))
    }
    return out.toString()
}

