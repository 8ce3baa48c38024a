/*
 * Highlights a session's code so that lines unchanged since the last call keep their cached
 * tokens. It waits for the shared highlighter to initialise and checks whether the saved source is
 * a prefix of the new one. It then tokenizes only the remaining lines and stores both the source
 * and the token lines on the session before reporting through the callback. Any failure clears the
 * session's cache.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.split

import uts.sdk.modules.uniCmark.MarkdownToken
import uts.sdk.modules.uniHighlight.ILineTokens

internal suspend fun parseIncrementalCode(active: CodeHighlightSession, callback: (result: ParseCodeTextRes) -> Unit, language: String, source: String): Unit {
    // A released session gets an immediate empty result with an error message, and the highlighter
    // is never touched.
    if (active.released) {
        return callback(ParseCodeTextRes(UTSArray<UTSArray<MarkdownToken>>(), language, "代码高亮会话已释放"));
    }
    try {
        // Wraps callback-style initialisation in a promise so it can be awaited, and an init error
        // lands in the catch below.
        await(UTSPromise<Unit>(fun(resolve, reject) {
            initUniCodeHighlighter(fun() {
                resolve(Unit)
            }, fun(err: String) {
                reject(UTSError(err))
            })
        }));
        val sourceLines = source.split("\n");
        // Saved ["a","b"] with new ["a","b","c"] seeds 2 lines and tokenizes only "c", while an
        // edited "b" resets the seed to 0; the length test keeps sourceLines[index] in range.
        var canReuse = sourceLines.length >= active.source.length;
        active.source.forEachIndexed(fun(index, savedLine){
            if (!canReuse) {
                return;
            }
            if (savedLine != sourceLines[index]) {
                canReuse = false;
            }
        });
        val seedLength: Number = if (canReuse) {
            active.source.length
        } else {
            0
        }
        val pendingLines = sourceLines.slice(seedLength);
        val lineTokens: UTSArray<ILineTokens> = if (pendingLines.size > 0) {
            // The final flag is true only when nothing is reused.
            await(uniCodeHighlighter!!.tokenizeLines(active.id, language, pendingLines, numberEquals(seedLength, 0)));
        } else {
            UTSArray<ILineTokens>()
        }
        // A count mismatch throws so the catch discards the cache.
        if (!numberEquals(lineTokens.length, pendingLines.length)) {
            throw UTSError("代码高亮返回行数不一致");
        }
        val nextLines = if (canReuse) {
            // Copies the cached lines so that pushing does not alter active.lines before success.
            active.lines.slice()
        } else {
            UTSArray<UTSArray<MarkdownToken>>()
        }
        pendingLines.forEachIndexed(fun(index, pendingLine){
            nextLines.push(
                tokensForLine(pendingLine, lineTokens[index])
            );
        });
        active.source = sourceLines;
        active.lines = nextLines;
        callback(ParseCodeTextRes(nextLines, language, null));
    } catch (error: Throwable) {
        // An emptied cache forces the next call to tokenize from the first line.
        active.source = UTSArray();
        active.lines = UTSArray();
        callback(ParseCodeTextRes(UTSArray<UTSArray<MarkdownToken>>(), language, "代码增量高亮失败"));
    }
}
