/*
 * Wraps each server call as a blocking method that builds an OkHttp request, runs it and reads the
 * answer. Each public method names its endpoint and query pairs and hands them to get or post.
 * Those go through request to form the URL, headers and body, then exchange to run the call and
 * close the response, then ok to turn any non-2xx answer into ApiException, then decode to read
 * the JSON into the expected type. The base URL, token and default company id are read from the
 * session each time a request is built, so a change to the session applies to the next call. The
 * byte calls (logo, exportFile, backup, apkBytes) skip decode and read the body directly.
 */
package com.solveria.books.api

import java.io.IOException
import java.util.Base64
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Blocking JSON client for the books server at [Session.baseUrl]; callers run it off the main
 * thread. Every member `foo` is `/api/foo` (aliases use their twin's path):
 *
 *   GET  /api/<member>?<param>=..  companies company latestUpdate team ledgers ledger items item
 *        groups stockGroups units godowns dashboard dayBook voucher voucherList register
 *        openInvoices nextNumber payrollRoster advanceLedger gstSummary ageing trialBalance
 *        profitLoss balanceSheet stockSummary purchaseRegister ledgerStatement insights settings
 *        quotations quotation shareForVoucher shareForLedger bundleMessage(ids=1,2,3)
 *   GET  raw bytes: exportFile backup logo (404 = no logo); apkBytes fetches the URL it is given
 *   POST /api/<member>[?<param>=..] with the request DTO (if any) as the JSON body: login logout
 *        changePassword createCompany updateCompany inviteMember setMemberRole removeMember
 *        saveLedger deleteLedger saveItem deleteItem createVoucher createCashVoucher
 *        createJournalVoucher editVoucher deleteVoucher saveSettings saveSeries saveQuotation
 *        deleteQuotation convertQuotation uploadLogo removeLogo shareMint shareMintParty
 *        shareRevoke payrollSave payrollAttendance payrollBook payrollGiveAdvance
 *        payrollAdvancesLedger
 *
 * Headers: `Authorization: Bearer <token>` on all but login; `X-Company-Id` on company calls.
 * A non-2xx answer throws [ApiException] with the server's `error` text.
 */
class ApiClient(private val session: Session) {

    /**
     * One client serves every call. The interceptor hands each request on unchanged, so requests
     * go out exactly as request builds them.
     */
    private val http = OkHttpClient.Builder().addInterceptor(PassThroughInterceptor()).build()
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. encodeDefaults puts
     * fields left at their default values into request bodies instead of omitting them.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ---- accounts and companies (user level: no company header) ----

    fun login(email: String, password: String): LoginResponse =
        post("login", body(LoginRequest(email, password)), company = null, auth = false)

    /**
     * With Unit as the type, decode skips parsing, so any 2xx body is accepted and thrown away.
     */
    fun logout() { post<Unit>("logout", company = null) }

    /**
     * company = null drops X-Company-Id, but auth keeps its default, so the Bearer token is still
     * sent.
     */
    fun changePassword(current: String, password: String, password2: String): PasswordChanged =
        post("changePassword", body(PasswordRequest(current, password, password2)), company = null)

    fun companies(): CompaniesResponse = get("companies", company = null)

    /**
     * The company is named only by the id query parameter here; no X-Company-Id header goes with
     * it.
     */
    fun company(id: Int): CompanyProfile = get("company", "id" to id, company = null)

    fun createCompany(profile: CompanyProfile): CompanyCreated = post("createCompany", body(profile), company = null)

    fun updateCompany(profile: CompanyProfile): CompanyUpdated = post("updateCompany", body(profile), company = null)

    fun latestUpdate(): AppUpdate = get("latestUpdate", company = null)

    /**
     * companyId travels both as a query parameter and as X-Company-Id, in place of the session's
     * current company. This lets the team of a company other than the selected one be read.
     */
    fun team(companyId: Int): TeamResponse = get("team", "companyId" to companyId, company = companyId)

    fun inviteMember(companyId: Int, email: String, role: String): MemberInvited =
        post("inviteMember", body(MemberInviteRequest(email, role)), "companyId" to companyId, company = companyId)

    fun setMemberRole(companyId: Int, member: Int, role: String): MemberUpdated =
        post("setMemberRole", body(MemberRoleRequest(member, role)), "companyId" to companyId, company = companyId)

    /**
     * A null body reaches post, which turns it into an empty string, so this is still a POST with
     * an empty JSON body.
     */
    fun removeMember(companyId: Int, member: Int): MemberRemoved =
        post("removeMember", null, "companyId" to companyId, "member" to member, company = companyId)

    // ---- masters ----

    fun ledgers(): List<Ledger> = get("ledgers")
    /**
     * The masters calls take the company default, session.companyId, so they always act on the
     * currently selected company.
     */
    fun ledger(id: Int): Ledger = get("ledger", "id" to id)
    fun saveLedger(request: SaveLedgerRequest): MasterMessage = post("saveLedger", body(request))
    /**
     * Delete calls send only the id in the query and an empty POST body.
     */
    fun deleteLedger(id: Int): MasterDeleted = post("deleteLedger", null, "id" to id)
    fun items(): List<StockItem> = get("items")
    fun item(id: Int): StockItem = get("item", "id" to id)
    fun saveItem(request: SaveItemRequest): MasterMessage = post("saveItem", body(request))
    fun deleteItem(id: Int): MasterDeleted = post("deleteItem", null, "id" to id)
    fun groups(): List<Group> = get("groups")
    fun stockGroups(): List<StockGroup> = get("stockGroups")
    fun units(): List<UnitMaster> = get("units")
    fun godowns(): List<Godown> = get("godowns")

    // ---- vouchers ----

    fun dashboard(): Dashboard = get("dashboard")
    fun dayBook(): DayBookResponse = get("dayBook")
    fun voucher(id: Int): Voucher = get("voucher", "id" to id)

    /**
     * All four filters are always sent, even when blank, so the server sees empty values rather
     * than missing keys.
     */
    fun voucherList(type: String, from: String, to: String, status: String): VoucherList =
        get("voucherList", "type" to type, "from" to from, "to" to to, "status" to status)

    fun register(kind: String, from: String, to: String): RegisterResponse =
        get("register", "kind" to kind, "from" to from, "to" to to)

    /**
     * The server wraps the list in a response object; only its rows are returned.
     */
    fun openInvoices(ledgerId: Int, type: String): List<OpenInvoice> =
        get<OpenInvoicesResponse>("openInvoices", "ledgerId" to ledgerId, "type" to type).rows

    fun nextNumber(type: String): NextNumber = get("nextNumber", "type" to type)
    fun createVoucher(request: CreateVoucherRequest): CreatedVoucher = post("createVoucher", body(request))
    fun createCashVoucher(request: CashVoucherRequest): CreatedVoucher = post("createCashVoucher", body(request))
    fun createJournalVoucher(request: JournalVoucherRequest): CreatedVoucher = post("createJournalVoucher", body(request))
    fun editVoucher(request: EditVoucherRequest): CreatedVoucher = post("editVoucher", body(request))
    /**
     * The id goes in the query; the POST body is empty.
     */
    fun deleteVoucher(id: Int): VoucherDeleted = post("deleteVoucher", null, "id" to id)

    // ---- quotations ----

    fun quotations(): List<QuotationRow> = get("quotations")
    fun quotation(id: Int): Quotation = get("quotation", "id" to id)
    fun saveQuotation(request: QuotationSaveRequest): CreatedVoucher = post("saveQuotation", body(request))
    fun deleteQuotation(id: Int): VoucherDeleted = post("deleteQuotation", null, "id" to id)
    fun convertQuotation(id: Int): CreatedVoucher = post("convertQuotation", null, "id" to id)

    // ---- reports ----

    fun trialBalance(from: String, to: String): TrialBalance = get("trialBalance", "from" to from, "to" to to)
    /**
     * Report dates pass through as the strings given; no format is checked or changed here.
     */
    fun profitLoss(from: String, to: String): ProfitLoss = get("profitLoss", "from" to from, "to" to to)
    fun balanceSheet(from: String, to: String): BalanceSheet = get("balanceSheet", "from" to from, "to" to to)
    fun stockSummary(from: String, to: String): StockSummary = get("stockSummary", "from" to from, "to" to to)
    fun purchaseRegister(from: String, to: String): PurchaseRegister = get("purchaseRegister", "from" to from, "to" to to)

    fun ledgerStatement(ledgerId: Int, from: String, to: String): LedgerStatement =
        get("ledgerStatement", "ledgerId" to ledgerId, "from" to from, "to" to to)

    fun ageing(to: String): Ageing = get("ageing", "to" to to)

    /**
     * tab picks which GST summary the server builds, and it is sent alongside the period.
     */
    fun gstSummary(from: String, to: String, tab: String): GstSummary =
        get("gstSummary", "from" to from, "to" to to, "tab" to tab)

    fun insights(): Insights = get("insights")

    // ---- settings and logo ----

    fun settings(): Settings = get("settings")
    fun saveSettings(request: SaveSettingsRequest): SettingsSaved = post("saveSettings", body(request))
    /**
     * The map encodes as a JSON object keyed by the map's keys, each value a serialized
     * PrefixNext.
     */
    fun saveSeries(series: Map<String, PrefixNext>): SeriesSaved = post("saveSeries", body(series))

    /** The logo's raw bytes, or null when the company has none (404). */
    fun logo(companyId: Int = session.companyId): ByteArray? =
        exchange(request("logo", emptyArray(), companyId, null)) { if (it.code == 404) null else ok(it).body!!.bytes() }

    /**
     * Same as logo, but the company id must be given explicitly. logo itself checks for 404 before
     * ok, so a missing logo returns null instead of throwing.
     */
    fun logoBytes(companyId: Int): ByteArray? = logo(companyId)

    /**
     * The bytes are Base64-encoded with the standard alphabet and embedded in the JSON body along
     * with the mime type.
     */
    fun uploadLogo(bytes: ByteArray, mime: String) {
        post<Unit>("uploadLogo", body(LogoUpload(Base64.getEncoder().encodeToString(bytes), mime)))
    }

    /**
     * With no body argument, post sends an empty POST body to the current company.
     */
    fun removeLogo(): LogoRemoved = post("removeLogo")

    // ---- sharing ----

    /** The active link, or null when there is none. */
    fun shareForVoucher(voucherId: Int): ShareLink? = get<ShareResponse>("shareForVoucher", "voucherId" to voucherId).link
    /**
     * A 2xx answer without a link gives null; only non-2xx answers throw.
     */
    fun shareForLedger(ledgerId: Int): ShareLink? = get<ShareResponse>("shareForLedger", "ledgerId" to ledgerId).link

    /**
     * minted turns a 2xx answer that still carries no link into an IOException, so callers always
     * receive a link or an exception.
     */
    fun shareMint(voucherId: Int): ShareLink = minted(post("shareMint", null, "voucherId" to voucherId))
    fun shareMintParty(ledgerId: Int): ShareLink = minted(post("shareMintParty", null, "ledgerId" to ledgerId))
    /**
     * Same call as shareMintParty.
     */
    fun sharePortalMint(ledgerId: Int): ShareLink = shareMintParty(ledgerId)
    /**
     * The link id goes in the query; the server's answer is not parsed.
     */
    fun shareRevoke(id: Int) { post<Unit>("shareRevoke", null, "id" to id) }

    /**
     * The ids join into one parameter: for example [1, 2, 3] becomes ids=1,2,3, and an empty list
     * sends an empty value.
     */
    fun bundleMessage(ids: List<Int>, from: String, to: String): BundleText =
        get("bundleMessage", "ids" to ids.joinToString(","), "from" to from, "to" to to)

    fun bundleText(ids: List<Int>, from: String, to: String): BundleText = bundleMessage(ids, from, to)

    // ---- payroll ----

    fun payrollRoster(month: String): PayrollRoster = get("payrollRoster", "month" to month)
    fun advanceLedger(staffId: Int): AdvanceLedger = get("advanceLedger", "staffId" to staffId)

    /**
     * Each payroll call sends the same request type and picks the action with its action string.
     * Fields not named keep their defaults, and encodeDefaults sends them as well.
     */
    fun payrollSave(month: String, salaries: Map<String, String>, deductions: Map<String, String>, payFrom: Int, dedLedger: Int): PayrollSaved =
        post("payrollSave", body(PayrollActionRequest(action = "save", month = month, salaries = salaries, deductions = deductions, payfrom = payFrom, dedledger = dedLedger)))

    fun payrollAttendance(month: String, att: Map<String, String>): PayrollSaved =
        post("payrollAttendance", body(PayrollActionRequest(action = "attendance", month = month, att = att)))

    /**
     * payDate and the list of staff ids go together with the ledgers the salaries are paid from
     * and deducted to.
     */
    fun payrollBook(month: String, staff: List<Int>, payDate: String, payFrom: Int, dedLedger: Int): PayrollBookedResponse =
        post("payrollBook", body(PayrollActionRequest(action = "book", month = month, staff = staff, payDate = payDate, payfrom = payFrom, dedledger = dedLedger)))

    /**
     * The single staff id is wrapped in a one-element list, because the request's staff field is a
     * list.
     */
    fun payrollGiveAdvance(staff: Int, amount: String, date: String, payFrom: Int, dedLedger: Int): PayrollGiven =
        post("payrollGiveAdvance", body(PayrollActionRequest(action = "advance", staff = listOf(staff), amount = amount, date = date, payfrom = payFrom, dedledger = dedLedger)))

    /**
     * A POST with an empty body, decoded as AdvancesLedger.
     */
    fun payrollAdvancesLedger(): AdvancesLedger = post("payrollAdvancesLedger")

    // ---- files ----

    fun exportFile(ds: String, format: String, from: String, to: String, extra: Map<String, String>): ExportFile {
        // The four fixed pairs come first, and the pairs from extra are appended in the map's
        // iteration order. A key in extra that repeats a fixed name is added as a second
        // parameter; it does not replace the first.
        val query = arrayOf<Pair<String, Any>>("ds" to ds, "format" to format, "from" to from, "to" to to) + extra.toList()
        // When Content-Disposition gives no name, the fallback is built from the format: for
        // example, format "csv" gives export.csv.
        return exchange(request("exportFile", query, session.companyId, null)) { file(ok(it), "export.$format") }
    }

    /**
     * Same call as exportFile.
     */
    fun exportBytes(ds: String, format: String, from: String, to: String, extra: Map<String, String>): ExportFile =
        exportFile(ds, format, from, to, extra)

    /**
     * The fallback file name is backup.json.
     */
    fun backup(): ExportFile = exchange(request("backup", emptyArray(), session.companyId, null)) { file(ok(it), "backup.json") }

    /**
     * Same call as backup.
     */
    fun backupBytes(): ExportFile = backup()

    /** The bytes at [url], absolute or relative to the server. */
    fun apkBytes(url: String): ByteArray {
        // A URL that does not start with "http" (which also covers "https") is joined to the base
        // URL with exactly one slash: "/files/app.apk" and "files/app.apk" both become baseUrl +
        // "/files/app.apk".
        val target = if (url.startsWith("http")) url else session.baseUrl + "/" + url.trimStart('/')
        val builder = Request.Builder().url(target)
        session.token?.let { builder.header("Authorization", "Bearer $it") }
        // The bytes are read inside exchange, before use closes the response.
        return exchange(builder.build()) { ok(it).body!!.bytes() }
    }

    // ---- transport ----

    private inline fun <reified T> get(path: String, vararg query: Pair<String, Any>, company: Int? = session.companyId): T =
        decode(exchange(request(path, query, company, null)) { ok(it).body!!.string() })

    /**
     * A null body becomes "", so request always builds a POST. With auth = false, the
     * Authorization header is left off.
     */
    private inline fun <reified T> post(path: String, body: String? = null, vararg query: Pair<String, Any>, company: Int? = session.companyId, auth: Boolean = true): T =
        decode(exchange(request(path, query, company, body ?: "", auth)) { ok(it).body!!.string() })

    /**
     * reified lets encodeToString find the serializer for the real type at compile time.
     */
    private inline fun <reified T> body(value: T): String = json.encodeToString(value)

    /**
     * Unit short-circuits because those endpoints' bodies are not parsed; calling decodeFromString
     * with Unit as the type would fail on them.
     */
    private inline fun <reified T> decode(text: String): T =
        if (T::class == Unit::class) Unit as T else json.decodeFromString(text)

    /** GET when [body] is null, else POST with [body] as JSON. */
    private fun request(path: String, query: Array<out Pair<String, Any>>, company: Int?, body: String?, auth: Boolean = true): Request {
        // toHttpUrl throws IllegalArgumentException when the base URL is not a valid http or https
        // URL. newBuilder keeps the path so query parameters can be added to it.
        val url = "${session.baseUrl}/api/$path".toHttpUrl().newBuilder()
        // Values go through toString, so Ints become decimal text, and addQueryParameter
        // percent-encodes what needs it.
        query.forEach { (k, v) -> url.addQueryParameter(k, v.toString()) }
        val builder = Request.Builder().url(url.build())
        // When the session has no token, the header is left off rather than sent empty.
        if (auth) session.token?.let { builder.header("Authorization", "Bearer $it") }
        if (company != null) builder.header("X-Company-Id", company.toString())
        // With no post call, the builder stays at its default method, GET.
        if (body != null) builder.post(body.toRequestBody(JSON))
        return builder.build()
    }

    /**
     * use closes the response once read returns, so read must consume the body inside the lambda.
     * A Response returned out of the lambda would have a closed body.
     */
    private fun <T> exchange(request: Request, read: (Response) -> T): T = http.newCall(request).execute().use(read)

    /** Passes a 2xx response through; anything else becomes an [ApiException]. */
    private fun ok(response: Response): Response {
        if (response.isSuccessful) return response
        // The error body is read in full; a missing body gives "".
        val text = response.body?.string().orEmpty()
        // A body that is not JSON or has no error field gives "", and the code is used instead: a
        // 500 with an HTML page throws "HTTP 500", while a 403 with {"error":"No access"} throws
        // "No access".
        val error = runCatching { json.decodeFromString<ApiError>(text).error }.getOrDefault("")
        throw ApiException(response.code, error.ifBlank { "HTTP ${response.code}" })
    }

    /**
     * A 2xx answer with a null link counts as a failure here, unlike in shareForVoucher and
     * shareForLedger.
     */
    private fun minted(response: ShareResponse): ShareLink = response.link ?: throw IOException("No link was made.")

    /** Name from `Content-Disposition: attachment; filename="…"`, title from `X-Title`. */
    private fun file(response: Response, fallback: String): ExportFile {
        // Quotes are optional and the name stops at a quote or semicolon. attachment;
        // filename="TB.csv" gives TB.csv, and filename=TB.csv; size=9 also gives TB.csv.
        val name = response.header("Content-Disposition")
            ?.let { Regex("filename=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: fallback
        // With no X-Title header, the title falls back to the file name.
        return ExportFile(response.body!!.bytes(), name, response.header("X-Title") ?: name)
    }

    private companion object {
        /**
         * The media type used for every JSON POST body.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
