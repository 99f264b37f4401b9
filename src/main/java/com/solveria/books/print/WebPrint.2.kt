package com.solveria.books.print

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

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
                    if (cont.isActive) cont.resume(value == "true")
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
