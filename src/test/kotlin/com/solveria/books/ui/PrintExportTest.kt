/*
 * Drives the app's print and export buttons under Robolectric and checks what each one hands to
 * the system. Each test posts books through the API with PostedBooks, opens a screen and taps a
 * button. It then calls one of two helpers. printed polls the shown dialogs for a WebView's last
 * loaded URL and replays that URL with OkHttp, sending only the cookie CookieManager holds. shared
 * pops the next started activity, unwraps the chooser's send intent and maps its stream uri back
 * to a cache file.
 */
package com.solveria.books.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import com.solveria.books.export.Exports
import com.solveria.books.print.dmy
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.zip.ZipFile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Print -> PDF -> share and export -> share, up to the hand-over: the print dialog's WebView loading the
 * server page signed in, and the share sheet's chooser carrying the exported file.
 */
@RunWith(RobolectricTestRunner::class)
class PrintExportTest {
    private val app = AppRule()
    @get:Rule val chain: RuleChain = app.chain
    /**
     * A getter, so app.t is read at use time, after the rule chain has run, not when the test
     * instance is constructed.
     */
    private val api get() = app.t.api

    /**
     * Collects WebViews depth-first. WebView is itself a ViewGroup, so it must be matched first;
     * its own children are never searched, and any other View gives an empty list.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits (running what the app posts to the main looper) until [value] gives non-null; on timeout prints every screen. */
    private fun <T : Any> await(value: () -> T?): T {
        // Carries the polled value out of waitUntil, whose lambda can only answer true or false.
        var found: T? = null
        try {
            // Each poll lets queued UI work settle before reading value; the wait ends on the
            // first non-null result or fails after 10 seconds.
            app.compose.waitUntil(10_000) { app.compose.waitForIdle(); found = value(); found != null }
        } catch (e: ComposeTimeoutException) {
            // On timeout, every compose root is fetched, including dialogs and popups, so the
            // failure shows all screens and not only the main one.
            val roots = app.compose.onAllNodes(isRoot())
            // Prints each root's semantics tree on its own line and keeps the timeout as the
            // cause.
            throw AssertionError((0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() }, e)
        }
        // Non-null here, because waitUntil returns normally only after the lambda saw a non-null
        // value.
        return found!!
    }

    /**
     * Waits until the print dialog's WebView loads the server page [path], checks CookieManager holds the
     * session cookie for the origin, and that the server answers that URL with the cookie alone; returns the page.
     */
    private fun printed(path: String): String {
        // The path is joined after a slash, so it must not start with one:
        // "print.php?view=settings" becomes base + "/print.php?view=settings".
        val url = app.t.server.baseUrl + "/" + path
        // Takes the first WebView in any shown dialog whose shadow recorded a loaded URL; a dialog
        // without a window or decor view adds nothing.
        val loaded = await {
            ShadowDialog.getShownDialogs().flatMap { d -> d.window?.decorView?.let { webViews(it) }.orEmpty() }
                .firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }
        }
        // The whole URL is compared, query included, so the view and date parameters the screen
        // builds must match exactly.
        assertEquals(url, loaded)
        // orEmpty turns a missing cookie into "", so the next assertion fails with a message
        // instead of a null error.
        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
        assertTrue(cookie, "books_session=${app.t.session.token}" in cookie)
        // Redirects are not followed, so a request the server turns away with a redirect shows up
        // as a non-200 code.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        // Only the cookie from CookieManager is sent, which shows the WebView's session alone is
        // enough to fetch the page; use closes the response once the body is read.
        client.newCall(Request.Builder().url(url).header("Cookie", cookie).build()).execute().use {
            assertEquals(200, it.code)
            return it.body!!.string()
        }
    }

    /** Waits for the share sheet; checks the chooser hands over [mime] and returns the shared cache file. */
    private fun shared(mime: String): File {
        // nextStartedActivity removes the intent, so each call consumes one hand-over; this is why
        // the report test can call shared twice in a row.
        val chooser = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT; the untyped getter is
        // deprecated, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mime, send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val ctx = RuntimeEnvironment.getApplication()
        // Rebuilds the cache path from the uri's last segment, expecting the file to sit directly
        // in cacheDir/exports.
        val file = File(ctx.cacheDir, "exports/" + uri.lastPathSegment)
        // Round trip: mapping that file through the provider must give back the shared uri, which
        // ties the uri to that file.
        assertEquals(FileProvider.getUriForFile(ctx, "com.solveria.books.fileprovider", file), uri)
        return file
    }

    /**
     * Opens the Export menu and picks the entry by its label, e.g. "CSV" or "Excel (xlsx)".
     */
    private fun export(format: String) {
        app.compose.onNodeWithContentDescription("Export").performClick()
        app.waitFor(format).performClick()
    }

    @Test fun reportExportsCsvAndXlsxAndPrintsItsPage() {
        PostedBooks(api)
        app.openFromMenu("Reports")
        app.waitFor("Sales Accounts")
        // The trial balance's returned from and to supply the period for both the direct export
        // below and the print URL.
        val tb = api.trialBalance("", "")
        export("CSV")
        // The same export is fetched straight from the API so the shared file can be compared with
        // it as text.
        val csv = api.exportFile("report", "csv", tb.from, tb.to, mapOf("r" to "tb")).bytes
        assertEquals(String(csv), shared("text/csv").readText())
        export("Excel (xlsx)")
        // An xlsx is a zip, so only the presence of the workbook part is checked, not the cells.
        ZipFile(shared("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")).use { assertTrue(it.getEntry("xl/workbook.xml") != null) }
        app.waitFor("🖨").performClick()
        // The period dates go through dmy before they reach the query, so the expected URL applies
        // it too.
        val page = printed("print.php?view=report&r=tb&from=${dmy(tb.from)}&to=${dmy(tb.to)}")
        // 1888.00 is either side of the PostedBooks trial balance: 708 + 1000 + 180.
        assertTrue(page, "1888.00" in page)
    }

    @Test fun gstReturnExportsCsvAndPrintsItsPage() {
        PostedBooks(api)
        app.openFromMenu("GST returns")
        app.waitFor("B2B invoices")
        // The expected period runs from the first of this month to today; on the first of a month
        // both are the same date.
        val from = LocalDate.now().withDayOfMonth(1).toString()
        val to = LocalDate.now().toString()
        app.compose.onNodeWithText("Export").performClick()
        val csv = api.exportFile("gst", "csv", from, to, mapOf("ret" to "gstr1")).bytes
        assertEquals(String(csv), shared("text/csv").readText())
        app.compose.onNodeWithText("Print").performClick()
        // 708.00 is the sale's value: 4 × 150 = 600, plus 108 GST.
        assertTrue(printed("gst/gstr1?from=$from&to=$to").contains("708.00"))
    }

    @Test fun voucherPrintsItsPage() {
        val b = PostedBooks(api)
        // The expected path is the print URL the server reports for the sale, not one built here.
        val sale = api.voucher(b.sale)
        app.openFromMenu("Vouchers")
        app.waitFor(sale.number).performClick()
        app.compose.onNodeWithContentDescription("Print or share PDF").performClick()
        assertTrue(printed(sale.printUrl).contains(sale.number))
    }

    @Test fun insightsPrintItsPage() {
        PostedBooks(api)
        app.openFromMenu("Insights")
        app.waitFor("600.00")
        app.compose.onNodeWithContentDescription("Print").performClick()
        // The expected path comes from Exports.insightsPdf over the API's insights; 600.00 is the
        // PostedBooks sales total.
        assertTrue(printed(Exports.insightsPdf(api.insights())).contains("600.00"))
    }

    @Test fun payslipPrintsItsPage() {
        // Adds the staff ledger through PostedBooks and keeps its id, which the payslip URL
        // carries along with the current YearMonth as yyyy-MM.
        val staff = PostedBooks(api).ledger("Ravi Kumar", "Staff")
        app.openFromMenu("Payroll")
        app.waitFor("Payslip").performClick()
        assertTrue(printed("print.php?view=payslip&ledger=$staff&month=${YearMonth.now()}").contains("Ravi Kumar"))
    }

    @Test fun settingsPrintItsPage() {
        // No books are posted; the check relies only on the company name appearing on the settings
        // page.
        app.openFromMenu("Settings")
        app.compose.onNodeWithContentDescription("Print screen").performClick()
        assertTrue(printed("print.php?view=settings").contains("Acme Traders"))
    }

    @Test fun dashboardPrintsThisMonthsFigures() {
        PostedBooks(api)
        app.compose.onNodeWithContentDescription("Print").performClick()
        // This month's figures include the 708.00 sale that PostedBooks posts today.
        assertTrue(printed("print.php?view=dashboard").contains("708.00"))
    }
}
