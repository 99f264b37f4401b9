// Stands in for the Solveria Books server's database: the whole data model of the replacement
// server (users, tokens, companies, memberships and each company's books), kept in memory.
// Shared by Accounts.kt, Books*.kt and Reports*.kt; callers hold BooksServer's lock.
package com.solveria.books.server

import com.solveria.books.api.CompanyProfile
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A refusal with its HTTP status; the server answers it as `{"error": message}`. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)
fun bad(message: String): Nothing = fail(400, message)
fun notFound(message: String): Nothing = fail(404, message)

// ---------- users, tokens, companies, memberships ----------

class UserRec(val id: Int, var email: String, var name: String, var salt: String, var hash: String) {
    fun checks(password: String) = hashPassword(password, salt) == hash
    fun setPassword(password: String) { salt = randomToken(8); hash = hashPassword(password, salt) }
}

class TokenRec(val token: String, val userId: Int, val expiresAt: Long, var revoked: Boolean = false)

/** A user's place in a company. Roles: owner, admin, accountant, cashier, storekeeper, editor, viewer. */
class MemberRec(
    val userId: Int, val companyId: Int, var role: String,
    val invitedAt: String = nowStamp(), var lastLoginAt: String = "", val owner: Boolean = false,
)

val ROLES = listOf("owner", "admin", "accountant", "cashier", "storekeeper", "editor", "viewer")

// ---------- masters ----------

/** nature: Assets, Liabilities, Income or Expenses (stored on every group, sub-groups copy their parent's). */
class GroupRec(val id: Int, var name: String, var nature: String, var parentId: Int = 0)

class LedgerRec(
    val id: Int, var name: String, var groupId: Int,
    var openingBal: Double = 0.0, var openingDr: Boolean = true,
    var gstin: String = "", var state: String = "", var phone: String = "", var email: String = "",
    var address: String = "", var creditDays: Int = 0,
)

class StockGroupRec(val id: Int, var name: String)
class UnitRec(val id: Int, var symbol: String, var formalName: String = "", var decimals: Int = 0)
class GodownRec(val id: Int, var name: String)

class ItemRec(
    val id: Int, var name: String, var hsn: String = "", var gstRate: Double = 0.0, var saleRate: Double = 0.0,
    var unitId: Int = 0, var stockGroupId: Int = 0, var opQty: Double = 0.0, var opRate: Double = 0.0,
    var reorder: Double = 0.0,
)

// ---------- vouchers ----------

/** One posting. dr = true for a debit. staffId tags payroll advance lines to a staff ledger (0 = none). */
class AcLine(var ledgerId: Int, var amount: Double, var dr: Boolean, var staffId: Int = 0)

/** One item line; amount = qty × rate × (1 − disc/100), before tax. */
class InvLine(
    var itemId: Int, var qty: Double, var rate: Double, var disc: Double = 0.0, var amount: Double = 0.0,
    var gstRate: Double = 0.0, var desc: String = "", var godownId: Int = 0,
)

/** Part of a receipt/payment set against an invoice voucher. */
class SettleRec(var invoiceId: Int, var amount: Double)

class VoucherRec(
    val id: Int, var type: String, var number: String, var date: LocalDate,
    var dueDate: LocalDate? = null, var partyId: Int = 0, var incomeLedgerId: Int = 0,
    var reference: String = "", var narration: String = "", var placeOfSupply: String = "",
    var roundOff: Boolean = false,
    val lines: MutableList<AcLine> = mutableListOf(),
    val items: MutableList<InvLine> = mutableListOf(),
    val settlements: MutableList<SettleRec> = mutableListOf(),
) {
    fun dr() = lines.filter { it.dr }.sumOf { it.amount }
    fun cr() = lines.filter { !it.dr }.sumOf { it.amount }
}

/** Voucher types with their series label and default prefix. */
val VOUCHER_TYPES = linkedMapOf(
    "SALES" to ("Sales Invoice" to "INV-"),
    "PURCHASE" to ("Purchase Bill" to "PUR-"),
    "CREDIT_NOTE" to ("Credit Note" to "CN-"),
    "DEBIT_NOTE" to ("Debit Note" to "DN-"),
    "RECEIPT" to ("Receipt" to "RCT-"),
    "PAYMENT" to ("Payment" to "PAY-"),
    "CONTRA" to ("Contra" to "CTR-"),
    "JOURNAL" to ("Journal" to "JV-"),
    "SALARY" to ("Salary" to "SAL-"),
    "QUOTATION" to ("Quotation" to "QT-"),
)

/** +1 when the type brings stock in, −1 when it sends stock out, 0 when it moves none. */
fun stockSign(type: String) = when (type) {
    "PURCHASE", "CREDIT_NOTE" -> 1
    "SALES", "DEBIT_NOTE" -> -1
    else -> 0
}

class SeriesRec(val type: String, var prefix: String, var last: Int = 0) {
    val label get() = VOUCHER_TYPES[type]?.first ?: type
    fun preview() = prefix + (last + 1)
    fun take(): String { last += 1; return prefix + last }
}

// ---------- quotations, settings, share links, payroll ----------

class QuoteLine(var itemId: Int, var qty: Double, var rate: Double, var amount: Double = 0.0, var gstRate: Double = 0.0, var desc: String = "")

class QuotationRec(
    val id: Int, var number: String, var date: LocalDate, var partyId: Int = 0, var placeOfSupply: String = "",
    var reference: String = "", var narration: String = "", var validUntil: LocalDate? = null,
    val lines: MutableList<QuoteLine> = mutableListOf(), var convertedTo: Int = 0,
)

class SettingsRec(
    var upiVpa: String = "", var upiName: String = "",
    var bankName: String = "", var bankAccount: String = "", var bankIfsc: String = "", var bankBranch: String = "",
    var terms: String = "", var declaration: String = "",
    var extra: MutableList<String> = mutableListOf(), var extraFields: MutableList<String> = mutableListOf(),
    var logo: ByteArray? = null, var logoMime: String = "",
)

/** A public read-only link: voucherId for an invoice, ledgerId for a party portal. */
class ShareRec(val id: Int, val token: String, val voucherId: Int = 0, val ledgerId: Int = 0, var revoked: Boolean = false, val createdAt: String = nowStamp())

/**
 * Payroll: staff are ledgers. salary/deduction per staff ledger id; attendance per month (yyyy-MM)
 * per staff as one letter a day (P, A, L or blank); booked salary vouchers per month per staff.
 */
class PayrollRec(
    val salary: MutableMap<Int, Double> = mutableMapOf(),
    val deduction: MutableMap<Int, Double> = mutableMapOf(),
    val attendance: MutableMap<String, MutableMap<Int, String>> = mutableMapOf(),
    var payFromId: Int = 0,
    var advancesId: Int = 0,
    val booked: MutableMap<String, MutableMap<Int, Int>> = mutableMapOf(),
)

/** A company: its profile and all its books. */
class CompanyRec(
    val id: Int, var name: String, var address: String = "", var state: String = "", var stateCode: String = "",
    var gstin: String = "", var pan: String = "", var email: String = "", var phone: String = "",
    var fyStart: String = "", var booksFrom: String = "", val ownerId: Int = 0,
) {
    val groups = mutableListOf<GroupRec>()
    val ledgers = mutableListOf<LedgerRec>()
    val stockGroups = mutableListOf<StockGroupRec>()
    val units = mutableListOf<UnitRec>()
    val godowns = mutableListOf<GodownRec>()
    val items = mutableListOf<ItemRec>()
    val vouchers = mutableListOf<VoucherRec>()
    val series = linkedMapOf<String, SeriesRec>()
    val quotations = mutableListOf<QuotationRec>()
    val settings = SettingsRec()
    val shares = mutableListOf<ShareRec>()
    val payroll = PayrollRec()

    fun profile(owner: Boolean = false) = CompanyProfile(
        id, name, address, state, stateCode, gstin, pan, email, phone, fyStart, booksFrom, owner,
    )

    // ----- lookups -----
    fun ledger(id: Int) = ledgers.firstOrNull { it.id == id }
    fun ledgerOf(id: Int) = ledger(id) ?: notFound("Ledger not found.")
    fun ledgerNamed(name: String) = ledgers.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun group(id: Int) = groups.firstOrNull { it.id == id }
    fun groupNamed(name: String) = groups.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun groupOf(l: LedgerRec) = group(l.groupId)
    fun natureOf(l: LedgerRec) = groupOf(l)?.nature ?: ""
    fun item(id: Int) = items.firstOrNull { it.id == id }
    fun itemOf(id: Int) = item(id) ?: notFound("Item not found.")
    fun unit(id: Int) = units.firstOrNull { it.id == id }
    fun voucher(id: Int) = vouchers.firstOrNull { it.id == id }
    fun voucherOf(id: Int) = voucher(id) ?: notFound("Voucher not found.")

    /** True when the group is [name] or lies under it. */
    fun groupIsUnder(groupId: Int, name: String): Boolean {
        var g = group(groupId); var hops = 0
        while (g != null && hops++ < 50) { if (g.name.equals(name, true)) return true; g = group(g.parentId) }
        return false
    }
    fun ledgersUnder(groupName: String) = ledgers.filter { groupIsUnder(it.groupId, groupName) }

    /** Opening balance signed: Dr positive, Cr negative. */
    fun openingSigned(l: LedgerRec) = if (l.openingDr) l.openingBal else -l.openingBal

    /** (voucher, line) pairs posting to the ledger, dated within [from, to] (null = open end), by date then id. */
    fun postings(ledgerId: Int, from: LocalDate? = null, to: LocalDate? = null): List<Pair<VoucherRec, AcLine>> =
        vouchers.asSequence()
            .filter { (from == null || !it.date.isBefore(from)) && (to == null || !it.date.isAfter(to)) }
            .sortedWith(compareBy({ it.date }, { it.id }))
            .flatMap { v -> v.lines.filter { it.ledgerId == ledgerId }.map { v to it } }
            .toList()

    /** Movement (Dr − Cr) in [from, to]. */
    fun movement(ledgerId: Int, from: LocalDate? = null, to: LocalDate? = null) =
        postings(ledgerId, from, to).sumOf { (_, l) -> if (l.dr) l.amount else -l.amount }

    /** Balance as at [to] (null = everything), opening included: Dr positive, Cr negative. */
    fun balance(ledgerId: Int, to: LocalDate? = null): Double =
        money(openingSigned(ledgerOf(ledgerId)) + movement(ledgerId, null, to))

    /** Quantity on hand as at [to]: opening qty + in − out. */
    fun stockQty(itemId: Int, to: LocalDate? = null): Double {
        val it0 = itemOf(itemId)
        return it0.opQty + vouchers.filter { to == null || !it.date.isAfter(to) }
            .sumOf { v -> stockSign(v.type) * v.items.filter { it.itemId == itemId }.sumOf { it.qty } }
    }

    /** An invoice's value: what its party line carries (or the larger side when there is no party). */
    fun invoiceTotal(v: VoucherRec): Double =
        money(v.lines.filter { it.ledgerId == v.partyId && v.partyId != 0 }.sumOf { it.amount }.takeIf { it > 0 } ?: maxOf(v.dr(), v.cr()))

    /** Settled against the invoice by receipts/payments dated up to [to]. */
    fun paidOn(invoiceId: Int, to: LocalDate? = null): Double =
        money(vouchers.filter { to == null || !it.date.isAfter(to) }.sumOf { v -> v.settlements.filter { it.invoiceId == invoiceId }.sumOf { it.amount } })

    fun dueOn(invoice: VoucherRec, to: LocalDate? = null) = money(invoiceTotal(invoice) - paidOn(invoice.id, to))

    // ----- numbering -----
    fun seriesOf(type: String) = series.getOrPut(type) { SeriesRec(type, VOUCHER_TYPES[type]?.second ?: "$type-") }
    /** The next number of the type's series, without using it. */
    fun previewNumber(type: String) = seriesOf(type).preview()
    /** Uses up and returns the next number of the type's series. */
    fun nextNumber(type: String) = seriesOf(type).take()

    // ----- periods -----
    /** Start of the financial year holding [day], from fy_start's month and day (default 1 April). */
    fun fyStartFor(day: LocalDate): LocalDate {
        val fs = parseDateOrNull(fyStart)
        val m = fs?.monthValue ?: 4; val d = fs?.dayOfMonth ?: 1
        val start = LocalDate.of(day.year, m, d)
        return if (day.isBefore(start)) start.minusYears(1) else start
    }

    /** The period a report uses: blank from = start of the current financial year, blank to = today. */
    fun period(from: String?, to: String?, today: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> {
        val t = parseDateOrNull(to) ?: today
        val f = parseDateOrNull(from) ?: fyStartFor(if (to.isNullOrBlank()) today else t)
        return f to t
    }
}

/** Everything the server holds. One instance per BooksServer. */
class Store {
    private var lastId = 0
    fun nextId() = ++lastId

    val users = mutableListOf<UserRec>()
    val tokens = mutableMapOf<String, TokenRec>()
    val companies = mutableListOf<CompanyRec>()
    val members = mutableListOf<MemberRec>()

    fun user(id: Int) = users.firstOrNull { it.id == id }
    fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun company(id: Int) = companies.firstOrNull { it.id == id }
    fun membership(userId: Int, companyId: Int) = members.firstOrNull { it.userId == userId && it.companyId == companyId }
    fun membersOf(companyId: Int) = members.filter { it.companyId == companyId }

    fun addUser(email: String, name: String, password: String): UserRec {
        val u = UserRec(nextId(), email.trim(), name.trim(), "", "")
        u.setPassword(password); users += u; return u
    }

    /** Finds a live token's user, or null. */
    fun userForToken(token: String?): UserRec? {
        val t = tokens[token ?: return null] ?: return null
        if (t.revoked || t.expiresAt < System.currentTimeMillis()) return null
        return user(t.userId)
    }

    fun issueToken(userId: Int, ttlSeconds: Long = TOKEN_TTL): TokenRec =
        TokenRec(randomToken(24), userId, System.currentTimeMillis() + ttlSeconds * 1000).also { tokens[it.token] = it }

    companion object { const val TOKEN_TTL = 30L * 24 * 3600 }
}

// ---------- small shared helpers ----------

private val rng = SecureRandom()

fun randomToken(bytes: Int = 16): String = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }

fun hashPassword(password: String, salt: String): String =
    MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).toByteArray()).joinToString("") { "%02x".format(it) }

fun nowStamp(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/** Rounds to 2 decimals, half up. */
fun money(v: Double): Double = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()

/** A number typed as text ("1,200.50", " 3 "); blank = 0; anything else is a 400. */
fun num(s: String?, what: String = "number"): Double {
    val t = s?.replace(",", "")?.trim().orEmpty()
    if (t.isEmpty()) return 0.0
    return t.toDoubleOrNull() ?: bad("Invalid $what: $s")
}

private val DATE_FORMATS = listOf("yyyy-MM-dd", "dd-MM-yyyy", "yyyyMMdd", "dd/MM/yyyy").map { DateTimeFormatter.ofPattern(it) }

/** Parses yyyy-MM-dd, dd-MM-yyyy, yyyyMMdd or dd/MM/yyyy; blank or unreadable = null. */
fun parseDateOrNull(s: String?): LocalDate? {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return null
    for (f in DATE_FORMATS) try { return LocalDate.parse(t, f) } catch (_: Exception) {}
    return null
}

/** As parseDateOrNull, but an unreadable date is a 400 and a blank one is [default]. */
fun parseDate(s: String?, default: LocalDate = LocalDate.now()): LocalDate =
    if (s.isNullOrBlank()) default else parseDateOrNull(s) ?: bad("Invalid date: $s")

fun iso(d: LocalDate?): String = d?.toString() ?: ""
/** dd-MM-yyyy, as the print pages use. */
fun dmy(d: LocalDate?): String = d?.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) ?: ""

/** GST state codes to state names. */
val GST_STATES = mapOf(
    "01" to "Jammu and Kashmir", "02" to "Himachal Pradesh", "03" to "Punjab", "04" to "Chandigarh",
    "05" to "Uttarakhand", "06" to "Haryana", "07" to "Delhi", "08" to "Rajasthan", "09" to "Uttar Pradesh",
    "10" to "Bihar", "11" to "Sikkim", "12" to "Arunachal Pradesh", "13" to "Nagaland", "14" to "Manipur",
    "15" to "Mizoram", "16" to "Tripura", "17" to "Meghalaya", "18" to "Assam", "19" to "West Bengal",
    "20" to "Jharkhand", "21" to "Odisha", "22" to "Chhattisgarh", "23" to "Madhya Pradesh", "24" to "Gujarat",
    "26" to "Dadra and Nagar Haveli and Daman and Diu", "27" to "Maharashtra", "29" to "Karnataka", "30" to "Goa",
    "31" to "Lakshadweep", "32" to "Kerala", "33" to "Tamil Nadu", "34" to "Puducherry",
    "35" to "Andaman and Nicobar Islands", "36" to "Telangana", "37" to "Andhra Pradesh", "38" to "Ladakh",
    "97" to "Other Territory",
)

/** The state named by a GSTIN's first two digits, or "" when they name none. */
fun stateOfGstin(gstin: String): String = GST_STATES[gstin.trim().take(2)] ?: ""
/** The GST code of a state name, or "". */
fun stateCodeOf(state: String): String = GST_STATES.entries.firstOrNull { it.value.equals(state.trim(), true) }?.key ?: ""

/**
 * Adds a company owned by [ownerId] (as owner member) and seeds its books: the chart of groups, the
 * default ledgers, units, a stock group, a godown and a number series per voucher type.
 */
fun Store.newCompany(p: CompanyProfile, ownerId: Int): CompanyRec {
    val state = p.state.trim().ifEmpty { stateOfGstin(p.gstin) }
    val co = CompanyRec(
        nextId(), p.name.trim(), p.address, state, p.stateCode.trim().ifEmpty { stateCodeOf(state) },
        p.gstin.trim().uppercase(), p.pan.trim().uppercase(), p.email, p.phone,
        p.fyStart.ifBlank { "${LocalDate.now().let { if (it.monthValue < 4) it.year - 1 else it.year }}-04-01" },
        p.booksFrom, ownerId,
    )
    companies += co
    members += MemberRec(ownerId, co.id, "owner", owner = true)
    // name, nature, parent name
    val chart = listOf(
        Triple("Capital Account", "Liabilities", ""), Triple("Loans (Liability)", "Liabilities", ""),
        Triple("Current Liabilities", "Liabilities", ""), Triple("Duties & Taxes", "Liabilities", "Current Liabilities"),
        Triple("Sundry Creditors", "Liabilities", "Current Liabilities"), Triple("Provisions", "Liabilities", "Current Liabilities"),
        Triple("Staff", "Liabilities", "Current Liabilities"),
        Triple("Fixed Assets", "Assets", ""), Triple("Current Assets", "Assets", ""),
        Triple("Sundry Debtors", "Assets", "Current Assets"), Triple("Cash-in-Hand", "Assets", "Current Assets"),
        Triple("Bank Accounts", "Assets", "Current Assets"), Triple("Stock-in-Hand", "Assets", "Current Assets"),
        Triple("Loans & Advances", "Assets", "Current Assets"),
        Triple("Sales Accounts", "Income", ""), Triple("Direct Incomes", "Income", ""), Triple("Indirect Incomes", "Income", ""),
        Triple("Purchase Accounts", "Expenses", ""), Triple("Direct Expenses", "Expenses", ""), Triple("Indirect Expenses", "Expenses", ""),
    )
    for ((name, nature, parent) in chart)
        co.groups += GroupRec(nextId(), name, nature, co.groupNamed(parent)?.id ?: 0)
    val ledgers = listOf(
        "Cash" to "Cash-in-Hand", "Sales" to "Sales Accounts", "Purchase" to "Purchase Accounts",
        "Output CGST" to "Duties & Taxes", "Output SGST" to "Duties & Taxes", "Output IGST" to "Duties & Taxes",
        "Input CGST" to "Duties & Taxes", "Input SGST" to "Duties & Taxes", "Input IGST" to "Duties & Taxes",
        "Round Off" to "Indirect Expenses",
    )
    for ((name, group) in ledgers) co.ledgers += LedgerRec(nextId(), name, co.groupNamed(group)!!.id)
    for ((sym, formal, dec) in listOf(Triple("Nos", "Numbers", 0), Triple("Pcs", "Pieces", 0), Triple("Kg", "Kilograms", 3),
        Triple("Ltr", "Litres", 3), Triple("Mtr", "Metres", 2), Triple("Box", "Boxes", 0)))
        co.units += UnitRec(nextId(), sym, formal, dec)
    co.stockGroups += StockGroupRec(nextId(), "General")
    co.godowns += GodownRec(nextId(), "Main Location")
    for (type in VOUCHER_TYPES.keys) co.seriesOf(type)
    return co
}
