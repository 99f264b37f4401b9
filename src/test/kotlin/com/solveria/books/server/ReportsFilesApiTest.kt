/*
 * Tests payroll, file exports, the JSON backup, server-rendered print pages and the app update
 * feed, each on a fresh TestServer carrying the ReportBooks vouchers. Both payroll tests call ravi
 * first. It creates a staff ledger, gives an advance, and saves June's salary and attendance
 * before the roster or the booking is read. The print test uses a plain OkHttp client so it can
 * send or withhold headers and cookies. The update test starts a second BooksServer over a
 * temporary directory and moves the session to it.
 */
package com.solveria.books.server

import com.solveria.books.api.ApiException
import com.solveria.books.api.SaveLedgerRequest
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Payroll, exports, backup, print pages and app updates, on the books of [ReportBooks]. */
@RunWith(RobolectricTestRunner::class)
class ReportsFilesApiTest {
    private val t = TestServer()
    private val b = ReportBooks(t)
    private val api = t.api

    @After fun stop() = t.close()

    /**
     * June's 30 days are the divisor for the daily rate in the roster.
     */
    private val june = "2025-06" // 30 days

    /** Ravi on 30000 with 2 days absent, an advance of 2000 and 1500 a month recovered. */
    private fun ravi(): Int {
        // The staff group is found by the STAFF_GROUP name; single throws if the company has none
        // or several.
        api.saveLedger(SaveLedgerRequest(name = "Ravi", groupId = api.groups().single { it.name == STAFF_GROUP }.id))
        val id = api.ledgers().single { it.name == "Ravi" }.id
        // The advances ledger id comes from the server, and the same id is passed both to the
        // advance and to payrollSave.
        val advances = api.payrollAdvancesLedger().advances_ledger
        assertTrue(api.payrollGiveAdvance(id, "2000", "2025-06-05", b.cash, advances).given)
        // Monthly salary 30000 and a recovery of 1500, keyed by the ledger id as a string and paid
        // from Cash.
        api.payrollSave(june, mapOf("$id" to "30000"), mapOf("$id" to "1500"), b.cash, advances)
        // Twenty-six marks for days 1 to 26: A on days 3 and 26, L on day 5, P on the other 23;
        // days 27 to 30 stay unmarked.
        api.payrollAttendance(june, mapOf("$id" to "PPAPL" + "P".repeat(20) + "A"))
        return id
    }

    @Test
    fun rosterDeductsAbsenceAndRecoversTheAdvance() {
        val id = ravi()
        val roster = api.payrollRoster(june)
        assertEquals(30, roster.days)
        assertEquals("Staff Advances", roster.payroll.advances.single { it.id == roster.payroll.dedledger }.name)
        val row = roster.rows.single { it.id == id }
        // 2 absent + 1 leave + 23 present = 26 marked, so 4 of June's 30 days are unmarked.
        assertEquals(2, row.cnt.absent); assertEquals(1, row.cnt.leave); assertEquals(4, row.cnt.unmarked)
        assertEquals(2000.0, row.absent, 0.001) // 30000 / 30 days x 2
        assertEquals(2000.0, row.owed, 0.001)
        assertEquals(1500.0, row.deduction, 0.001)
        // 30000 − 2000 for absence − 1500 recovered = 26500, so the leave day costs nothing here.
        assertEquals(26500.0, row.net, 0.001)
    }

    @Test
    fun bookingTwiceBooksOnceAndRecoversTheAdvance() {
        val id = ravi()
        val first = api.payrollBook(june, listOf(id), "2025-06-30", b.cash, 0)
        assertEquals(1, first.booked)
        assertEquals(26500.0, first.rows.single().net, 0.001)
        // Booking the same month and ledger again books nothing.
        assertEquals(0, api.payrollBook(june, listOf(id), "2025-06-30", b.cash, 0).booked)
        val roster = api.payrollRoster(june)
        // The roster points at the voucher the first booking made.
        assertEquals(first.rows.single().id, roster.rows.single().booked!!.id)
        assertEquals(26500.0, roster.totals.paid, 0.001)
        val adv = api.advanceLedger(id)
        // The advance ledger debits the 2000 given and credits the 1500 the booking recovered,
        // leaving 2000 − 1500 = 500.
        assertEquals(listOf("D" to 2000.0, "C" to 1500.0), adv.rows.map { it.drCr to it.amount })
        assertEquals(listOf(2000.0, 500.0), adv.rows.map { it.balance })
        assertEquals(500.0, adv.balance, 0.001)
    }

    @Test
    fun exportRowsEqualTheReportAndUnknownDatasetsAreRefused() {
        val tb = api.trialBalance("", "")
        // Dataset report with r=tb exports the trial balance for the same period the report
        // echoed.
        val file = api.exportFile("report", "csv", tb.from, tb.to, mapOf("r" to "tb", "ledger_id" to "0"))
        assertEquals("trial-balance-${tb.from}-${tb.to}.csv", file.name)
        assertTrue(file.title.startsWith("Trial balance"))
        val lines = String(file.bytes).trim().lines().map { it.split(",") }
        assertEquals("Ledger", lines[0][0])
        // Columns 7 and 8 hold Dr and Cr; there is one line per trial balance row, then a Total
        // line.
        assertEquals(tb.rows.map { Triple(it.name, it.dr, it.cr) } + Triple("Total", tb.totals.dr, tb.totals.cr),
            lines.drop(1).map { Triple(it[0], it[7].toDouble(), it[8].toDouble()) })
        val gst = api.exportFile("gst", "xlsx", "", "", mapOf("ret" to "gstr1"))
        assertTrue(gst.name.startsWith("GST-gstr1-") && gst.name.endsWith(".xlsx"))
        // XLSX is a ZIP container, so its bytes start with PK.
        assertEquals("PK", String(gst.bytes, 0, 2))
        // An unknown dataset comes back as an ApiException with status 400; the cast throws if
        // nothing or another type was thrown.
        val e = runCatching { api.exportFile("ledgers", "csv", "", "", emptyMap()) }.exceptionOrNull() as ApiException
        assertEquals(400, e.status)
    }

    @Test
    fun backupHoldsTheWholeCompany() {
        val file = api.backup()
        assertTrue(file.name.endsWith(".json"))
        val root = Json.parseToJsonElement(String(file.bytes)).jsonObject
        assertEquals("Acme Traders", root.getValue("company").jsonObject.getValue("name").jsonPrimitive.content)
        // Five vouchers: the purchase, two sales, the credit note and the debit note.
        assertEquals(5, root.getValue("vouchers").jsonArray.size)
        assertTrue(root.getValue("ledgers").jsonArray.any { it.jsonObject.getValue("name").jsonPrimitive.content == "HDFC Bank" })
    }

    /**
     * A client separate from the app's ApiClient, so each call sends only the headers passed to
     * get.
     */
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private fun get(path: String, vararg headers: Pair<String, String>) =
        http.newCall(Request.Builder().url(t.server.baseUrl + "/" + path).apply { headers.forEach { header(it.first, it.second) } }.build()).execute()

    @Test
    fun printPagesAcceptThePrimedSessionAndSendStrangersToLogin() {
        val page = "print.php?view=report&r=pl&from=01-04-2001&to=${dmy(b.today)}"
        get(page).use { assertTrue(it.request.url.encodedPath.endsWith("login.php")) }
        // As WebPrint.primeSession asks: bearer token twice and the company; the cookies it sets
        // then carry a WebView that sends nothing else.
        val token = "Bearer ${t.session.token}"
        // The bearer token goes in both Authorization and X-Authorization, with the company id;
        // only the name=value part of each Set-Cookie is kept.
        val cookies = get(page, "Authorization" to token, "X-Authorization" to token, "X-Company-Id" to "${b.company}").use {
            assertEquals(200, it.code)
            it.headers("Set-Cookie").map { c -> c.substringBefore(';') }
        }
        get("print.php?view=invoice&id=${b.saleB2b}", "Cookie" to cookies.joinToString("; ")).use {
            // The cookies alone open the invoice page, which shows the B2B sale's 708 total.
            assertEquals(200, it.code)
            val html = it.body!!.string()
            assertTrue(html.contains("Bharat Stores") && html.contains("708.00"))
        }
        get("assets/css/print.css").use { assertTrue(Regex("""@page\s*\{[^}]*margin:\s*12mm""").containsMatchIn(it.body!!.string())) }
    }

    @Test
    fun latestUpdateIsTheHighestReleaseAndItsApkIsServed() {
        val dir = kotlin.io.path.createTempDirectory("updates").toFile()
        // A second server serving updates from dir; its user is added on the next line with the
        // same credentials, so signIn works there.
        val updates = BooksServer(0, dir)
        try {
            updates.store.addUser(t.email, "Owner", t.password)
            // The session now points at the new server, so the token is issued by it.
            t.session.baseUrl = updates.baseUrl
            t.signIn()
            // An empty folder reports versionCode 0.
            assertEquals(0, api.latestUpdate().versionCode)
            // Files are named versionName-versionCode; 1.7-8 outranks 1.6-7, and its .txt gives
            // the notes.
            File(dir, "1.6-7.apk").writeBytes(ByteArray(10) { 1 })
            File(dir, "1.7-8.apk").writeBytes(ByteArray(20) { 2 })
            File(dir, "1.7-8.txt").writeText("Faster reports")
            val u = api.latestUpdate()
            // Size 20 is the byte length of the 1.7-8 apk.
            assertEquals(listOf("1.7", "8", "Faster reports", "20"), listOf(u.versionName, "${u.versionCode}", u.notes, "${u.size}"))
            val apk = api.apkBytes(u.apkUrl)
            // sha256 is the lowercase hex SHA-256 of the bytes served at apkUrl.
            assertEquals(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, u.sha256)
        } finally {
            // Stops the second server even if an assertion failed; t's own server is closed by
            // stop.
            updates.stop(); dir.deleteRecursively()
        }
    }
}
