package com.solveria.books.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each pair is [top, bottom] in document CSS px.
 */
typealias Spans = List<Pair<Float, Float>>

/**
 * Prints a web page to an A4 PDF: the page is loaded in a [WebView], the website's
 * print stylesheet is applied to it, and the page is drawn one sheet at a time.
 */
object WebPrint {

    /** Base URL that relative print paths are resolved against. */
    var origin: String = "https://invoice.example"

    private val json = Json { ignoreUnknownKeys = true }

    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    // Any path starting with "http" is treated as absolute. Otherwise leading slashes are trimmed
    // so the URL has exactly one slash after [origin].
    fun urlOf(path: String): String =
        if (path.startsWith("http")) path else "$origin/${path.trimStart('/')}"

    /**
     * Opens [pageUrl] with the bearer token and copies the cookies it sets into the
     * WebView's cookie jar, so the WebView loads the page signed in.
     *
     * Returns the message the user should see when that fails, or null on success.
     */
    internal fun primeSession(token: String?, companyId: Int, pageUrl: String): String? {
        // Without a token no request is made.
        if (token.isNullOrBlank()) return "Sign in again to print."
        val request =
            Request.Builder()
                .url(pageUrl)
                .header("Authorization", "Bearer $token")
                .header("X-Authorization", "Bearer $token")
                .header("X-Company-Id", companyId.toString())
                .get()
                .build()
        return try {
            http.newCall(request).execute().use { response ->
                val cookies = response.headers("Set-Cookie")
                if (cookies.isNotEmpty()) {
                    val jar = CookieManager.getInstance()
                    jar.setAcceptCookie(true)
                    // Cookies are stored under [origin], whatever host [pageUrl] names. They are
                    // copied before the status is checked, so even a failing response sets them.
                    cookies.forEach { jar.setCookie(origin, it) }
                    jar.flush()
                }
                when {
                    // These specific codes are checked before the general 2xx test so each gets
                    // its own message.
                    response.code == 401 -> "Sign in again to print."
                    response.code == 403 -> "This account cannot print that company's documents."
                    response.code == 409 -> "This account has no company to print for."
                    response.code !in 200..299 ->
                        "The print page could not be opened (HTTP ${response.code})."
                    // Redirected to the sign-in page: the session was not accepted.
                    response.request.url.encodedPath.endsWith("login.php") ->
                        "Sign in again to print."
                    else -> null
                }
            }
        } catch (e: Exception) {
            "The print page could not be reached. ${e.message.orEmpty().trim()}"
        }
    }

    /** Downloads the website's print stylesheet. */
    internal fun fetchPrintCss(): String {
        val request = Request.Builder().url("$origin/$PRINT_CSS").build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw PrintException(
                    "The website's print stylesheet could not be read (HTTP ${response.code}).",
                )
            }
            // A null body is reported as empty; an empty string body is returned as is.
            return response.body?.string()
                ?: throw PrintException("The website's print stylesheet was empty.")
        }
    }

    // ----- The page itself -----------------------------------------------------

    /** A4 page margins in millimetres, read from the print stylesheet's `@page` rule. */
    data class PageSetup(val top: Float, val right: Float, val bottom: Float, val left: Float) {
        /** Width of the content area in CSS px (96 px per inch). */
        val contentWidth: Float
            get() = (210f - left - right) * 96f / 25.4f

        /** Height of the content area of one sheet in CSS px (96 px per inch). */
        val pageHeight: Float
            get() = (297f - top - bottom) * 96f / 25.4f

        /** Width of the content area in PDF points. */
        val contentWidthPt: Float
            get() = (210f - left - right) * 72f / 25.4f

        /** Height of the content area in PDF points. */
        val contentHeightPt: Float
            get() = (297f - top - bottom) * 72f / 25.4f

        val leftPt: Float get() = left * 72f / 25.4f

        val topPt: Float get() = top * 72f / 25.4f

        /** A4 paper size in PDF points. */
        val pageWidthPt: Float get() = 210f * 72f / 25.4f
        /**
         * A4 is about 595.3 × 841.9 pt; render rounds it to 595 × 842.
         */
        val pageHeightPt: Float get() = 297f * 72f / 25.4f
    }

    /**
     * One `@media` block ([start] inclusive, [end] exclusive), located by
     * brace-counting. `@media` bodies legitimately contain nested rules, so a single
     * `[^{]*` prelude / `[^}]*` body pattern stops at the *first* inner `}`.
     */
    private data class MediaBlock(val start: Int, val end: Int, val prelude: String, val inner: String)

    private fun stripComments(css: String): String =
        css.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")

    private fun mediaBlocks(css: String): List<MediaBlock> {
        val blocks = mutableListOf<MediaBlock>()
        var pos = 0
        while (true) {
            val startAt = css.indexOf("@media", pos)
            if (startAt < 0) break
            val openBrace = css.indexOf('{', startAt)
            if (openBrace < 0) break
            var depth = 1
            var i = openBrace + 1
            while (i < css.length && depth > 0) {
                when (css[i]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                i++
            }
            // On an unbalanced block, that block and every `@media` after it are left out.
            if (depth != 0) break // unbalanced: stop rather than emit a torn block
            blocks +=
                MediaBlock(
                    start = startAt,
                    end = i,
                    prelude = css.substring(startAt, openBrace).trim(),
                    inner = css.substring(openBrace + 1, i - 1),
                )
            // Scanning resumes after the block, so an `@media` nested inside it is not listed on
            // its own.
            pos = i
        }
        return blocks
    }

    /** The bodies of the print `@media` blocks in [css], joined by newlines. */
    internal fun printCssInner(css: String): String {
        // Comments are removed first so braces inside them do not upset the brace counting.
        val clean = stripComments(css)
        return mediaBlocks(clean)
            .filter { it.prelude.contains("print") }
            .joinToString("\n") { it.inner }
    }

    /** `selector { body }` pairs in [text] — top-level rules only. */
    private fun rulesOf(text: String): List<Pair<String, String>> {
        val rules = mutableListOf<Pair<String, String>>()
        var searchFrom = 0
        var bodyClose = 0
        while (true) {
            val open = text.indexOf('{', searchFrom)
            if (open < 0) break
            // The selector is the text between the previous rule's `}` and this `{`. A body ends
            // at its first `}`, so nested braces would split it.
            val selector = text.substring(bodyClose, open).trim()
            val close = text.indexOf('}', open)
            if (close < 0) break
            rules += selector to text.substring(open + 1, close)
            bodyClose = close + 1
            searchFrom = bodyClose
        }
        return rules
    }

    /** The rules outside any `@media` block, followed by the rules inside the print `@media` blocks. */
    private fun allRules(css: String): List<Pair<String, String>> {
        val clean = stripComments(css)
        val blocks = mediaBlocks(clean)
        // The text with every `@media` block cut out, leaving only top-level rules for rulesOf.
        val flat = buildString {
            var cursor = 0
            for (b in blocks) {
                append(clean, cursor, b.start)
                cursor = b.end
            }
            append(clean, cursor, clean.length)
        }
        return rulesOf(flat) + blocks.filter { it.prelude.contains("print") }.flatMap { rulesOf(it.inner) }
    }

    /** Reads the margins from the `margin` shorthand of the `@page` rule (one to four values). */
    internal fun parsePageSetup(css: String): PageSetup {
        // allRules lists rules outside @media first, so a top-level `@page` wins over one inside a
        // print block.
        val page = allRules(css).firstOrNull { it.first == "@page" }
        val margin = page?.second?.let { Regex("""margin\s*:\s*([^;]+)""").find(it)?.groupValues?.get(1) }
        val parts = margin.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Shorthand order is top, right, bottom, left. Example: "10mm 15mm" gives 10, 15, 10, 15.
        // Values beyond the fourth are ignored.
        val (top, right, bottom, left) = when (parts.size) {
            // Used when there is no `@page` rule or it has no `margin`.
            0 -> floatArrayOf(14f, 11f, 14f, 11f) // default margins
            1 -> parseLength(parts[0]).let { v -> floatArrayOf(v, v, v, v) }
            2 ->
                parseLength(parts[0]).let { tb ->
                    val lr = parseLength(parts[1])
                    floatArrayOf(tb, lr, tb, lr)
                }
            3 ->
                floatArrayOf(
                    parseLength(parts[0]),
                    parseLength(parts[1]),
                    parseLength(parts[2]),
                    parseLength(parts[1]),
                )
            else ->
                floatArrayOf(
                    parseLength(parts[0]),
                    parseLength(parts[1]),
                    parseLength(parts[2]),
                    parseLength(parts[3]),
                )
        }
        return PageSetup(top = top, right = right, bottom = bottom, left = left)
    }

    /** The number in a CSS length, taken as millimetres; the unit itself is ignored. */
    private fun parseLength(text: String): Float =
        Regex("-?\\d*\\.?\\d+").find(text)?.value?.toFloatOrNull() ?: 0f

    /** [text] as a double-quoted JavaScript string literal. */
    private fun quoted(text: String) = buildString {
        append('"')
        for (c in text) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\u2028' -> append("\\u2028")
            '\u2029' -> append("\\u2029")
            else -> append(c)
        }
        append('"')
    }

    /** Script that adds [css] to the loaded page as a `<style>` element. */
    internal fun injectCssJs(css: String): String {
        // Returns 1 so the callback gets a value rather than undefined. The style element is
        // appended last in the head, after the page's own styles.
        return "(()=>{const s=document.createElement('style');" +
            "s.textContent=${quoted(css)};" +
            "document.head.appendChild(s);" +
            "return 1;})()"
    }

    /** Runs [script] in [webView] and returns its JSON-encoded result. */
    private suspend fun evaluate(webView: WebView, script: String): String? =
        suspendCancellableCoroutine { continuation ->
            webView.evaluateJavascript(script) { value ->
                if (continuation.isActive) continuation.resume(value)
            }
        }

    /**
     * Layout read from the page.
     *
     *  - [height]: the document height in CSS px.
     *  - [avoid]: spans of elements with `break-inside: avoid`, and of table rows — no sheet may be cut inside them.
     *  - [glue]: spans of elements with `break-after: avoid` — no sheet may end right after them.
     */
    data class Measured(val height: Float, val avoid: Spans, val glue: Spans)

    /** Measures the page loaded in [webView], or returns null when the result cannot be read. */
    internal suspend fun measure(webView: WebView): Measured? {
        fun pairs(list: List<List<Float>>): Spans =
            list.mapNotNull { if (it.size >= 2) it[0] to it[1] else null }

        val raw = evaluate(webView, MEASURE_JS)
        /**
         * evaluateJavascript reports the text "null" when the script yields null or undefined.
         */
        if (raw.isNullOrBlank() || raw == "null") return null
        /**
         * Keys not in RawMeasure are ignored by [json]; unreadable JSON gives null rather than
         * throwing.
         */
        val parsed = runCatching { json.decodeFromString(RawMeasure.serializer(), raw) }.getOrNull() ?: return null
        return Measured(parsed.h, pairs(parsed.a), pairs(parsed.b))
    }

    /** The WebView's `window.innerHeight`, or 0 when it cannot be read. */
    internal suspend fun viewportHeight(webView: WebView): Float =
        (evaluate(webView, "window.innerHeight") ?: "0").toFloatOrNull() ?: 0f

    /**
     * Splits [total] CSS px into sheet ranges no taller than [pageHeight], moving each cut
     * so that it does not fall inside an [avoid] span or right after a [glue] span.
     */
    internal fun planPages(total: Float, pageHeight: Float, avoid: Spans, glue: Spans): List<Pair<Float, Float>> {
        if (total <= 0f || pageHeight <= 0f) return emptyList()
        // [danger] holds every span a cut must not cross; [notEnd] holds only the glue spans,
        // which also may not end a sheet.
        val danger = (avoid + glue).distinct().sortedBy { it.first }
        val notEnd = glue.distinct().sortedBy { it.first }
        val tops = danger.map { it.first }.distinct().sorted()

        // The top of the first span starting at or after [after], or the document end.
        fun nextTop(after: Float): Float = tops.firstOrNull { it >= after - 1f } ?: total
        val ranges = mutableListOf<Pair<Float, Float>>()
        var y = 0f
        var safety = 0
        // Each pass takes at most one sheet; the 2000-sheet cap and the 6-redo cap below stop a
        // loop whose cuts keep moving. The 1 px slack throughout absorbs the rounding in
        // MEASURE_JS. Example: pageHeight 1000, total 2500, avoid span [900, 1100] gives sheets
        // 0–900, 900–1900 and 1900–2500.
        while (y < total - 1f && safety++ < 2000) {
            var bottom = min(y + pageHeight, total)
            var adjusted = true
            var redos = 0
            while (adjusted && redos++ < 6) {
                adjusted = false
                // Only the first span crossing the cut is considered.
                for ((rtop, rbot) in danger) {
                    // A span taller than a sheet must be cut somewhere, so it never moves the cut.
                    if (rbot - rtop > pageHeight) continue // cannot fit on any sheet
                    if (rtop < bottom - 1f && rbot > bottom + 1f) {
                        // A span starting at the sheet top cannot be pushed to the next sheet
                        // without an empty sheet, so the cut stays inside it.
                        if (rtop > y + 1f) {
                            bottom = rtop; adjusted = true
                        }
                        break
                    }
                }
                if (adjusted) continue
                for ((rtop, rbot) in notEnd) {
                    if (rtop <= y + 1f || rbot > bottom + 1f) continue // not on this sheet
                    // A glue span on this sheet is moved to the next sheet only when whatever
                    // follows it starts below the cut. If the next span is still on this sheet, or
                    // nothing follows, the cut stays.
                    val followingTop = nextTop(rbot)
                    if (followingTop >= total || bottom >= followingTop) continue
                    bottom = rtop; adjusted = true; break
                }
            }
            // Ensures every pass advances y, so the outer loop ends.
            if (bottom <= y + 1f) bottom = min(y + pageHeight, total) // no progress: fail open
            ranges += y to bottom
            y = bottom
        }
        return ranges
    }

    /**
     * Draws each range of [pages] from [webView] into one A4 sheet of a PDF and saves it to [file].
     *
     * Each range is drawn into a bitmap at up to 3x the CSS pixel size and placed in the
     * content area of its sheet. [onStep] is told which page is being written.
     */
    internal suspend fun render(
        webView: WebView,
        setup: PageSetup,
        pages: List<Pair<Float, Float>>,
        density: Float,
        file: File,
        onStep: (String) -> Unit,
    ): File {
        if (pages.isEmpty()) throw PrintException("The document has no pages.")
        // Capping at 3x bounds the bitmap size on dense screens. One bitmap is allocated and
        // recycled per sheet.
        val scale = min(density, 3f)
        val widthPx = ceil(setup.contentWidth * scale).toInt().coerceAtLeast(1)
        val heightPx = ceil(setup.pageHeight * scale).toInt().coerceAtLeast(1)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, (top, _) ->
                onStep("Writing page ${index + 1} of ${pages.size}")
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(
                        setup.pageWidthPt.roundToInt(),
                        setup.pageHeightPt.roundToInt(),
                        index + 1,
                    ).create(),
                )
                val canvas = page.canvas
                // The sheet and the bitmap are both filled white so transparent areas print white.
                canvas.drawColor(Color.WHITE)
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                val bitmapCanvas = Canvas(bitmap)
                // The WebView draws in device pixels (CSS px × density), so this maps them to
                // bitmap pixels. Example: density 3.5 gives scale 3 and bitmapScale ≈ 0.857.
                val bitmapScale = scale / density
                bitmapCanvas.scale(bitmapScale, bitmapScale)
                // Applied after the scale, so the offset is in device pixels: CSS top × density.
                bitmapCanvas.translate(0f, -top * density)
                webView.draw(bitmapCanvas)
                canvas.drawBitmap(
                    bitmap,
                    null,
                    RectF(
                        setup.leftPt,
                        setup.topPt,
                        setup.leftPt + setup.contentWidthPt,
                        setup.topPt + setup.contentHeightPt,
                    ),
                    paint,
                )
                bitmap.recycle()
                document.finishPage(page)
                // Let a frame pass between sheets.
                withFrameNanos { }
            }
            file.parentFile?.mkdirs()
            file.delete()
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            // Runs even when drawing or writing throws, so the PdfDocument is always closed.
            document.close()
        }
        // A write that left no bytes is reported rather than returned as a document.
        if (!file.exists() || file.length() == 0L) throw PrintException("The document came out empty.")
        return file
    }

    /** The JSON returned by [MEASURE_JS]. */
    @Serializable
    private data class RawMeasure(
        val h: Float = 0f,
        val a: List<List<Float>> = emptyList(),
        val b: List<List<Float>> = emptyList(),
    )

    /**
     * Returns the document height (`h`) and the `[top, bottom]` spans of the elements
     * matched by `break-inside: avoid` rules and of table rows (`a`), and of the elements
     * matched by `break-after: avoid` rules (`b`).
     */
    private const val MEASURE_JS: String =
        (
            "(()=>{\n" +
                "    const together=[], after=[];\n" +
                "    const insideRE=/((page-)?break-inside)\\s*:\\s*avoid/;\n" +
                "    const afterRE=/((page-)?break-after)\\s*:\\s*avoid/;\n" +
                "    const walk=rules=>{ for (const rule of (rules||[])) {\n" +
                "        if (rule.cssRules) { walk(rule.cssRules); continue; }\n" +
                "        if (!rule.selectorText) continue;\n" +
                "        const text = rule.cssText || '';\n" +
                "        if (insideRE.test(text)) together.push(rule.selectorText);\n" +
                "        else if (afterRE.test(text)) after.push(rule.selectorText);\n" +
                "    }};\n" +
                "    for (let i=0;i<document.styleSheets.length;i++) {\n" +
                "        try { walk(document.styleSheets[i].cssRules); } catch (e) {}\n" +
                "    }\n" +
                "    const seen = new Set();\n" +
                "    const blocks = list => { const out = [];\n" +
                "        for (const sel of list) {\n" +
                "            if (!sel || seen.has(sel)) continue; seen.add(sel);\n" +
                "            let els; try { els = document.querySelectorAll(sel); } catch (e) { continue; }\n" +
                "            for (const el of els) { const r = el.getBoundingClientRect();\n" +
                "                if (r.height > 0) out.push([Math.round(r.top+window.scrollY), Math.round(r.bottom+window.scrollY)]); }\n" +
                "        }\n" +
                "        return out; };\n" +
                "    return {\n" +
                "        h: Math.max(document.documentElement.scrollHeight, document.body.scrollHeight),\n" +
                "        a: blocks(together.concat(['tr'])),\n" +
                "        b: blocks(after)\n" +
                "    };\n" +
                "})()"
            )
}


private const val PRINT_CSS = "assets/css/print.css"

/**
 * Loads the print page of [job] in a WebView inside a dialog that cannot be
 * dismissed, applies the print stylesheet, measures the page, plans the page
 * breaks and renders the pages to a PDF in the cache directory. [onResult] is
 * called at most once, with the file or with a [PrintException].
 */
@Composable
fun WebPrintJob(job: PrintJob?, token: String?, companyId: Int, onResult: (Result<File>) -> Unit) {
    if (job == null) return
    val url = WebPrint.urlOf(job.path)
    val ctx = LocalContext.current
    val density = LocalDensity.current.density
    // Shared by the timeout, the failure paths and the final result, so that onResult runs at most
    // once whichever finishes first.
    val done = remember(job) { mutableStateOf(false) }
    val status = remember(job) { mutableStateOf("Checking access") }
    val loadUrl = remember(job) { mutableStateOf<String?>(null) }
    val pageLoaded = remember(job) { mutableStateOf(false) }
    val webView = remember(job) { mutableStateOf<WebView?>(null) }
    val geom = remember(job) { mutableStateOf<WebPrint.PageSetup?>(null) }
    val pageCss = remember(job) { mutableStateOf<String?>(null) }
    // Placeholder sizes in dp until the page setup and the measured height replace them.
    val parkWidth = remember(job) { mutableStateOf(711f) }
    val parkHeight = remember(job) { mutableStateOf(900f) }

    LaunchedEffect(job) {
        val (prepared, reason) = withContext(Dispatchers.IO) {
            prepareJob(token, companyId, url)
        }
        if (prepared == null) {
            fail(onResult, done, reason ?: "The print page could not be opened.")
            return@LaunchedEffect
        }
        geom.value = prepared.setup
        pageCss.value = WebPrint.printCssInner(prepared.css)
        // Width only; the height follows once the page has been measured.
        parkWidth.value = prepared.setup.contentWidth
        status.value = "Opening the page"
        loadUrl.value = url
        // A hard ceiling: the dialog cannot be dismissed, so a page that never
        // finishes has to end in a failure.
        delay(60_000)
        // After a result has been delivered, done is true and this call does nothing.
        fail(onResult, done, "The print page did not open in time.")
    }

    // Runs once the page has loaded and the WebView exists.
    LaunchedEffect(pageLoaded.value, webView.value) {
        val wv = webView.value ?: return@LaunchedEffect
        val setup = geom.value ?: return@LaunchedEffect
        // Stops here if the timeout has already reported a failure.
        if (!pageLoaded.value || done.value) return@LaunchedEffect

        status.value = "Reading the layout"

        // Inject the print stylesheet into the loaded page.
        pageCss.value?.let { css ->
            val applied = suspendCancellableCoroutine<Boolean> { cont ->
                wv.evaluateJavascript(WebPrint.injectCssJs(css)) { value ->
                    if (cont.isActive) cont.resume(value == "1")
                }
            }
            if (!applied) {
                fail(onResult, done, "The website's print styles could not be applied.")
                return@LaunchedEffect
            }
        }
        // Give the new stylesheet a moment to reflow before measuring.
        delay(120)

        // The layout may still be settling: measure up to three times,
        // waiting between attempts.
        var measured: WebPrint.Measured? = null
        for (attempt in 0..2) {
            val result = WebPrint.measure(wv)
            val viewport = WebPrint.viewportHeight(wv)
            // A result is accepted only if it has avoid ranges or is more than 2 px taller than
            // the viewport; otherwise the layout is treated as unsettled and measured again.
            if (
                result != null && result.height > 0f &&
                (result.avoid.isNotEmpty() || result.height > viewport + 2f)
            ) {
                measured = result
                break
            }
            delay(600)
        }
        val m = measured
        if (m == null || m.height <= 0f) {
            fail(onResult, done, "The page could not be measured.")
            return@LaunchedEffect
        }

        status.value = "Laying out"

        // Grow the view to the document's height, then wait until the WebView
        // reports that height as its viewport.
        parkHeight.value = m.height
        // At most 40 rounds of a frame plus 50 ms, about 2 s. Rendering goes ahead even if the
        // viewport never reaches the full height.
        for (frame in 0 until 40) {
            // Let Compose apply the new size.
            withFrameNanos { }
            delay(50)
            if (WebPrint.viewportHeight(wv) >= m.height - 2f) break
        }

        status.value = "Writing the PDF"
        val slices = WebPrint.planPages(m.height, setup.pageHeight, m.avoid, m.glue)
        val out = outFile(ctx, job.name)
        val result = runCatching {
            WebPrint.render(wv, setup, slices, density, out) { status.value = it }
        }
        // The timeout may have fired while rendering, and then this result is dropped.
        if (done.value) return@LaunchedEffect
        done.value = true
        onResult(result)
    }

    // The user cannot dismiss the dialog; the surface covers the WebView.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier
                    .requiredWidth(parkWidth.value.dp)
                    .requiredHeight(parkHeight.value.dp),
                factory = { context ->
                    WebView.enableSlowWholeDocumentDraw()
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = false
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.setSupportZoom(false)
                        webViewClient = printPageClient(url, pageLoaded)
                    }
                },
                onRelease = { it.destroy() },
                update = { view ->
                    webView.value = view
                    val u = loadUrl.value
                    if (u != null && view.tag != u) {
                        // The tag remembers the URL already loaded, so recompositions that call
                        // update again do not reload the page.
                        view.tag = u
                        view.loadUrl(u)
                    }
                },
            )
            // Drawn over the WebView, which stays laid out at its full size underneath so it can
            // still be measured and rendered.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                PrintJobStatus(job, status)
            }
        }
    }
}

private fun fail(onResult: (Result<File>) -> Unit, done: MutableState<Boolean>, message: String) {
    if (done.value) return
    done.value = true
    onResult(Result.failure(PrintException(message)))
}

private fun outFile(ctx: Context, name: String): File {
    val dir = File(ctx.cacheDir, "invoices").apply { mkdirs() }
    // For example, "Inv 12/3" becomes "Inv_12_3.pdf". Only an empty name falls back to "document",
    // and jobs with the same cleaned name overwrite the same file.
    val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "document" }
    return File(dir, "$safe.pdf")
}

/** A document to print: [name] names the PDF, [path] is the print page, relative to [WebPrint.origin]. */
data class PrintJob(val name: String, val path: String)

/**
 * Signs the WebView in for [url], reads the website's print stylesheet and its page margins.
 * Gives the prepared setup, or null with the message to show.
 */
internal fun prepareJob(token: String?, companyId: Int, url: String): Pair<Prepared?, String?> {
    WebPrint.primeSession(token, companyId, url)?.let { return null to it }
    return try {
        val css = WebPrint.fetchPrintCss()
        Prepared(WebPrint.parsePageSetup(css), css) to null
    } catch (e: Exception) {
        null to (e.message ?: "The website's print stylesheet could not be read.")
    }
}

/** Keeps the print page inside the WebView and sets [pageLoaded] once [url] has finished loading. */
internal fun printPageClient(url: String, pageLoaded: MutableState<Boolean>): WebViewClient =
    object : WebViewClient() {
        override fun onPageFinished(view: WebView?, loaded: String?) {
            if (loaded != null && loaded != "about:blank") pageLoaded.value = true
        }
    }

/** What the print dialog shows while [job] is worked on. */
@Composable
internal fun PrintJobStatus(job: PrintJob, status: MutableState<String>) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(job.name, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(status.value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
