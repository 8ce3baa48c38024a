/*
 * Asks the shared highlighter, when one exists, to release this session.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.await

internal suspend fun releaseHighlightSession(session: CodeHighlightSession): Any? {
    return await(uniCodeHighlighter?.releaseSession(session.id))
}
