/*
 * Bundles four required color strings for a Markdown table's text, background, border and header
 * background.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MarkdownTableColors (text: String, background: String, border: String, headerBackground: String) : UTSObject() {
	@JsonNotNull
	var text: String = text
	@JsonNotNull
	var background: String = background
	@JsonNotNull
	var border: String = border
	@JsonNotNull
	var headerBackground: String = headerBackground
}
