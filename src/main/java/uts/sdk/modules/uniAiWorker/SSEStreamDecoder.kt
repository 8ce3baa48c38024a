/*
 * Turns a Server-Sent Events byte stream into data payloads. push merges new bytes with any
 * held-back partial UTF-8 tail, decodes the complete part into textBuffer and splits off finished
 * lines; processLine gathers "data" field values until a blank line, when dispatchEvent joins them
 * and passes them to dataCallback. A payload of exactly "[DONE]" closes the decoder and calls
 * doneCallback instead, after which push and finish do nothing until reset. finish flushes
 * leftover bytes, any trailing carriage return and an unterminated last line, dispatches a pending
 * event, then closes.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.TextDecoder
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.slice
import io.dcloud.uts.substring

class SSEStreamDecoder(dataCallback: (value: String) -> Unit, doneCallback: () -> Unit) {
    private var dataCallback: (value: String) -> Unit
    private var doneCallback: () -> Unit
    /**
     * Set by finish or by a "[DONE]" payload; push, finish, drainLines and dispatchEvent all stop
     * early while it is true.
     */
    private var closed = false
    private var decoder = TextDecoder()
    private var pendingBytes: Uint8Array = Uint8Array(0)
    private var textBuffer: String = ""
    private var dataLines: UTSArray<String> = UTSArray<String>()
    /**
     * Counters exposed through eventCount and doneCount and zeroed by reset; they are not reset
     * when the decoder closes.
     */
    private var emittedEvents: Number = 0
    private var emittedDone: Number = 0

    init {
        this.dataCallback = dataCallback
        this.doneCallback = doneCallback
    }

    fun push(chunkData: ArrayBuffer) {
        if (this.closed) {
            return
        }
        val chunkBytes = Uint8Array(chunkData)
        // Example: one held-back byte plus a three-byte chunk gives a four-byte array, with the
        // chunk copied starting at offset 1.
        val merged = Uint8Array(pendingBytes.length + chunkBytes.length)
        run {
            var i: Number = 0
            while (i < pendingBytes.length) {
                merged.set(i, pendingBytes.get(i))
                i++
            }
        }
        run {
            var i: Number = 0
            while (i < chunkBytes.length) {
                merged.set(pendingBytes.length + i, chunkBytes.get(i))
                i++
            }
        }
        // Only decode complete UTF-8 sequences; the remaining bytes wait for the next chunk.
        val completeLength = completeUtf8PrefixLength(merged)
        if (completeLength > 0) {
            this.textBuffer += this.decoder.decode(merged.slice(0, completeLength))
        }
        // Keeps only the undecoded tail; it is empty when every byte formed complete sequences.
        this.pendingBytes = merged.slice(completeLength) as Uint8Array
        this.drainLines(false)
    }

    fun finish() {
        if (this.closed) {
            return
        }
        // At stream end the leftover bytes are decoded as they are, even if they form an
        // incomplete sequence.
        if (this.pendingBytes.length > 0) {
            this.textBuffer += this.decoder.decode(this.pendingBytes)
            this.pendingBytes = Uint8Array(0)
        }
        // Passing true lets a "\r" at the very end count as a line break, since no later chunk can
        // add its "\n".
        this.drainLines(true)
        // Text without a final line break is still processed as the last line.
        if (this.textBuffer.length > 0) {
            this.processLine(this.textBuffer)
            this.textBuffer = ""
        }
        // The end of the stream ends the current event even without a blank line; this must run
        // before closed is set, because dispatchEvent returns early when closed.
        this.dispatchEvent()
        this.closed = true
    }

    /**
     * Clears the buffers and counters and reopens the decoder; the callbacks and the TextDecoder
     * instance are kept.
     */
    fun reset() {
        this.pendingBytes = Uint8Array(0)
        this.textBuffer = ""
        this.dataLines = UTSArray<String>()
        this.closed = false
        this.emittedEvents = 0
        this.emittedDone = 0
    }

    fun pendingByteLength(): Number {
        return this.pendingBytes.length
    }

    fun pendingTextLength(): Number {
        return this.textBuffer.length
    }

    fun eventCount(): Number {
        return this.emittedEvents
    }

    fun doneCount(): Number {
        return this.emittedDone
    }

    private fun drainLines(flushTrailingCarriageReturn: Boolean) {
        // Re-checking closed stops line processing as soon as a "[DONE]" event closes the decoder,
        // leaving any remaining text unprocessed.
        while (!this.closed) {
            val newlineIndex = this.textBuffer.indexOf("\n")
            val carriageReturnIndex = this.textBuffer.indexOf("\r")
            if (newlineIndex < 0 && carriageReturnIndex < 0) {
                break
            }

            var index = newlineIndex
            // Takes whichever separator comes first; in "a\rb\nc" the "\n" is at 3 and the "\r" at
            // 1, so index becomes 1.
            if (index < 0 || (carriageReturnIndex >= 0 && carriageReturnIndex < newlineIndex)) {
                index = carriageReturnIndex
            }
            val separator = this.textBuffer.charAt(index)
            // A trailing "\r" may be followed by "\n" in the next chunk.
            if (separator == "\r" && numberEquals(index, this.textBuffer.length - 1) && !flushTrailingCarriageReturn) {
                break
            }

            var separatorLength: Number = 1
            // Treats "\r\n" as one separator, so it does not produce an extra empty line that
            // would dispatch the event early.
            if (separator == "\r" && this.textBuffer.charAt(index + 1) == "\n") {
                separatorLength = 2
            }

            val line = this.textBuffer.substring(0, index)
            // Example: for "data: x\r\nrest", index is 7 and separatorLength is 2, so the buffer
            // becomes "rest".
            this.textBuffer = this.textBuffer.slice(UTSNumber.from(index) + separatorLength)
            this.processLine(line)
        }
    }

    /**
     * Applies the SSE line rules: an empty line ends an event, a line starting with ":" is a
     * comment, and any other line splits at its first colon into field and value.
     */
    private fun processLine(line: String) {
        if (line.length == 0) {
            this.dispatchEvent()
            return
        }

        if (line.startsWith(":")) {
            return
        }

        val colonIndex = line.indexOf(":")
        // A line without a colon is treated as the whole field name with an empty value, so a bare
        // "data" line adds "".
        var field = if (colonIndex < 0) line else line.substring(0, colonIndex)
        var value = if (colonIndex < 0) "" else line.substring(colonIndex + 1)
        // Only one leading space is removed, so "data:  x" keeps " x".
        if (value.startsWith(" ")) {
            value = value.substring(1)
        }

        // Only data values are kept; other fields such as event, id or retry are ignored.
        if (field == "data") {
            this.dataLines.push(value)
        }
    }

    /**
     * Blank lines with no gathered data emit nothing, and nothing is emitted once the decoder is
     * closed.
     */
    private fun dispatchEvent() {
        if (numberEquals(this.dataLines.length, 0) || this.closed) {
            return
        }

        // Multiple data lines "a" and "b" become "a\nb"; "[DONE]" is therefore matched only when
        // it is the sole data line of its event.
        val data = this.dataLines.join("\n")
        this.dataLines = UTSArray<String>()
        if (data == "[DONE]") {
            this.closed = true
            this.emittedDone += 1
            this.doneCallback()
            return
        }

        this.emittedEvents += 1
        this.dataCallback(data)
    }
}
