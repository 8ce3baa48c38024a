package uts.sdk.modules.uniAiWorker

import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.arrayBufferToBase64
import io.dcloud.uniapp.extapi.env
import io.dcloud.uniapp.extapi.getFileSystemManager
import io.dcloud.uts.*
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.TextEncoder
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSRegExp
import uts.sdk.modules.DCloudUniFileSystemManager.FileSystemManager
import uts.sdk.modules.uniCmark.MarkdownToken

private val SVG_DATA_URI_PREFIX = "data:image/svg+xml;base64,"

fun readSvgAttribute(tag: String, name: String): Number {
	val prefix = name + "=\""
	val start = tag.indexOf(prefix)
	if (start < 0) return 0
	val valueStart = start + prefix.length
	val valueEnd = tag.indexOf("\"", valueStart)
	if (valueEnd < 0) return 0
	val raw = tag.slice(valueStart, valueEnd)
	val pxIndex = raw.indexOf("px")
	val value = if (pxIndex >= 0) raw.slice(0, pxIndex) else raw
	val number = parseFloat(value)
	if (isNaN(number)) return 0
	return number
}

fun readSvgSize(svg: String): SvgSize {
	val tagEnd = svg.indexOf(">")
	val openingTag = if (tagEnd >= 0) svg.slice(0, tagEnd) else svg
	return SvgSize(
		width = readSvgAttribute(openingTag, "width"),
		height = readSvgAttribute(openingTag, "height")
	)
}

fun svgToImageSource(svg: String): String {
	val bytes = TextEncoder().encode(svg)
	val base64 = arrayBufferToBase64(bytes.buffer as ArrayBuffer)
	return SVG_DATA_URI_PREFIX + base64
}

fun parseEnvelope(payload: String): UniAiMdDataEnvelope? {
	try {
		return JSON.parse<UniAiMdDataEnvelope>(payload)
	} catch (error: Throwable) {
		return null
	}
}


val emptyTablePresentation = TablePresentation(
	height = "0px",
	html = "",
	wrapperStyle = "",
	headerRowStyle = "",
	headerCellStyle = ""
)

val presentations = Map<String, TablePresentation>()

fun prepareTablePresentation(
	html: String,
	columnWidths: UTSArray<Number>,
	rowTextWidths: UTSArray<UTSArray<Number>>,
	theme: String
): TablePresentation {
	val key = theme + "\n" + columnWidths.join(",") + "\n" + html
	val cached = presentations.get(key)
	if (cached != null) return cached
	val height = (markdownTableNaturalHeight(html) + 2).toString(10) + "px"
	val colors = markdownTableThemeColors(theme)
	val presentation = TablePresentation(
		height = height,
		html = applyMarkdownTableTheme(applyMarkdownTableColumnWidths(html, columnWidths), theme),
		wrapperStyle = "width:100%;margin-top:6px;margin-bottom:6px;box-sizing:border-box;border-top-width:1px;border-right-width:1px;border-bottom-width:0;border-left-width:1px;border-style:solid;border-color:" + colors.border + ";background-color:" + colors.background + ";",
		headerRowStyle = "width:100%;height:" + height + ";box-sizing:border-box;flex-direction:row;background-color:" + colors.background + ";",
		headerCellStyle = "height:" + height + ";align-self:flex-start;flex-shrink:0;font-size:14px;line-height:22px;color:" + colors.text + ";background-color:" + colors.background + ";"
	)
	// The cache is reset once it holds 32 entries.
	if (presentations.size >= 32) presentations.clear()
	presentations.set(key, presentation)
	return presentation
}

fun nativeRenderBlock(block: UniAiMdHtmlRenderBlock, isDone: Boolean): MarkdownTextRenderBlock {
	val requiresComplete = block.kind == "mermaid" || block.kind == "math"
	return MarkdownTextRenderBlock(
		block.kind,
		block.key,
		block.html,
		block.text,
		block.language,
		if (requiresComplete) block.isComplete else isDone || block.isComplete,
		block.columnWidths,
		block.rowTextWidths,
		UTSArray<UTSArray<MarkdownToken>>(),
		0,
		0,
		"",
		0,
		"",
		"",
		null,
		null,
		null,
		null,
		null,
		block.codeCompleteLines ?: 0,
		null,
		null,
		null,
		block.svgSource,
		block.svgWidth,
		block.svgHeight
	)
}

// Two rolling hashes plus the length form a compact key for the content.
fun renderContentKey(value: String): String {
	var hashA: Number = 7
	var hashB: Number = 11
	for (index in 0 until value.length) {
		val code = value.charCodeAt(index) ?: 0
		hashA = (hashA * 31 + code) % 2147483647
		hashB = (hashB * 131 + code) % 2147483629
	}
	return hashA.toString(16) + "-" + hashB.toString(16) + "-" + value.length.toString(10)
}

val RENDER_SNAPSHOT_VERSION: Number = 2
val RENDER_ASSET_PREFIX = "uni-ai-render-asset://"

fun validRenderSnapshot(snapshot: RenderSnapshot, body: String): Boolean {
	return numberEquals(snapshot.version, RENDER_SNAPSHOT_VERSION) &&
		snapshot.bodyKey == renderContentKey(body) &&
		snapshot.blocks != null &&
		snapshot.assets != null &&
		snapshot.blocks.length > 0 &&
		snapshot.blocks.every { block: MarkdownTextRenderBlock ->
			block.isComplete &&
				((block.kind != "image" && block.kind != "mermaid") ||
					block.mermaidRenderFailed == true ||
					(block.svgWidth > 0 && block.svgHeight > 0)) &&
				block.kind != null &&
				block.key != null &&
				block.html != null &&
				block.text != null &&
				block.columnWidths != null &&
				block.rowTextWidths != null &&
				block.svgSource != null
		}
}

fun mapRenderHtml(html: String, mapSource: (source: String) -> String): String {
	var result = ""
	var position: Number = 0
	while (position < html.length) {
		val tagStart = html.indexOf("<img", position)
		if (tagStart < 0) {
			result += html.slice(position)
			return result
		}
		result += html.slice(position, tagStart)
		val tagEnd = html.indexOf(">", tagStart + 4)
		if (tagEnd < 0) {
			result += html.slice(tagStart)
			return result
		}
		val tag = html.slice(tagStart, tagEnd + 1)
		var srcStart: Number = -1
		val doubleQuoteIdx = tag.indexOf("src=\"")
		val singleQuoteIdx = tag.indexOf("src='")
		if (doubleQuoteIdx >= 0) {
			srcStart = doubleQuoteIdx + 5
		} else if (singleQuoteIdx >= 0) {
			srcStart = singleQuoteIdx + 5
		}
		if (srcStart < 0) {
			result += tag
			position = tagEnd + 1
			continue
		}
		val quote = tag.charAt(srcStart - 1)
		val srcEnd = tag.indexOf(quote, srcStart)
		if (srcEnd < 0) {
			result += tag
			position = tagEnd + 1
			continue
		}
		result += tag.slice(0, srcStart) +
			mapSource(tag.slice(srcStart, srcEnd)) +
			tag.slice(srcEnd)
		position = tagEnd + 1
	}
	return result
}

fun mapRenderResources(
	blocks: UTSArray<MarkdownTextRenderBlock>,
	mapSource: (source: String) -> String
) {
	for (block in blocks) {
		block.html = mapRenderHtml(block.html, mapSource)
		if (block.table != null) {
			block.table!!.html = mapRenderHtml(block.table!!.html, mapSource)
		}
		block.svgSource = mapSource(block.svgSource)
		if (block.math != null) {
			block.math!!.src = mapSource(block.math!!.src)
		}
		if (block.mermaidImageSource != null) {
			block.mermaidImageSource = mapSource(block.mermaidImageSource!!)
		}
	}
}

fun assetRoot(root: String? = null): String {
	if (root != null && root.length > 0) return root
	return env.USER_DATA_PATH + "/ai-render-assets/"
}

fun assetFileSystem(cacheRoot: String? = null): FileSystemManager {
	return getFileSystemManager()
}

fun safeAsset(path: String): Boolean {
	return UTSRegExp("^[a-f0-9-]+\\/[a-f0-9-]+\\.(png|svg|jpg|webp|gif)$", "").test(path)
}

@Throws(UniError::class)
fun persistRenderAssets(
	messageId: String,
	snapshot: RenderSnapshot,
	rootPath: String? = null,
	cacheRoot: String? = null
): RenderSnapshot {
	val output = JSON.parse<RenderSnapshot>(JSON.stringify(snapshot))!!
	val fs = assetFileSystem(cacheRoot)
	val folder = renderContentKey(messageId)
	val root = assetRoot(rootPath)
	try {
		fs.accessSync(root + folder)
	} catch (e: Throwable) {
		fs.mkdirSync(root + folder, true)
	}
	val cache = Map<String, String>()
	val assets = Set<String>()
	// Inline images and local files are copied into the asset folder and replaced by prefixed references.
	mapRenderResources(output.blocks, fun(source: String): String {
		if (source.length == 0) return source
		if (UTSRegExp("^(https?:|\\/static\\/)", "").test(source)) return source
		val cached = cache.get(source)
		if (cached != null) return cached
		var ext = "png"
		var encoded = ""
		if (source.startsWith(RENDER_ASSET_PREFIX)) {
			val assetPath = source.substring(RENDER_ASSET_PREFIX.length)
			if (!safeAsset(assetPath)) throw UTSError("Invalid render asset path")
			fs.accessSync(root + assetPath)
			assets.add(assetPath)
			return source
		}
		val data = UTSRegExp(
			"^data:image\\/(png|svg\\+xml|jpeg|webp|gif);base64,([A-Za-z0-9+/=\\r\\n]+)$",
			""
		).exec(source)
		if (data != null) {
			ext = if (data[1] == "svg+xml") "svg" else (if (data[1] == "jpeg") "jpg" else (data[1] ?: ext))
			encoded = data[2] ?: ""
		} else {
			if (source.startsWith("data:")) throw UTSError("Unsupported render image encoding")
			val file = UTSRegExp("\\.(svg|png|jpg|jpeg|webp|gif)$", "").exec(source)
			if (file == null) return source
			ext = if (file[1] == "jpeg") "jpg" else (file[1] ?: ext)
			encoded = fs.readFileSync(source, "base64") as String
		}
		val fileName = folder + "/" + renderContentKey(encoded) + "." + ext
		try {
			fs.accessSync(root + fileName)
		} catch (e: Throwable) {
			fs.writeFileSync(root + fileName + ".tmp", encoded, "base64")
			fs.renameSync(root + fileName + ".tmp", root + fileName)
		}
		assets.add(fileName)
		val reference = RENDER_ASSET_PREFIX + fileName
		cache.set(source, reference)
		return reference
	})
	output.assets = UTSArray<String>()
	for (asset in assets) output.assets.push(asset)
	return output
}
