/*
 * Holds the app-wide state behind the bookkeeping screens: the signed-in session, the biometric
 * lock flag and one StateFlow per kind of server data. Reads go through the private load helper,
 * or through loadRegister and loadLogo, which follow the same pattern. Each runs an ApiClient call
 * on the IO dispatcher, marks the flow as loading, and writes the result only if the flow still
 * holds that same loading object. Writes go through mutate or create, or through their own
 * coroutines. These report an error message or a new id to a callback and start reloads of the
 * flows they touch. Switching company through chooseCompany resets every company-scoped flow, so
 * any response still in flight for the old company is discarded.
 */
package com.solveria.books.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solveria.books.api.AdvanceLedger
import com.solveria.books.api.Ageing
import com.solveria.books.api.AppUpdate
import com.solveria.books.api.ApiClient
import com.solveria.books.api.BalanceSheet
import com.solveria.books.api.BundleText
import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CompaniesResponse
import com.solveria.books.api.Company
import com.solveria.books.api.CompanyProfile
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.CreatedVoucher
import com.solveria.books.api.Dashboard
import com.solveria.books.api.DayBookResponse
import com.solveria.books.api.EditVoucherRequest
import com.solveria.books.api.ExportFile
import com.solveria.books.api.Godown
import com.solveria.books.api.Group
import com.solveria.books.api.GstSummary
import com.solveria.books.api.Insights
import com.solveria.books.api.JournalVoucherRequest
import com.solveria.books.api.Ledger
import com.solveria.books.api.LedgerStatement
import com.solveria.books.api.MemberInvited
import com.solveria.books.api.OpenInvoice
import com.solveria.books.api.PayrollRoster
import com.solveria.books.api.PrefixNext
import com.solveria.books.api.ProfitLoss
import com.solveria.books.api.PurchaseRegister
import com.solveria.books.api.Quotation
import com.solveria.books.api.QuotationRow
import com.solveria.books.api.QuotationSaveRequest
import com.solveria.books.api.RegisterResponse
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import com.solveria.books.api.SaveSettingsRequest
import com.solveria.books.api.Session
import com.solveria.books.api.Settings
import com.solveria.books.api.ShareLink
import com.solveria.books.api.StockGroup
import com.solveria.books.api.StockItem
import com.solveria.books.api.StockSummary
import com.solveria.books.api.TeamResponse
import com.solveria.books.api.TrialBalance
import com.solveria.books.api.UnitMaster
import com.solveria.books.api.Voucher
import com.solveria.books.api.VoucherList
import com.solveria.books.api.normalizeServerUrl
import com.solveria.books.print.WebPrint
import com.solveria.books.widget.WidgetStore
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shared app state: session, app lock and the data loaders. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * One Session instance is read and written by every member here, and the ApiClient is built
     * over that same object.
     */
    val session = Session(app)
    val api = ApiClient(session)

    init {
        // WebPrint.origin is a shared static value. It is seeded here from the stored server
        // address and kept in step afterwards by setServer.
        WebPrint.origin = session.baseUrl
    }

    /**
     * When normalizeServerUrl rejects the input by returning null, this returns false and changes
     * nothing. Otherwise the normalised form goes into both the session and WebPrint, and the
     * result is true.
     */
    fun setServer(raw: String): Boolean {
        val normalised = normalizeServerUrl(raw) ?: return false
        session.baseUrl = normalised
        WebPrint.origin = normalised
        return true
    }

    /** First route depends on how far sign-in got. */
    val startDestination: String =
        when {
            // This is evaluated once, when the view model is built, so later sign-in or company
            // changes do not update it. With no token the route is login. With a token but a
            // companyId of 0 or below, it is companies. Any other case goes to dashboard.
            session.token == null -> "login"
            session.companyId <= 0 -> "companies"
            else -> "dashboard"
        }

    // ── App lock (biometric). ──
    private val _locked = MutableStateFlow(session.biometricLock && session.token != null)
    /**
     * The app starts locked only when the lock preference is on and a token exists, so a
     * signed-out user never sees the lock screen.
     */
    val locked: StateFlow<Boolean> = _locked
    /**
     * Enabling the lock stores the preference but does not lock the running session at once.
     * Disabling it also clears any current lock. In both cases the widget store is updated on the
     * IO dispatcher in a coroutine that is not awaited.
     */
    fun setBiometricLock(enabled: Boolean) {
        session.biometricLock = enabled
        if (!enabled) _locked.value = false
        viewModelScope.launch {
            withContext(Dispatchers.IO) { WidgetStore.setLocked(getApplication<Application>(), enabled) }
        }
    }
    /** Sets the lock state only; the preference is left alone. */
    fun setLocked(value: Boolean) { _locked.value = value }
    /** True when the app should demand unlock (a lock is configured and the user is signed in). */
    fun needsLock(): Boolean = session.biometricLock && session.token != null

    /**
     * The companies list defaults to fresh = true and is refetched on every call. It is also the
     * one flow that a company switch does not reset.
     */
    fun loadCompanies(fresh: Boolean = true) = load(_companies, fresh) { api.companies() }
    private val _companies = MutableStateFlow(UiState<CompaniesResponse>())
    val companies: StateFlow<UiState<CompaniesResponse>> = _companies

    /**
     * The master lists (ledgers, items, groups, stock groups, units, godowns) default to fresh =
     * false. Repeat calls return early once data is present, so callers pass true after a change,
     * as saveLedger and deleteLedger do.
     */
    fun loadLedgers(fresh: Boolean = false) = load(_ledgers, fresh) { api.ledgers() }
    private val _ledgers = MutableStateFlow(UiState<List<Ledger>>())
    val ledgers: StateFlow<UiState<List<Ledger>>> = _ledgers

    fun loadItems(fresh: Boolean = false) = load(_items, fresh) { api.items() }
    private val _items = MutableStateFlow(UiState<List<StockItem>>())
    val items: StateFlow<UiState<List<StockItem>>> = _items

    fun loadGroups(fresh: Boolean = false) = load(_groups, fresh) { api.groups() }
    private val _groups = MutableStateFlow(UiState<List<Group>>())
    val groups: StateFlow<UiState<List<Group>>> = _groups

    fun loadStockGroups(fresh: Boolean = false) = load(_stockGroups, fresh) { api.stockGroups() }
    private val _stockGroups = MutableStateFlow(UiState<List<StockGroup>>())
    val stockGroups: StateFlow<UiState<List<StockGroup>>> = _stockGroups

    fun loadUnits(fresh: Boolean = false) = load(_units, fresh) { api.units() }
    private val _units = MutableStateFlow(UiState<List<UnitMaster>>())
    val units: StateFlow<UiState<List<UnitMaster>>> = _units

    fun loadGodowns(fresh: Boolean = false) = load(_godowns, fresh) { api.godowns() }
    private val _godowns = MutableStateFlow(UiState<List<Godown>>())
    val godowns: StateFlow<UiState<List<Godown>>> = _godowns

    fun loadDashboard(force: Boolean = true) = load(_dashboard, force) {
        // The company id is captured before the request. The widget is written only if the same
        // company is still active when the dashboard arrives. This save runs inside the block, on
        // the IO dispatcher.
        val company = session.companyId
        api.dashboard().also { d ->
            // Keep the home-screen widget in step with the latest dashboard, unless the company was switched
            // while the request ran: the widget is then the new company's.
            if (session.companyId == company) WidgetStore.save(
                getApplication<Application>(), session.companyName ?: "Sample Ledger", d, session.biometricLock)
        }
    }
    private val _dashboard = MutableStateFlow(UiState<Dashboard>())
    val dashboard: StateFlow<UiState<Dashboard>> = _dashboard

    fun loadDayBook(fresh: Boolean = true) = load(_dayBook, fresh) { api.dayBook() }
    private val _dayBook = MutableStateFlow(UiState<DayBookResponse>())
    val dayBook: StateFlow<UiState<DayBookResponse>> = _dayBook

    /**
     * A non-positive id has no server record to fetch. The flow gets a blank Ledger(0, "")
     * straight away, with no loading phase and no request. Any positive id is always refetched.
     */
    fun loadLedger(id: Int) { if (id <= 0) { _ledger.value = UiState<Ledger>(data = Ledger(0, "")); return }; load(_ledger, true) { api.ledger(id) } }
    private val _ledger = MutableStateFlow(UiState<Ledger>())
    val ledger: StateFlow<UiState<Ledger>> = _ledger

    /**
     * Items follow the same rule as loadLedger: an id of 0 or below yields StockItem(0, "") at
     * once, without a request.
     */
    fun loadItem(id: Int) { if (id <= 0) { _item.value = UiState<StockItem>(data = StockItem(0, "")); return }; load(_item, true) { api.item(id) } }
    private val _item = MutableStateFlow(UiState<StockItem>())
    val item: StateFlow<UiState<StockItem>> = _item

    fun loadVoucher(id: Int) = load(_voucher, true) { api.voucher(id) }
    private val _voucher = MutableStateFlow(UiState<Voucher>())
    val voucher: StateFlow<UiState<Voucher>> = _voucher

    /**
     * Every call writes the single vouchers flow, so the filters of the latest completed call
     * decide what is shown. Empty strings are passed to the api as they are.
     */
    fun loadVouchers(type: String = "", from: String = "", to: String = "", status: String = "", fresh: Boolean = true) = load(_vouchers, fresh) { api.voucherList(type, from, to, status) }
    private val _vouchers = MutableStateFlow(UiState<VoucherList>())
    val vouchers: StateFlow<UiState<VoucherList>> = _vouchers

    /** One register per kind, each with its own loading state. */
    fun loadRegister(kind: String, from: String = "", to: String = "", fresh: Boolean = true) {
        // This mirrors load but keys the state by kind inside one map. A register of one kind that
        // is loading does not block another kind; only a second request for the same kind is
        // skipped.
        val state = _registers.value[kind] ?: UiState()
        if (state.loading) return
        if (!fresh && state.data != null) return
        viewModelScope.launch {
            // The loading entry carries the earlier data so the screen can keep showing it. Its
            // identity is checked below before any write.
            val loading = UiState(loading = true, data = state.data)
            _registers.value = _registers.value + (kind to loading)
            try {
                val data = withContext(Dispatchers.IO) { api.register(kind, from, to) }
                // Reads the map again at write time rather than reusing the copy taken before the
                // launch, so registers of other kinds that finished in between are kept. A company
                // switch meanwhile has emptied the map, and the old company's register is dropped.
                if (_registers.value[kind] === loading) _registers.value = _registers.value + (kind to UiState(data = data))
            } catch (e: Exception) {
                // On failure, the data this kind had before the call is kept alongside the error
                // message. The default text is used when the exception carries no message.
                if (_registers.value[kind] === loading) _registers.value = _registers.value +
                    (kind to UiState(data = state.data, error = e.message ?: "Could not load that register."))
            }
        }
    }
    /**
     * This map is visible across the module, not only inside this class. clearCompanyScopedData
     * replaces it with emptyMap(), which makes every pending identity check fail.
     */
    internal val _registers = MutableStateFlow<Map<String, UiState<RegisterResponse>>>(emptyMap())
    val registers: StateFlow<Map<String, UiState<RegisterResponse>>> = _registers

    /** Unpaid invoices of the given type for one party ledger. */
    fun loadOpenInvoices(ledgerId: Int, type: String = "SALES") {
        // A ledger id of 0 or below yields an empty list at once, without a request. The type
        // defaults to SALES.
        if (ledgerId <= 0) { _openInvoices.value = UiState(data = emptyList()); return }
        load(_openInvoices, true) { api.openInvoices(ledgerId, type) }
    }
    private val _openInvoices = MutableStateFlow(UiState<List<OpenInvoice>>())
    val openInvoices: StateFlow<UiState<List<OpenInvoice>>> = _openInvoices

    /** Without a month, keeps the one already shown, else the current month. */
    fun loadPayroll(month: String? = null, fresh: Boolean = true) {
        // The month is chosen in this order: the argument if given, then the month of the roster
        // already loaded, then today's month. Today's month is the first seven characters of the
        // ISO date, yyyy-MM.
        val target = month ?: (_payroll.value.data?.month ?: LocalDate.now().toString().substring(0, 7))
        load(_payroll, fresh) { api.payrollRoster(target) }
    }
    private val _payroll = MutableStateFlow(UiState<PayrollRoster>())
    val payroll: StateFlow<UiState<PayrollRoster>> = _payroll

    /**
     * There is one advance-ledger flow, so loading another staff member replaces the one shown.
     */
    fun loadAdvanceLedger(staffId: Int) = load(_advanceLedger, true) { api.advanceLedger(staffId) }
    private val _advanceLedger = MutableStateFlow(UiState<AdvanceLedger>())
    val advanceLedger: StateFlow<UiState<AdvanceLedger>> = _advanceLedger

    /**
     * Each call refetches. The tab defaults to gstr1, and empty from/to values go to the api
     * unchanged.
     */
    fun loadGst(from: String = "", to: String = "", tab: String = "gstr1") = load(_gst, true) { api.gstSummary(from, to, tab) }
    private val _gst = MutableStateFlow(UiState<GstSummary>())
    val gst: StateFlow<UiState<GstSummary>> = _gst

    /**
     * Only the to argument is passed, by name, which leaves every other parameter of api.ageing at
     * its default.
     */
    fun loadAgeing(to: String = "") = load(_ageing, true) { api.ageing(to = to) }
    private val _ageing = MutableStateFlow(UiState<Ageing>())
    val ageing: StateFlow<UiState<Ageing>> = _ageing

    /**
     * The team is fetched for the companyId argument rather than the session's, so it can belong
     * to a company other than the active one.
     */
    fun loadTeam(companyId: Int) = load(_team, true) { api.team(companyId) }
    private val _team = MutableStateFlow(UiState<TeamResponse>())
    val team: StateFlow<UiState<TeamResponse>> = _team

    /**
     * The data type is nullable. With fresh = false, a null result counts as not loaded, so the
     * next call fetches again.
     */
    fun loadShareLink(voucherId: Int, fresh: Boolean = true) = load(_shareLink, fresh) { api.shareForVoucher(voucherId) }
    private val _shareLink = MutableStateFlow(UiState<ShareLink?>())
    val shareLink: StateFlow<UiState<ShareLink?>> = _shareLink

    fun loadPortalLink(ledgerId: Int, fresh: Boolean = true) = load(_portalLink, fresh) { api.shareForLedger(ledgerId) }
    private val _portalLink = MutableStateFlow(UiState<ShareLink?>())
    val portalLink: StateFlow<UiState<ShareLink?>> = _portalLink

    /**
     * A minted link is written straight into shareLink, bypassing load's loading guard and
     * identity check. On failure the flow is left as it was, and only the callback receives the
     * message.
     */
    fun shareMint(voucherId: Int, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val link = withContext(Dispatchers.IO) { api.shareMint(voucherId) }
                _shareLink.value = UiState(data = link); onResult(null)
            } catch (e: Exception) { onResult(e.message ?: "Could not make a link.") }
        }
    }

    /**
     * After a successful revoke, the voucher's link is reloaded and then the callback runs. The
     * reload is only started, not awaited.
     */
    fun shareRevoke(voucherId: Int, id: Int, onResult: (String?) -> Unit) =
        mutate({ api.shareRevoke(id) }) { err -> if (err == null) loadShareLink(voucherId); onResult(err) }

    /**
     * This works like shareMint, but the link belongs to a party ledger and is kept in portalLink.
     */
    fun sharePortalMint(ledgerId: Int, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val link = withContext(Dispatchers.IO) { api.shareMintParty(ledgerId) }
                _portalLink.value = UiState(data = link); onResult(null)
            } catch (e: Exception) { onResult(e.message ?: "Could not make a link.") }
        }
    }

    fun sharePortalRevoke(ledgerId: Int, id: Int, onResult: (String?) -> Unit) =
        mutate({ api.shareRevoke(id) }) { err -> if (err == null) loadPortalLink(ledgerId); onResult(err) }

    /**
     * Staff ids become string keys for the request, so {12 to "25000"} is sent as {"12" to
     * "25000"}. On success the roster for that month is reloaded before the callback.
     */
    fun payrollSave(month: String, salaries: Map<Int, String>, deductions: Map<Int, String>, payFrom: Int, dedLedger: Int, onResult: (String?) -> Unit) =
        mutate({ api.payrollSave(month, salaries.mapKeys { it.key.toString() }, deductions.mapKeys { it.key.toString() }, payFrom, dedLedger) }) { err ->
            if (err == null) loadPayroll(month); onResult(err)
        }

    /**
     * Attendance uses the same Int-to-String key conversion as payrollSave, and reloads the
     * month's roster on success.
     */
    fun payrollAttendance(month: String, att: Map<Int, String>, onResult: (String?) -> Unit) =
        mutate({ api.payrollAttendance(month, att.mapKeys { it.key.toString() }) }) { err ->
            if (err == null) loadPayroll(month); onResult(err)
        }

    /** Books one month's payroll and reports the booked count. */
    fun payrollBook(month: String, staff: List<Int>, payDate: String, payFrom: Int, dedLedger: Int, onResult: (Int?, String?) -> Unit) {
        // On success this starts reloads of the month's roster and the day book, then reports
        // res.booked with a null error. On failure the count is null and the message is passed
        // instead.
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { api.payrollBook(month, staff, payDate, payFrom, dedLedger) }
                loadPayroll(month); loadDayBook(true); onResult(res.booked, null)
            } catch (e: Exception) { onResult(null, e.message ?: "Could not book payroll.") }
        }
    }

    /**
     * A successful advance refreshes both the roster for month and that staff member's advance
     * ledger. The month argument is used only for that reload.
     */
    fun payrollGiveAdvance(staff: Int, amount: String, date: String, payFrom: Int, dedLedger: Int, month: String, onResult: (String?) -> Unit) =
        mutate({ api.payrollGiveAdvance(staff, amount, date, payFrom, dedLedger) }) { err ->
            if (err == null) { loadPayroll(month); loadAdvanceLedger(staff) }
            onResult(err)
        }

    /**
     * No month goes to the server; the month only chooses which roster to reload afterwards.
     */
    fun payrollAdvancesLedger(month: String, onResult: (String?) -> Unit) =
        mutate({ api.payrollAdvancesLedger() }) { err -> if (err == null) loadPayroll(month); onResult(err) }

    /**
     * Trial balance, profit and loss, balance sheet, stock summary and the purchase register
     * always refetch. Empty from/to values reach the api unchanged.
     */
    fun loadTrialBalance(from: String = "", to: String = "") = load(_trialBalance, true) { api.trialBalance(from, to) }
    private val _trialBalance = MutableStateFlow(UiState<TrialBalance>())
    val trialBalance: StateFlow<UiState<TrialBalance>> = _trialBalance

    fun loadProfitLoss(from: String = "", to: String = "") = load(_profitLoss, true) { api.profitLoss(from, to) }
    private val _profitLoss = MutableStateFlow(UiState<ProfitLoss>())
    val profitLoss: StateFlow<UiState<ProfitLoss>> = _profitLoss

    fun loadBalanceSheet(from: String = "", to: String = "") = load(_balanceSheet, true) { api.balanceSheet(from, to) }
    private val _balanceSheet = MutableStateFlow(UiState<BalanceSheet>())
    val balanceSheet: StateFlow<UiState<BalanceSheet>> = _balanceSheet

    fun loadStockSummary(from: String = "", to: String = "") = load(_stockSummary, true) { api.stockSummary(from, to) }
    private val _stockSummary = MutableStateFlow(UiState<StockSummary>())
    val stockSummary: StateFlow<UiState<StockSummary>> = _stockSummary

    fun loadPurchaseRegister(from: String = "", to: String = "") = load(_purchaseRegister, true) { api.purchaseRegister(from, to) }
    private val _purchaseRegister = MutableStateFlow(UiState<PurchaseRegister>())
    val purchaseRegister: StateFlow<UiState<PurchaseRegister>> get() = _purchaseRegister

    /**
     * One statement flow serves all ledgers, so loading another ledger replaces the statement
     * shown.
     */
    fun loadStatement(ledgerId: Int, from: String = "", to: String = "") = load(_statement, true) { api.ledgerStatement(ledgerId, from, to) }
    private val _statement = MutableStateFlow(UiState<LedgerStatement>())
    val statement: StateFlow<UiState<LedgerStatement>> get() = _statement

    fun loadInsights(fresh: Boolean = true) = load(_insights, fresh) { api.insights() }
    private val _insights = MutableStateFlow(UiState<Insights>())
    val insights: StateFlow<UiState<Insights>> = _insights

    /**
     * Settings default to the cached value. saveSettings and saveSeries force a refetch after
     * writing.
     */
    fun loadSettings(fresh: Boolean = false) = load(_settings, fresh) { api.settings() }
    private val _settings = MutableStateFlow(UiState<Settings>())
    val settings: StateFlow<UiState<Settings>> = _settings

    fun loadQuotations(fresh: Boolean = true) = load(_quotations, fresh) { api.quotations() }
    private val _quotations = MutableStateFlow(UiState<List<QuotationRow>>())
    val quotations: StateFlow<UiState<List<QuotationRow>>> = _quotations

    /**
     * One quotation flow holds the quotation last requested, and every call refetches.
     */
    fun loadQuotation(id: Int) = load(_quotation, true) { api.quotation(id) }
    private val _quotation = MutableStateFlow(UiState<Quotation>())
    val quotation: StateFlow<UiState<Quotation>> get() = _quotation

    /** Runs [block] on IO and lands its result in [target]; skipped while loading, or when already
     *  loaded unless [fresh]. */
    private fun <T> load(target: MutableStateFlow<UiState<T>>, fresh: Boolean, block: () -> T) {
        // viewModelScope starts coroutines on Main.immediate. A call made on the main thread
        // therefore sets the loading state before launch returns, and a second call right after
        // sees it and is skipped.
        val state = target.value
        if (state.loading) return
        if (!fresh && state.data != null) return
        viewModelScope.launch {
            // The loading state keeps the old data so screens keep showing it. Its object identity
            // is the ticket that the result must still match.
            val loading = UiState(loading = true, data = state.data)
            target.value = loading
            try {
                val data = withContext(Dispatchers.IO) { block() }
                // A company switch meanwhile has reset the state: the old company's result is dropped.
                if (target.value === loading) target.value = UiState(data = data)
            } catch (e: Exception) {
                // On failure, the data from before the call is kept and the message is added. For
                // example, a refresh that fails while offline still shows the last loaded list,
                // with the error beside it.
                if (target.value === loading) target.value = UiState(data = state.data, error = e.message ?: "Could not load.")
            }
        }
    }

    /**
     * Only the token and userName are stored. The company choice and lock state stay as they were,
     * and the caller decides where to go next.
     */
    fun login(email: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.login(email, password) }
                session.token = response.token
                session.userName = response.user.name
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "Sign in failed.")
            }
        }
    }

    /**
     * The session fields are written before the flows are cleared. Clearing then drops any
     * in-flight result for the previous company, through the identity checks in load, loadRegister
     * and loadLogo.
     */
    fun chooseCompany(company: Company) {
        session.companyId = company.id
        session.companyName = company.name
        session.companyState = company.state
        session.companyGstin = company.gstin
        clearCompanyScopedData()
    }

    /**
     * This only forwards to chooseCompany.
     */
    fun selectCompany(company: Company) = chooseCompany(company)

    /** The full profile of company [id] for editing; null when it cannot be read. */
    fun loadCompanyProfile(id: Int, onResult: (CompanyProfile?) -> Unit) {
        // Any failure is passed on as null, and no flow is touched.
        viewModelScope.launch {
            onResult(runCatching { withContext(Dispatchers.IO) { api.company(id) } }.getOrNull())
        }
    }

    /** False when the user's role in the active company is "viewer"; the server has the last word. */
    val canWrite: Boolean
        get() = _companies.value.data?.companies?.firstOrNull { it.id == session.companyId }?.role != "viewer"

    /** The latest published release of the app. */
    suspend fun fetchUpdate(): AppUpdate = withContext(Dispatchers.IO) { api.latestUpdate() }

    /** Drops everything cached for the previous company. */
    private fun clearCompanyScopedData() {
        // Each company-scoped flow gets a new empty UiState, so a pending load finds a different
        // object and drops its result. After the reset the loading flag is false, so a new load
        // can start at once.
        _dashboard.value = UiState()
        viewModelScope.launch {
            // The widget is cleared on IO in its own coroutine, which is not awaited. The flow
            // resets below happen synchronously.
            withContext(Dispatchers.IO) { WidgetStore.clear(getApplication<Application>()) }
        }
        _dayBook.value = UiState()
        _ledgers.value = UiState()
        _items.value = UiState()
        _ledger.value = UiState()
        _item.value = UiState()
        _voucher.value = UiState()
        _vouchers.value = UiState()
        _logo.value = UiState()
        _groups.value = UiState()
        _stockGroups.value = UiState()
        _units.value = UiState()
        _godowns.value = UiState()
        _trialBalance.value = UiState()
        _profitLoss.value = UiState()
        _balanceSheet.value = UiState()
        _stockSummary.value = UiState()
        _purchaseRegister.value = UiState()
        _statement.value = UiState()
        _insights.value = UiState()
        _settings.value = UiState()
        _quotations.value = UiState()
        _quotation.value = UiState()
        _openInvoices.value = UiState()
        _payroll.value = UiState()
        _advanceLedger.value = UiState()
        _gst.value = UiState()
        _ageing.value = UiState()
        _team.value = UiState()
        _shareLink.value = UiState()
        _portalLink.value = UiState()
        // Emptying the map drops every register kind together, including any that are still
        // loading.
        _registers.value = emptyMap()
    }

    fun signOut(onDone: () -> Unit) {
        viewModelScope.launch {
            // The server's token is revoked (a failure there, e.g. offline, doesn't stop the sign-out) and the
            // widget cleared before the session, and onDone runs only after all three.
            withContext(Dispatchers.IO) { runCatching { api.logout() }; WidgetStore.clear(getApplication<Application>()) }
            session.clear()
            // Nobody is signed in to lock out any more, so a sign-out from the lock screen lands on sign-in.
            _locked.value = false
            onDone()
        }
    }

    /**
     * All three create calls share the create helper, which reports the new voucher's id or an
     * error, never both.
     */
    fun createVoucher(request: CreateVoucherRequest, onResult: (Int?, String?) -> Unit) =
        create({ api.createVoucher(request) }, onResult)

    fun createCashVoucher(request: CashVoucherRequest, onResult: (Int?, String?) -> Unit) =
        create({ api.createCashVoucher(request) }, onResult)

    fun createJournalVoucher(request: JournalVoucherRequest, onResult: (Int?, String?) -> Unit) =
        create({ api.createJournalVoucher(request) }, onResult)

    /** Runs a create on IO and reports the new id, or an error message. */
    private fun create(block: () -> CreatedVoucher, onResult: (Int?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) { block() }
                // Only the id reaches the caller; the number and type in CreatedVoucher are not
                // passed on.
                onResult(created.id, null)
            } catch (e: Exception) {
                onResult(null, e.message ?: "That could not be saved.")
            }
        }
    }

    /**
     * A saved ledger forces the ledger list to refetch before the callback runs. The single-ledger
     * flow is not reloaded here.
     */
    fun saveLedger(request: SaveLedgerRequest, onResult: (String?) -> Unit) =
        mutate({ api.saveLedger(request) }) { err ->
            if (err == null) loadLedgers(true)
            onResult(err)
        }

    /**
     * A saved item forces the item list to refetch, since loadItems would otherwise return the
     * cached list.
     */
    fun saveItem(request: SaveItemRequest, onResult: (String?) -> Unit) =
        mutate({ api.saveItem(request) }) { err ->
            if (err == null) loadItems(true)
            onResult(err)
        }

    /**
     * On success the ledger list is refetched. On error the list is left alone and the message
     * goes to the callback.
     */
    fun deleteLedger(id: Int, onResult: (String?) -> Unit) =
        mutate({ api.deleteLedger(id) }) { err ->
            if (err == null) loadLedgers(true)
            onResult(err)
        }

    /** Passes a refusal message, or null on success, to [onResult]. */
    fun deleteItem(id: Int, onResult: (String?) -> Unit) =
        mutate({ api.deleteItem(id) }) { err ->
            if (err == null) loadItems(true)
            onResult(err)
        }

    /** Runs a write on IO and reports its error message, or null on success. */
    private fun <T> mutate(block: () -> T, onResult: (String?) -> Unit) {
        // The value returned by block is discarded. Callbacks run on viewModelScope's main
        // dispatcher, so they may update UI directly.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "Something went wrong.")
            }
        }
    }

    /**
     * A successful delete starts reloads of the day book and the dashboard, then the callback
     * runs.
     */
    fun deleteVoucher(id: Int, onResult: (String?) -> Unit) =
        mutate({ api.deleteVoucher(id) }) { err ->
            if (err == null) { loadDayBook(true); loadDashboard(true) }
            onResult(err)
        }

    /**
     * This uses its own coroutine rather than mutate, so it can reload the edited voucher by
     * request.id, and the day book, before reporting success.
     */
    fun editVoucher(request: EditVoucherRequest, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.editVoucher(request) }
                loadVoucher(request.id); loadDayBook(true)
                onResult(null)
            } catch (e: Exception) { onResult(e.message ?: "Could not save that voucher.") }
        }
    }

    fun saveSettings(request: SaveSettingsRequest, onResult: (String?) -> Unit) =
        mutate({ api.saveSettings(request) }) { err ->
            if (err == null) loadSettings(true)
            onResult(err)
        }

    /**
     * A successful save of numbering series is followed by a forced settings refetch.
     */
    fun saveSeries(series: Map<String, PrefixNext>, onResult: (String?) -> Unit) =
        mutate({ api.saveSeries(series) }) { err ->
            if (err == null) loadSettings(true)
            onResult(err)
        }

    /**
     * The current password and both new-password fields are sent as given; no comparison happens
     * here.
     */
    fun changePassword(current: String, password: String, password2: String, onResult: (String?) -> Unit) =
        mutate({ api.changePassword(current, password, password2) }, onResult)

    /** Creates a company, then refreshes the list so the switcher shows it. */
    fun createCompany(profile: CompanyProfile, onResult: (Int?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) { api.createCompany(profile) }
                loadCompanies(true)
                // If the response has no company object, the callback receives id 0 with a null
                // error rather than a failure.
                onResult(created.company?.id ?: 0, null)
            } catch (e: Exception) {
                onResult(null, e.message ?: "That company could not be created.")
            }
        }
    }

    /** Updating the active company also updates the name kept in [session]. */
    fun updateCompany(profile: CompanyProfile, onResult: (String?) -> Unit) =
        mutate({ api.updateCompany(profile) }) { err ->
            if (err == null) {
                // The companies list is refetched, so the switcher and canWrite see the updated
                // entry.
                loadCompanies(true)
                // The session name changes only for the active company, and only to a non-blank
                // name.
                if (profile.id == session.companyId && profile.name.isNotBlank()) {
                    session.companyName = profile.name
                }
            }
            onResult(err)
        }

    /** Hands back the invited member; reloading the team is left to the caller. */
    fun inviteMember(companyId: Int, email: String, role: String, onResult: (MemberInvited?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val invited = withContext(Dispatchers.IO) { api.inviteMember(companyId, email, role) }
                onResult(invited, null)
            } catch (e: Exception) {
                onResult(null, e.message ?: "Could not invite that member.")
            }
        }
    }

    /**
     * Role changes and removals report only an error or null. Reloading the team is left to the
     * caller.
     */
    fun setMemberRole(companyId: Int, member: Int, role: String, onResult: (String?) -> Unit) =
        mutate({ api.setMemberRole(companyId, member, role) }, onResult)

    fun removeMember(companyId: Int, member: Int, onResult: (String?) -> Unit) =
        mutate({ api.removeMember(companyId, member) }, onResult)

    /**
     * The quotation save result is mapped to CreatedVoucher (id, number, type) so the shared
     * create helper can report its id. The quotation list is refetched on success.
     */
    fun saveQuotation(request: QuotationSaveRequest, onResult: (Int?, String?) -> Unit) =
        create({ api.saveQuotation(request).let { CreatedVoucher(it.id, it.number, it.type) } }) { id, err ->
            if (err == null) loadQuotations(true); onResult(id, err)
        }

    fun deleteQuotation(id: Int, onResult: (String?) -> Unit) =
        mutate({ api.deleteQuotation(id) }) { err ->
            if (err == null) loadQuotations(true)
            onResult(err)
        }

    /**
     * A successful conversion refreshes quotations, the day book and the dashboard. The callback
     * then receives the id of the created voucher.
     */
    fun convertQuotation(id: Int, onResult: (Int?, String?) -> Unit) =
        create({ api.convertQuotation(id) }) { vid, err ->
            if (err == null) { loadQuotations(true); loadDayBook(true); loadDashboard(true) }
            onResult(vid, err)
        }

    /** Fetched once; an already-loaded logo is not fetched again. */
    fun loadLogo() {
        // Once any data is present, even an empty array, the logo is not fetched again. After an
        // error the data is null, so the next call retries. A company switch resets the state.
        if (_logo.value.loading || _logo.value.data != null) return
        viewModelScope.launch {
            val loading = UiState<ByteArray>(loading = true)
            _logo.value = loading
            try {
                val file = withContext(Dispatchers.IO) { api.logo() }
                // As in load(), a company switch meanwhile drops the old company's logo.
                if (_logo.value === loading) _logo.value = UiState(data = file)
            } catch (e: Exception) {
                // The loading state held no data, so an error leaves only the message.
                if (_logo.value === loading) _logo.value = UiState(error = e.message ?: "Could not load the logo.")
            }
        }
    }
    private val _logo = MutableStateFlow(UiState<ByteArray>())
    val logo: StateFlow<UiState<ByteArray>> = _logo

    /**
     * Any failure is reported as null, with no message.
     */
    fun nextNumber(type: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            val next = try {
                withContext(Dispatchers.IO) { api.nextNumber(type).number }
            } catch (e: Exception) {
                null
            }
            onResult(next)
        }
    }

    /**
     * The uploaded bytes become the logo state directly, with no refetch from the server.
     */
    fun uploadLogo(bytes: ByteArray, mime: String, onResult: (String?) -> Unit) =
        mutate({ api.uploadLogo(bytes, mime) }) { err ->
            if (err == null) _logo.value = UiState(data = bytes)
            onResult(err)
        }

    fun removeLogo(onResult: (String?) -> Unit) =
        mutate({ api.removeLogo() }) { err ->
            if (err == null) _logo.value = UiState(data = ByteArray(0))
            onResult(err)
        }

    /** Hands back the finished file. */
    fun exportFile(ds: String, format: String = "csv", from: String = "", to: String = "", extra: Map<String, String> = emptyMap(), onResult: (Result<ExportFile>) -> Unit) {
        // Unlike mutate, failures come back as a failed Result carrying the exception rather than
        // as a message string.
        viewModelScope.launch {
            onResult(runCatching { withContext(Dispatchers.IO) { api.exportFile(ds, format, from, to, extra) } })
        }
    }

    /**
     * The ids are forwarded as given. The Result reaches the callback on the main dispatcher.
     */
    fun bundleMessage(ids: List<Int>, from: String = "", to: String = "", onResult: (Result<BundleText>) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { withContext(Dispatchers.IO) { api.bundleMessage(ids, from, to) } })
        }
    }

    /**
     * A backup takes no arguments; its result or failure is wrapped in a Result, as in exportFile.
     */
    fun backupFile(onResult: (Result<ExportFile>) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { withContext(Dispatchers.IO) { api.backup() } })
        }
    }
}
