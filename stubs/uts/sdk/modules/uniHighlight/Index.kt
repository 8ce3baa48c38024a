// Stand-in for the host's code highlighter plug-in (package uts.sdk.modules.uniHighlight), written
// from the project's calls: CreateHighLighter over the grammars it is given (keyed by language),
// tokenizing whole texts or the next lines of a session on one background thread; each promise
// settles on the looper of the thread that made the call (the main looper if it has none).
package uts.sdk.modules.uniHighlight

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import java.util.concurrent.Executors

/** grammars: language -> the parsed grammar JSON (scopeName, patterns, repository). */
open class HighLighterOptions(open var grammars: UTSJSONObject)

open class IToken(open var startIndex: Number, open var endIndex: Number, open var scopes: UTSArray<String>)

/** The tokens of one line, in order, covering the text that the grammar matched. */
open class ILineTokens(open var tokens: UTSArray<IToken>)

open class CreateHighLighter(options: HighLighterOptions) {
    private val sources: Map<String, UTSJSONObject> = options.grammars.toMap().mapNotNull { (key, value) -> (value as? UTSJSONObject)?.let { key to it } }.toMap()
    // The fields below are touched on the worker thread only.
    private val grammars = HashMap<String, Grammar>()
    private val sessions = HashMap<String, Session>()

    private class Session(val language: String, var stack: List<Frame>)

    /** Tokenizes code line by line ("\n" separated) from the grammar's start. */
    fun tokenizeFullText(language: String, code: String): UTSPromise<UTSArray<ILineTokens>> = onWorker {
        tokenize(grammar(language), code.split("\n"), null)
    }

    /**
     * Tokenizes lines that follow the session's last lines, from the rules still open after them;
     * with restart, or for a new session or another language, from the grammar's start.
     */
    fun tokenizeLines(sessionId: String, language: String, lines: UTSArray<String>, restart: Boolean): UTSPromise<UTSArray<ILineTokens>> {
        val copy = ArrayList(lines)
        return onWorker {
            val grammar = grammar(language)
            val session = sessions[sessionId]?.takeIf { !restart && it.language == language }
                ?: Session(language, Tokenizer.initialStack(grammar)).also { sessions[sessionId] = it }
            tokenize(grammar, copy, session)
        }
    }

    /** Drops the session's state; true when there was one. */
    fun releaseSession(sessionId: String): UTSPromise<Boolean> = onWorker { sessions.remove(sessionId) != null }

    private fun grammar(language: String): Grammar {
        grammars[language]?.let { return it }
        val json = sources[language] ?: throw UTSError("no grammar for language $language")
        return Grammar(json, ::grammarByScope).also { grammars[language] = it }
    }

    private fun grammarByScope(scopeName: String): Grammar? =
        sources.entries.firstOrNull { it.value.getString("scopeName") == scopeName }?.let { grammar(it.key) }

    private fun tokenize(grammar: Grammar, lines: List<String>, session: Session?): UTSArray<ILineTokens> {
        var stack = session?.stack ?: Tokenizer.initialStack(grammar)
        val result = UTSArray<ILineTokens>()
        for (line in lines) {
            val (tokens, next) = Tokenizer.tokenizeLine(line, stack)
            stack = next
            val lineTokens = UTSArray<IToken>()
            tokens.forEach { lineTokens.push(IToken(it.startIndex, it.endIndex, UTSArray.from(it.scopes))) }
            result.push(ILineTokens(lineTokens))
        }
        session?.stack = stack
        return result
    }

    private fun <T> onWorker(work: () -> T): UTSPromise<T> {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        return UTSPromise(fun(resolve: (T) -> Unit, reject: (Any?) -> Unit) {
            worker.execute {
                val outcome = try {
                    Result.success(work())
                } catch (e: Throwable) {
                    Result.failure(if (e is UTSError) e else UTSError(e.message ?: e.toString()))
                }
                handler.post { outcome.fold({ resolve(it) }, { reject(it) }) }
            }
        })
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "uni-highlight").apply { isDaemon = true } }
    }
}
