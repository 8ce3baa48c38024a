/*
 * Holds one markdown token as a mutable record that extends UTSObject. Every field is nullable and
 * defaults to null, so callers set only what a given token type needs. Tokens nest through tokens,
 * items and codeTokens, and codeTokens holds an array of token arrays.
 */
package uts.sdk.modules.uniCmark

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The start field is typed Any? unlike the rest, so readers must check its runtime type before
 * use. The properties are open, so subclasses can override any of them.
 */
@Suppress("IMPLICIT_CAST_TO_ANY", "USELESS_CAST")
open class MarkdownToken(open var type: String? = null, open var raw: String? = null, open var text: String? = null, open var html: String? = null, open var tokens: UTSArray<MarkdownToken>? = null, open var checked: Number? = null, open var escaped: Number? = null, open var pre: Number? = null, open var block: Number? = null, open var ordered: Number? = null, open var loose: Number? = null, open var task: Number? = null, open var inLink: Number? = null, open var inRawBlock: Number? = null, open var isClose: Number? = null, open var codeBlockStyle: String? = null, open var lang: String? = null, open var tag: String? = null, open var href: String? = null, open var title: String? = null, open var depth: Number? = null, open var start: Any? = null, open var items: UTSArray<MarkdownToken>? = null, open var align: UTSArray<String>? = null, open var codeTokens: UTSArray<UTSArray<MarkdownToken>>? = null, open var deepIndex: Number? = null, open var orderedIndex: Number? = null, open var className: String? = null, open var uniqueId: String? = null, open var start_column: Number? = null, open var end_column: Number? = null, open var width: Number? = null, open var height: Number? = null, open var renderTheme: String? = null): UTSObject() {
}
