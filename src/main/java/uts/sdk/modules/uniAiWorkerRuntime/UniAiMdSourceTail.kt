/*
 * Tracks whether streamed markdown source is inside a fenced code block and adds preview ops that
 * show the unterminated last line. feedConfirmedTail first updates the fence state from complete
 * lines only and keeps the rest in line. It then picks a tail op from the event: an open block's
 * pre/code HTML, or a partial math or mermaid data op. It merges the rest of the line into a copy
 * of that tail, which is pushed with the tail's index after the original ops. State carries across
 * calls, so chunks must arrive in stream order.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.*
import uts.sdk.modules.uniAiMd.UniAiMdEvent
import uts.sdk.modules.uniAiMd.UniAiMdOp

class UniAiMdSourceTail {
    /**
     * Text after the last newline seen so far; it is put in front of the next chunk.
     */
    private var line: String = ""
    /**
     * Marker of the open fence, such as ``` or ~~~~; empty while no block is open.
     */
    private var fence: String = ""
    /**
     * Number of leading spaces on the opening fence; preview lines lose up to this many spaces.
     */
    private var indent: Number = 0
    /**
     * Op that receives the preview; it stays set across calls whose event has no ops.
     */
    private var tail: UniAiMdOp? = null
    /**
     * True after an html preview was pushed, so that a later empty or fence-only line can push the
     * plain tail again.
     */
    private var previewVisible: Boolean = false
    private var pendingSource: String = ""
    private var visibleSource: String = ""
    fun feed(chunk: String, event: UniAiMdEvent?): UniAiMdEvent? {
        return feedConfirmedTail(chunk, event);
    }
    fun finish(event: UniAiMdEvent?): UniAiMdEvent? {
        this.pendingSource = ""
        return withSource(event, this.pendingSource)
    }
    /**
     * Appends a source op to a slice() of the ops only when source differs from the last value
     * sent; otherwise returns event as is.
     */
    private fun withSource(event: UniAiMdEvent?, source: String): UniAiMdEvent? {
        if (source == this.visibleSource) return event;
        this.visibleSource = source;
        val ops = if (event == null) {
            utsArrayOf<UniAiMdOp>()
        } else {
            event.ops.slice()
        }
        ops.push(UniAiMdOp(
            2,
            "source",
            source,
            -1,
            false
        ))
        return UniAiMdEvent(ops)
    }
    private fun feedConfirmedTail(chunk: String, event: UniAiMdEvent?): UniAiMdEvent? {
        // 只用已收到的完整行更新围栏状态，未换行的半截尾行留在 line 中。
        val source = this.line + chunk;
        val lastBreak: Number = source.lastIndexOf("\n");
        if (lastBreak >= 0) {
            // Example: line "ab" plus chunk "c\n```js\nx" scans "abc" and "```js", opens a ```
            // fence with indent 0, and keeps "x".
            val lines: UTSArray<String> = source.slice(0, lastBreak).split("\n");
            lines.forEach(fun(value: String){
                val line: String = value.replace(UTSRegExp("\\r$", ""), "");
                if (this.fence.length === 0) {
                    val matched: RegExpExecArray? = UTSRegExp("^( {0,3})(`{3,}|~{3,})(.*)$", "").exec(line);
                    if (matched !== null) {
                        val markerValue = matched.get(2)
                        val marker: String = (if (markerValue == null) "" else markerValue);
                        val infoValue = matched.get(3)
                        val info: String = (if (infoValue == null) "" else infoValue);
                        // A backtick fence whose info string holds a backtick does not open a
                        // block; a tilde fence accepts any info.
                        if (!marker.startsWith("`") || info.indexOf("`") < 0) {
                            this.fence = marker;
                            val indentValue = matched.get(1)
                            this.indent = (if (indentValue == null) "" else indentValue).length;
                        }
                    }
                } else {
                    val closingMatch: RegExpExecArray? = UTSRegExp("^ {0,3}(`{3,}|~{3,})[ \\t]*$", "").exec(line);
                    // 围栏缩进超过三个空格时不能闭合围栏，仍作为代码内容。
                    val closingFence: String = (if (closingMatch === null || closingMatch.get(1) === null) "" else closingMatch.get(1)!!);
                    // A closing fence needs the same character and at least the opening length:
                    // ```` closes ```, but ~~~ does not. With no match, closingFence is empty and
                    // never matches.
                    if (closingFence.charAt(0) == this.fence.charAt(0)
                        && closingFence.length >= this.fence.length) {
                        this.fence = "";
                    }
                }
            });
        }
        // 只保留仍未换行的半截尾行。
        this.line = if (lastBreak >= 0) source.slice(lastBreak + 1) else source;
        // Pushes below go to this slice(), so the event's own array keeps its ops.
        val ops = if (event == null) utsArrayOf<UniAiMdOp>() else event.ops.slice();
        // 每个 op 都会重置 tail，只有最后一个 op 能成为 tail。
        ops.forEach(fun(op: UniAiMdOp){
            // Because previewVisible is reset here, it survives only a call whose event has no
            // ops.
            this.tail = null
            this.previewVisible = false
            // An html op qualifies only while a fence is open and only if it holds </code>, the
            // insertion point used below.
            if (this.fence.length > 0
                && numberEquals(op.op, 2)
                && op.kind == "html"
                && UTSRegExp("^<pre><code(?:\\s[^>]*)?>", "")
                    .test(op.content)
                && op.content.indexOf("</code>") >= 0) {
                this.tail = op;
            }
            if (numberEquals(op.op, 2)
                && op.kind == "data") {
                // Content that is not JSON is skipped.
                try {
                    val data = JSON.parse<UTSJSONObject>(op.content)
                    if (data != null
                        && data.getString("status") == "partial"
                        && (data.getString("type") == "math"
                            || data.getString("type") == "mermaid")) {
                        this.tail = op;
                    }
                } catch (_ignored: Throwable) {
                }
            }
        });
        // With no ops in the event, this is still the tail chosen by an earlier call.
        val currentTail: UniAiMdOp? = this.tail
        if (currentTail !== null) {
            if (currentTail.kind == "data") {
                val data = JSON.parse<UTSJSONObject>(currentTail.content)!!;
                var dataSource = data.getString("source") ?: "";
                val displayLine = line.replace(UTSRegExp("\\r$", ""), "");
                var tailLine = "";
                // 只对当前半截尾行做展示级校正，原有 op 保留，校正结果追加在后。
                if (data.getString("type") == "math") {
                    // 去掉开头的 $$ 或 \[ 以及结尾的 $$、\]。
                    dataSource += (if (dataSource.length == 0) {
                        displayLine.replace(UTSRegExp("^ {0,3}(\\$\\$|\\\\\\[)", ""), "")
                    } else {
                        displayLine
                    }).replace(UTSRegExp("\\$\\$?[ \\t]*$", ""), "")
                        .replace(UTSRegExp("\\\\\\]?[ \\t]*$", ""), "");
                } else if (!UTSRegExp("^ {0,3}(`+|~+)\\s*$", "").test(displayLine)) {
                    // 单独的围栏行不进入 source。
                    tailLine = displayLine;
                }
                data.set(
                    "source",
                    dataSource + tailLine,
                )
                ops.push(UniAiMdOp(
                    2,
                    "data",
                    JSON.stringify(data),
                    currentTail.index,
                    false
                ))
                return UniAiMdEvent(ops)
            }
            // A leftover html tail whose fence has since closed adds nothing, and the original
            // event is returned.
            if (this.fence.length != 0) {
                // 代码块的 HTML 预览只用于显示，不是最终源码。
                // 先按围栏的缩进剥离行首空格，再判断尾行是否是围栏行。
                var visibleLine: String = line.replace(UTSRegExp("\\r$", ""), "");
                var strippedSpaces: Number = 0;
                while (strippedSpaces < this.indent
                    && visibleLine.startsWith(" ")) {
                    visibleLine = visibleLine.slice(1);
                    strippedSpaces++;
                }
                // 尾行以围栏字符开头且只由围栏字符组成时视为围栏行。
                val fenceClosedRaw: Boolean = visibleLine.trim().startsWith(this.fence.charAt(0)) &&
                    UTSRegExp("^ {0,3}(`+|~+)\\s*$", "").test(visibleLine);
                // Empty or fence-only lines are not shown in the preview.
                val isCodeLine: Boolean = visibleLine.length != 0 && !fenceClosedRaw;
                val insertAt = currentTail.content.indexOf("</code>");
                // & is escaped first so the &lt; and &gt; added next are not escaped again.
                val codeLine: String =
                    // 尾行先做 HTML 转义再放进预览。
                    visibleLine.replace(UTSRegExp("&", "g"), "&amp;")
                        .replace(UTSRegExp("<", "g"), "&lt;")
                        .replace(UTSRegExp(">", "g"), "&gt;");
                if (isCodeLine) {
                    ops.push(UniAiMdOp(
                        2,
                        "html",
                        // 把尾行插在 </code> 之前。
                        currentTail.content.slice(0, insertAt) + codeLine + currentTail.content.slice(insertAt),
                        currentTail.index,
                        false
                    ));
                    this.previewVisible = true;
                } else {
                    // Pushing the unchanged tail replaces the earlier preview with the plain
                    // block.
                    if (this.previewVisible) ops.push(currentTail);
                    this.previewVisible = false;
                }
                // 没有任何 op 时返回 null。
                if (numberEquals(ops.length, 0)) return null;
                return UniAiMdEvent(ops);
            }
        }
        // With no tail, the caller gets the original event, not the copy.
        return event
    }
}
