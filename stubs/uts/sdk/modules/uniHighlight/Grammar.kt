// Stand-in for the host's code highlighter plug-in (package uts.sdk.modules.uniHighlight): the
// tokenizer behind CreateHighLighter. A small TextMate-style engine over the grammar JSON the
// project reads: rules with `match` (with `name`, `captures`), `begin`/`end` (with `name`,
// `contentName`, `beginCaptures`, `endCaptures`, `captures`, `patterns`; `\N` in `end` is the
// begin match's group N), container rules with `patterns`, and `include` of "#name" from the
// repository, "$self"/"$base", or another loaded grammar's scopeName. Regexes are java.util.regex
// patterns; each line is matched with a trailing "\n", as TextMate does, and the begin/end rules
// still open at a line's end carry over to the next line.
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern

internal class Grammar(val json: UTSJSONObject, val others: (String) -> Grammar?) {
    val scopeName: String = json.getString("scopeName") ?: "source"
    val root = Rule(this, json)
    private val repository = HashMap<String, Rule>()

    fun repositoryRule(name: String): Rule? = repository[name]
        ?: json.getJSON("repository")?.getJSON(name)?.let { Rule(this, it) }?.also { repository[name] = it }
}

internal class Rule(val grammar: Grammar, json: UTSJSONObject) {
    val include = json.getString("include")
    val match = json.getString("match")?.let { compile(it) }
    val begin = json.getString("begin")?.let { compile(it) }
    val end = json.getString("end")
    val endHasBackReferences = end != null && BACK_REFERENCE.matcher(end).find()
    val endPattern = if (end != null && !endHasBackReferences) compile(end) else null
    val applyEndPatternLast = json["applyEndPatternLast"].let { it == true || (it is Number && it.toInt() == 1) }
    val name = scopes(json.getString("name"))
    val contentName = scopes(json.getString("contentName"))
    val captures = captures(json.getJSON("captures"))
    val beginCaptures = json.getJSON("beginCaptures")?.let { captures(it) } ?: captures
    val endCaptures = json.getJSON("endCaptures")?.let { captures(it) } ?: captures
    private val patterns: List<Rule> = (json["patterns"] as? UTSArray<*>)?.mapNotNull { (it as? UTSJSONObject)?.let { rule -> Rule(grammar, rule) } } ?: emptyList()

    /** The rules that can match inside this one, includes resolved, in order. */
    val candidates: List<Rule> by lazy {
        val out = ArrayList<Rule>()
        collect(patterns, out, HashSet())
        out
    }

    private fun collect(rules: List<Rule>, out: MutableList<Rule>, seen: MutableSet<Rule>) {
        for (rule in rules) {
            if (rule.include != null) {
                val target = rule.resolve() ?: continue
                if (seen.add(target)) collect(listOf(target), out, seen)
            } else if (rule.match != null || rule.begin != null) {
                out.add(rule)
            } else {
                collect(rule.patterns, out, seen)
            }
        }
    }

    private fun resolve(): Rule? = when {
        include == "\$self" || include == "\$base" -> grammar.root
        include!!.startsWith("#") -> grammar.repositoryRule(include.substring(1))
        else -> grammar.others(include)?.root
    }

    /** The end pattern, with back-references to the begin match replaced by its groups' text. */
    fun endFor(beginMatch: Matcher): Pattern? {
        if (end == null) return null
        if (!endHasBackReferences) return endPattern
        val resolved = StringBuffer()
        val references = BACK_REFERENCE.matcher(end)
        while (references.find()) {
            val group = references.group(1).toInt()
            val text = if (group <= beginMatch.groupCount()) beginMatch.group(group) ?: "" else ""
            references.appendReplacement(resolved, Matcher.quoteReplacement(Pattern.quote(text)))
        }
        references.appendTail(resolved)
        return compile(resolved.toString())
    }

    companion object {
        private val BACK_REFERENCE = Pattern.compile("(?<!\\\\)\\\\(\\d+)")

        fun compile(regex: String): Pattern = Pattern.compile(regex)

        fun scopes(name: String?): List<String> = name?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()

        fun captures(json: UTSJSONObject?): Map<Int, List<String>> {
            val result = HashMap<Int, List<String>>()
            json?.toMap()?.forEach { (key, value) ->
                val group = key.toIntOrNull()
                val name = (value as? UTSJSONObject)?.getString("name")
                if (group != null && name != null) result[group] = scopes(name)
            }
            return result
        }
    }
}

/** One open rule: the root of a grammar or a begin/end rule whose end has not been met. */
internal class Frame(val rule: Rule, val end: Pattern?, val scopes: List<String>, val contentScopes: List<String>)

internal class LineToken(val startIndex: Int, val endIndex: Int, val scopes: List<String>)

internal object Tokenizer {
    private const val MAX_DEPTH = 100

    fun initialStack(grammar: Grammar): List<Frame> {
        val scopes = listOf(grammar.scopeName)
        return listOf(Frame(grammar.root, null, scopes, scopes))
    }

    /** Tokenizes one line from the open rules in stack; returns its tokens and the stack after it. */
    fun tokenizeLine(line: String, stack: List<Frame>): Pair<List<LineToken>, List<Frame>> {
        val text = line + "\n"
        val frames = ArrayList(stack)
        val tokens = ArrayList<LineToken>()
        fun emit(start: Int, end: Int, scopes: List<String>) {
            val to = minOf(end, line.length)
            if (start < to) tokens.add(LineToken(start, to, scopes))
        }
        var pos = 0
        var stalled = 0
        // Each pattern's first match at or after pos; a match found earlier stays valid while it
        // starts at or after pos, and a pattern that found none finds none further on.
        val found = HashMap<Pattern, Matcher?>()
        while (pos < text.length) {
            val frame = frames.last()
            var best: Matcher? = null
            var bestRule: Rule? = null
            var bestIsEnd = false
            fun consider(pattern: Pattern, rule: Rule?, isEnd: Boolean) {
                var matcher = found[pattern]
                if (!found.containsKey(pattern) || (matcher != null && matcher.start() < pos)) {
                    val fresh = pattern.matcher(text).useTransparentBounds(true).useAnchoringBounds(false)
                    fresh.region(pos, text.length)
                    matcher = if (fresh.find()) fresh else null
                    found[pattern] = matcher
                }
                if (matcher != null && (best == null || matcher.start() < best!!.start())) {
                    best = matcher
                    bestRule = rule
                    bestIsEnd = isEnd
                }
            }
            val end = frame.end
            val endLast = frame.rule.applyEndPatternLast
            if (end != null && !endLast) consider(end, null, true)
            for (rule in frame.rule.candidates) consider(rule.match ?: rule.begin!!, rule, false)
            if (end != null && endLast) consider(end, null, true)
            val matcher = best
            if (matcher == null) {
                emit(pos, text.length, frame.contentScopes)
                break
            }
            emit(pos, matcher.start(), frame.contentScopes)
            val rule = bestRule
            // A match that consumes nothing and leaves the stack as it was would repeat forever:
            // after a few such matches at one position, one character is passed over.
            if (matcher.end() == pos && (rule?.match != null || stalled > frames.size + 2 || frames.size >= MAX_DEPTH)) {
                emit(pos, pos + 1, frame.contentScopes)
                pos += 1
                stalled = 0
                continue
            }
            stalled = if (matcher.end() == pos) stalled + 1 else 0
            when {
                bestIsEnd -> {
                    emitCaptures(matcher, frame.scopes, frame.rule.endCaptures, ::emit)
                    frames.removeAt(frames.size - 1)
                }
                rule!!.match != null -> emitCaptures(matcher, frame.contentScopes + rule.name, rule.captures, ::emit)
                else -> {
                    val scopes = frame.contentScopes + rule.name
                    emitCaptures(matcher, scopes, rule.beginCaptures, ::emit)
                    frames.add(Frame(rule, rule.endFor(matcher), scopes, scopes + rule.contentName))
                }
            }
            pos = matcher.end()
        }
        return Pair(tokens, frames)
    }

    /** Emits the matched range, split where the captured groups add their scopes. */
    private fun emitCaptures(matcher: Matcher, scopes: List<String>, captures: Map<Int, List<String>>, emit: (Int, Int, List<String>) -> Unit) {
        val start = matcher.start()
        val end = matcher.end()
        if (captures.isEmpty()) {
            emit(start, end, scopes)
            return
        }
        val groups = captures.keys.filter { it <= matcher.groupCount() && matcher.start(it) >= 0 }.sorted()
        var runStart = start
        var runScopes: List<String>? = null
        for (index in start until end) {
            var at = scopes
            for (group in groups) {
                if (index >= matcher.start(group) && index < matcher.end(group)) at = at + captures.getValue(group)
            }
            if (at != runScopes) {
                if (runScopes != null) emit(runStart, index, runScopes)
                runStart = index
                runScopes = at
            }
        }
        if (runScopes != null) emit(runStart, end, runScopes)
    }
}
