package uts.sdk.modules.uniAiWorker

import io.dcloud.uniapp.extapi.getFileSystemManager as uni_getFileSystemManager
import io.dcloud.uts.*
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import uts.sdk.modules.uniCmark.MarkdownToken
import uts.sdk.modules.uniHighlight.ILineTokens

private typealias CompletedCodeCache = Map<String, CachedCode>

private typealias PendingCodeCache = Map<String, PendingCode>

private typealias CodeHighlightSessions = Map<String, CodeHighlightSession>

private val grammarList = utsArrayOf<String>(
	"abap",
	"actionscript-3",
	"ada",
	"angular-html",
	"angular-ts",
	"apache",
	"apex",
	"apl",
	"applescript",
	"ara",
	"asciidoc",
	"asm",
	"astro",
	"awk",
	"ballerina",
	"bat",
	"beancount",
	"berry",
	"bibtex",
	"bicep",
	"blade",
	"c",
	"cadence",
	"clarity",
	"clojure",
	"cmake",
	"cobol",
	"codeowners",
	"codeql",
	"common-lisp",
	"coffee",
	"cpp",
	"crystal",
	"csharp",
	"css",
	"csv",
	"cue",
	"cypher",
	"d",
	"dart",
	"dax",
	"desktop",
	"diff",
	"docker",
	"dotenv",
	"dream-maker",
	"edge",
	"elixir",
	"elm",
	"emacs-lisp",
	"erb",
	"erlang",
	"fennel",
	"fish",
	"fluent",
	"fortran-fixed-form",
	"fortran-free-form",
	"fsharp",
	"gdresource",
	"gdscript",
	"gdshader",
	"genie",
	"gherkin",
	"git-commit",
	"git-rebase",
	"gleam",
	"glimmer-js",
	"glimmer-ts",
	"glsl",
	"gn",
	"go",
	"gnuplot",
	"graphql",
	"groovy",
	"hack",
	"haml",
	"handlebars",
	"haskell",
	"haxe",
	"hcl",
	"hjson",
	"hlsl",
	"html",
	"html-derivative",
	"imba",
	"ini",
	"java",
	"javascript",
	"jinja",
	"jison",
	"json",
	"json5",
	"jsonc",
	"jsonl",
	"jsonnet",
	"jssm",
	"jsx",
	"julia",
	"kotlin",
	"kusto",
	"latex",
	"lean",
	"less",
	"liquid",
	"lisp",
	"logo",
	"lua",
	"luau",
	"make",
	"markdown",
	"marko",
	"matlab",
	"mdc",
	"mdx",
	"mediawiki",
	"mermaid",
	"mipsasm",
	"mojo",
	"move",
	"moonbit",
	"nextflow",
	"nginx",
	"nim",
	"nix",
	"nushell",
	"objective-c",
	"objective-cpp",
	"ocaml",
	"odin",
	"pascal",
	"perl",
	"php",
	"pkl",
	"plsql",
	"postcss",
	"powerquery",
	"powershell",
	"prisma",
	"prolog",
	"proto",
	"pug",
	"puppet",
	"purescript",
	"py",
	"python",
	"qml",
	"qmldir",
	"r",
	"raku",
	"razor",
	"reg",
	"regexp",
	"rel",
	"rst",
	"ruby",
	"rust",
	"sas",
	"sass",
	"scala",
	"scheme",
	"scss",
	"shaderlab",
	"shellscript",
	"shellsession",
	"smalltalk",
	"solidity",
	"soy",
	"sparql",
	"splunk",
	"sql",
	"ssh-config",
	"stata",
	"stylus",
	"svelte",
	"swift",
	"system-verilog",
	"systemd",
	"talonscript",
	"tasl",
	"tcl",
	"terraform",
	"tex",
	"toml",
	"ts-tags",
	"tsv",
	"tsx",
	"turtle",
	"twig",
	"typescript",
	"typespec",
	"typst",
	"v",
	"vala",
	"vb",
	"verilog",
	"vhdl",
	"viml",
	"vimscript",
	"vue",
	"vue-directives",
	"vue-html",
	"vue-interpolations",
	"vue-vine",
	"vyper",
	"wasm",
	"wenyan",
	"wgsl",
	"wikitext",
	"wit",
	"wolfram",
	"xml",
	"xsl",
	"yaml",
	"zenscript",
	"zig"
)

private val completedCodeCache: CompletedCodeCache = Map()

private val pendingCodeCache: PendingCodeCache = Map()

private val codeCacheOrder = utsArrayOf<String>()

private val maxCodeCacheEntries: Number = 2048

private val maxCodeCacheWeight: Number = 16 * 1024 * 1024

private var codeCacheWeight: Number = 0

private val highlightSessions: CodeHighlightSessions = Map()

private var highlightSessionSequence: Number = 0

fun releaseCodeHighlightSessions(messageId: String, finishPending: Boolean = false) {
	val prefix = messageId + "\u001f"
	val cacheKeys = utsArrayOf<String>()
	// Keys are collected first and removed afterwards, so no map is changed while it is being
	// iterated.
	completedCodeCache.forEach(fun(_, key) {
		if (key.startsWith(prefix)) {
			cacheKeys.push(key)
		}
	})
	for (key in cacheKeys) {
		removeCodeCache(key)
	}
	val pendingKeys = utsArrayOf<String>()
	pendingCodeCache.forEach(fun(_, key) {
		if (key.startsWith(prefix)) {
			pendingKeys.push(key)
		}
	})
	for (key in pendingKeys) {
		val pending = pendingCodeCache.get(key) ?: continue
		// With finishPending set, an in-flight parse still finishes and reaches its callback, but
		// its result is not cached and its session is disposed afterwards.
		if (finishPending) {
			pending.releaseWhenIdle = true
			continue
		}
		pendingCodeCache.delete(key)
		cancelCodeRequest(pending.request)
		if (pending.next != null) {
			cancelCodeRequest(pending.next!!)
		}
	}
	val sessionKeys = utsArrayOf<String>()
	highlightSessions.forEach(fun(session, key) {
		// A session that still has an in-flight parse is kept when finishPending is set.
		// runCodeRequest disposes it once the parse finishes.
		if (session.messageId == messageId && !(finishPending && pendingCodeCache.has(key))) {
			sessionKeys.push(key)
		}
	})
	for (key in sessionKeys) {
		val session = highlightSessions.get(key) ?: continue
		highlightSessions.delete(key)
		disposeHighlightSession(session)
	}
}

fun tokensForLine(source: String, parsed: ILineTokens?): UTSArray<MarkdownToken> {
	val tokens = utsArrayOf<MarkdownToken>()
	var cursor: Number = 0
	val lineTokens = parsed?.tokens
	if (lineTokens != null) {
		for (token in lineTokens) {
			// Token bounds are clamped to the line and to the cursor, so overlapping or
			// out-of-range tokens are trimmed. Empty ones are skipped.
			val start = Math.max(cursor, Math.min(token.startIndex, source.length))
			val end = Math.max(cursor, Math.min(token.endIndex, source.length))
			if (start >= end) {
				continue
			}
			// Text not covered by any token is kept as an unstyled token, so the texts joined
			// together always equal source.
			if (cursor < start) {
				tokens.push(MarkdownToken(
					text = source.substring(cursor, start),
					className = ""
				))
			}
			tokens.push(MarkdownToken(
				text = source.substring(start, end),
				className = scopeClassName(token.scopes)
			))
			cursor = end
		}
	}
	if (cursor < source.length) {
		tokens.push(MarkdownToken(
			text = source.substring(cursor),
			className = ""
		))
	}
	return tokens
}

fun parseIncrementalCode(callback: ((ParseCodeTextRes) -> Unit), messageId: String, blockKey: String, source: String, language: String) {
	if (!grammarList.includes(language)) {
		callback(ParseCodeTextRes(lines = utsArrayOf(), language = language, error = "不支持解析的语言类型"))
		return
	}
	val sessionKey = messageId + "\u001f" + blockKey + "\u001f" + language
	var session = highlightSessions.get(sessionKey)
	if (session == null) {
		highlightSessionSequence += 1
		session = CodeHighlightSession(messageId = messageId, fileId = "code-" + highlightSessionSequence.toString(10), buffer = utsArrayOf(), rendered = utsArrayOf(), tail = UTSPromise.resolve(), pendingMore = false)
		// The session map is capped at 64. The first key in iteration order is the least recently
		// used, because every call re-inserts its key.
		if (highlightSessions.size >= 64) {
			var oldestKey = ""
			highlightSessions.forEach(fun(_, key) {
				if (oldestKey.length == 0) {
					oldestKey = key
				}
			})
			highlightSessions.get(oldestKey)?.let(fun(oldest) {
				disposeHighlightSession(oldest)
			})
			highlightSessions.delete(oldestKey)
		}
	}
	// Re-insert so the session moves to the newest position of the map.
	highlightSessions.delete(sessionKey)
	highlightSessions.set(sessionKey, session)
	val current = session!!
	// Chaining on tail runs passes for one session one after another, so buffer and rendered are
	// never changed by two passes at once.
	current.tail = current.tail.then<Unit>(fun(): UTSPromise<Unit> {
		return wrapUTSPromise(suspend {
			parseIncrementalCodeTask(current, callback, language, source)
		})
	})
}

private suspend fun parseIncrementalCodeTask(session: CodeHighlightSession, callback: ((ParseCodeTextRes) -> Unit), language: String, source: String) {
	var parser: TmParser? = null
	try {
		parser = createParser(language)
		val lines = source.split("\n")
		val buffer = session.buffer
		val rendered = session.rendered
		// Reuse the highlighted lines that are unchanged since the previous pass.
		var start = 0
		// Only the unchanged leading lines are reused. For example, going from "a\nb\nc" to
		// "a\nb\nd" gives start = 2, so only the third line is parsed again.
		while (start < lines.length && start < buffer.length && start < rendered.length && buffer[start] == lines[start]) {
			start += 1
		}
		buffer.splice(start, buffer.length - start)
		rendered.splice(start, rendered.length - start)
		var index = start
		while (index < lines.length) {
			val line = lines[index]
			buffer.push(line)
			rendered.push(tokensForLine(line, parser.parseLine(line)))
			index += 1
		}
		// A copy is passed on, so later splices on rendered do not change lines already handed to
		// the callback.
		callback(ParseCodeTextRes(lines = rendered.slice(), language = language, error = null))
	} catch (e: Throwable) {
		disposeHighlightSession(session)
		callback(ParseCodeTextRes(lines = utsArrayOf(), language = language, error = "代码高亮解析失败：" + (e.message ?: "")))
	} finally {
		parser?.dispose()
	}
}

fun removeCodeCache(key: String) {
	val cached = completedCodeCache.get(key)
	if (cached != null) {
		codeCacheWeight -= cached.weight
	}
	completedCodeCache.delete(key)
	val index = codeCacheOrder.indexOf(key)
	if (index >= 0) {
		codeCacheOrder.splice(index, 1)
	}
}

fun putCodeCache(key: String, source: String, lines: UTSArray<UTSArray<MarkdownToken>>) {
	removeCodeCache(key)
	// Weight estimates bytes, at two per UTF-16 char plus 64 per token. Source "ab" with one token
	// "ab" of class "string" gives 4 + (2 + 6) * 2 + 64 = 84.
	var weight = source.length * 2
	for (line in lines) {
		for (token in line) {
			weight += ((token.text ?: "").length + (token.className ?: "").length) * 2 + 64
		}
	}
	completedCodeCache.set(key, CachedCode(source = source, lines = lines, weight = weight))
	codeCacheOrder.push(key)
	codeCacheWeight += weight
	// Evicts the oldest entries and their sessions until both limits hold. A single entry over the
	// weight limit is evicted as well.
	while (codeCacheOrder.length > maxCodeCacheEntries || codeCacheWeight > maxCodeCacheWeight) {
		val oldest = codeCacheOrder[0]
		removeCodeCache(oldest)
		highlightSessions.get(oldest)?.let(fun(session) {
			disposeHighlightSession(session)
		})
		highlightSessions.delete(oldest)
	}
}

fun cancelCodeRequest(request: CodeRequest) {
	request.callback(ParseCodeTextRes(lines = utsArrayOf(), language = "", error = "代码高亮请求已失效"))
}

fun clearCodeHighlightCache(finishPending: Boolean = false) {
	completedCodeCache.clear()
	codeCacheOrder.length = 0
	codeCacheWeight = 0
	if (finishPending) {
		pendingCodeCache.forEach(fun(pending, _) {
			pending.releaseWhenIdle = true
		})
		val orphanSessionKeys = utsArrayOf<String>()
		highlightSessions.forEach(fun(_, key) {
			if (!pendingCodeCache.has(key)) {
				orphanSessionKeys.push(key)
			}
		})
		for (key in orphanSessionKeys) {
			highlightSessions.get(key)?.let(fun(session) {
				disposeHighlightSession(session)
			})
			highlightSessions.delete(key)
		}
		return
	}
	// Pending entries are copied before the map is cleared. Their callbacks are cancelled only
	// after all state is reset, and their in-flight results are then ignored by the guard in
	// runCodeRequest.
	val pending = utsArrayOf<PendingCode>()
	pendingCodeCache.forEach(fun(value, _) {
		pending.push(value)
	})
	pendingCodeCache.clear()
	highlightSessions.forEach(fun(session, _) {
		disposeHighlightSession(session)
	})
	highlightSessions.clear()
	for (value in pending) {
		cancelCodeRequest(value.request)
		if (value.next != null) {
			cancelCodeRequest(value.next!!)
		}
	}
}

fun runCodeRequest(key: String, pending: PendingCode, messageId: String, blockKey: String, language: String) {
	parseIncrementalCode(fun(res: ParseCodeTextRes) {
		val activePending = pendingCodeCache.get(key)
		// Stale result guard: a clear or release may have dropped this entry, and a newer request
		// may have replaced it. Either way this result must not touch the cache or the callbacks.
		if (activePending != pending) {
			return
		}
		val request = pending.request
		val next = pending.next
		if (res.error == null && !pending.releaseWhenIdle) {
			putCodeCache(key, request.source, res.lines)
		}
		// The entry is deleted before the queued request is re-issued, so that the request starts
		// a new pending entry instead of queuing onto this finished one.
		pendingCodeCache.delete(key)
		if (next != null) {
			requestCachedCodeText(next.callback, messageId, blockKey, next.source, language)
			// Carry the release flag over to the queued follow-up request.
			val queuedPending = pendingCodeCache.get(key)
			if (queuedPending != null && pending.releaseWhenIdle) {
				queuedPending.releaseWhenIdle = true
			}
		} else if (pending.releaseWhenIdle) {
			highlightSessions.get(key)?.let(fun(session) {
				disposeHighlightSession(session)
			})
			highlightSessions.delete(key)
		}
		// The caller is notified last, after cache and session state are settled, so a re-request
		// from inside the callback sees the current state.
		request.callback(res)
	}, messageId, blockKey, pending.request.source, language)
}

fun requestCachedCodeText(callback: ((ParseCodeTextRes) -> Unit), messageId: String, blockKey: String, codeText: String, language: String): Boolean {
	// "js" is mapped to "javascript" because only "javascript" is in grammarList. The resolved
	// name is also part of the key.
	val resolvedLanguage = if (language == "js") {
		"javascript"
	} else {
		language
	}
	val key = messageId + "\u001f" + blockKey + "\u001f" + resolvedLanguage
	val completed = completedCodeCache.get(key)
	if (completed != null && completed.source == codeText) {
		callback(ParseCodeTextRes(lines = completed.lines, language = resolvedLanguage, error = null))
		return true
	}
	val pending = pendingCodeCache.get(key)
	val request = CodeRequest(source = codeText, callback = callback)
	// If the same source is already being parsed, the new callback takes over that in-flight
	// result. If the source differs, it waits as the single follow-up, and any older follow-up is
	// cancelled.
	if (pending != null) {
		if (pending.request.source == codeText) {
			val superseded = pending.request
			pending.request = request
			cancelCodeRequest(superseded)
			if (pending.next != null) {
				val staleNext = pending.next!!
				pending.next = null
				cancelCodeRequest(staleNext)
			}
		} else {
			val superseded = pending.next
			pending.next = request
			if (superseded != null) {
				cancelCodeRequest(superseded)
			}
		}
		return true
	}
	val value = PendingCode(request = request, next = null, releaseWhenIdle = false)
	pendingCodeCache.set(key, value)
	runCodeRequest(key, value, messageId, blockKey, resolvedLanguage)
	// Returns true when the request was answered from the cache or attached to an in-flight parse.
	// Returns false only when a new parse was started.
	return false
}

fun scopeClassName(scopes: UTSArray<String>?): String {
	if (scopes == null) {
		return ""
	}
	val scopeNames = _uA(
		"comment",
		"string",
		"constant",
		"keyword",
		"storage",
		"function",
		"variable",
		"entity",
		"support",
		"meta",
		"punctuation"
	)
	// The search runs from the last scope and its last dotted segment. For example, ["source.js",
	// "string.quoted.double.js"] gives "string".
	var index: Number = scopes.length - 1
	while (index >= 0) {
		val parts = scopes[index].split(".")
		var partIndex: Number = parts.length - 1
		while (partIndex >= 0) {
			if (scopeNames.includes(parts[partIndex])) {
				return parts[partIndex]
			}
			partIndex--
		}
		index--
	}
	return ""
}

fun getTmlFile(filePaths: UTSArray<TmlFile>): UTSJSONObject {
	val fs = uni_getFileSystemManager()
	val result: UTSJSONObject = _uO()
	try {
		for (item in filePaths) {
			var content = fs.readFileSync(item.path, "utf-8") as String
			// The result is keyed by scopeName, so a later file with the same scopeName replaces
			// an earlier one.
			result.set(item.scopeName, JSON.parse(content))
		}
		return result
	} catch (e: Throwable) {
		val error = e
		console.error(
			"读取tml文件失败，请检查文件是否存在",
			error,
			filePaths
		)
		throw UTSError("读取代码高亮语法文件失败")
	}
}
