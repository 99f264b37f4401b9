// Stands in for the Solveria Books server's payroll: the monthly roster, salaries, attendance,
// salary booking and staff advances of the replacement server (registered by installReports()).
// Staff are the ledgers under the "Staff" group (see /work/notes/payroll-staff.md).
package com.solveria.books.server

import com.solveria.books.api.AdvanceLedger
import com.solveria.books.api.AdvanceRow
import com.solveria.books.api.AdvancesLedger
import com.solveria.books.api.PayrollAccount
import com.solveria.books.api.PayrollActionRequest
import com.solveria.books.api.PayrollBooked
import com.solveria.books.api.PayrollBookedResponse
import com.solveria.books.api.PayrollConfig
import com.solveria.books.api.PayrollCounts
import com.solveria.books.api.PayrollGiven
import com.solveria.books.api.PayrollRoster
import com.solveria.books.api.PayrollRow
import com.solveria.books.api.PayrollSaved
import com.solveria.books.api.PayrollTotals
import java.time.LocalDate
import java.time.YearMonth

const val STAFF_GROUP = "Staff"
private val PAYROLL_EDITORS = arrayOf("owner", "admin", "accountant")

fun BooksServer.installPayroll() {
    api("payrollRoster") { company.payrollRoster(monthOf(param("month")), role in PAYROLL_EDITORS) }
    api("advanceLedger") { company.advanceLedgerOf(intParam("staffId")) }

    api("payrollSave") {
        allow(*PAYROLL_EDITORS)
        val r = body<PayrollActionRequest>(); val co = company; val p = co.payroll
        val month = monthOf(r.month)
        fun amounts(m: Map<String, String>, what: String) = m.map { (k, v) ->
            co.staffOf(k.toIntOrNull() ?: bad("Invalid staff id: $k")).id to num(v, what).also { if (it < 0) bad("The $what can't be negative.") }
        }
        val salaries = amounts(r.salaries, "salary"); val deductions = amounts(r.deductions, "deduction")
        if (r.payfrom > 0) co.ledgerOf(r.payfrom)
        if (r.dedledger > 0) co.ledgerOf(r.dedledger)
        salaries.forEach { (id, v) -> p.salary[id] = v }
        deductions.forEach { (id, v) -> p.deduction[id] = v }
        if (r.payfrom > 0) p.payFromId = r.payfrom
        if (r.dedledger > 0) p.advancesId = r.dedledger
        PayrollSaved(true, month.toString())
    }

    api("payrollAttendance") {
        allow(*PAYROLL_EDITORS)
        val r = body<PayrollActionRequest>(); val co = company
        val month = monthOf(r.month)
        val att = r.att.map { (k, v) ->
            val id = co.staffOf(k.toIntOrNull() ?: bad("Invalid staff id: $k")).id
            id to v.uppercase().map { if (it in "PAL") it else ' ' }.joinToString("").padEnd(month.lengthOfMonth()).take(month.lengthOfMonth())
        }
        val stored = co.payroll.attendance.getOrPut(month.toString()) { mutableMapOf() }
        att.forEach { (id, s) -> stored[id] = s }
        PayrollSaved(true, month.toString())
    }

    // One SALARY voucher per chosen staff member not yet booked for the month:
    // Dr salary expense (salary − absent), Cr advances (recovery, tagged to the staff), Cr pay-from (net).
    api("payrollBook") {
        allow(*PAYROLL_EDITORS)
        val r = body<PayrollActionRequest>(); val co = company; val p = co.payroll
        val month = monthOf(r.month)
        val date = parseDate(r.payDate, month.atEndOfMonth())
        val payFrom = r.payfrom.takeIf { it > 0 } ?: p.payFromId
        val advances = r.dedledger.takeIf { it > 0 } ?: p.advancesId
        val due = r.staff.distinct().map { co.staffOf(it) }.filter { co.bookedVoucher(month, it.id) == null }
            .map { it to co.payrollRow(it, month) }.filter { (_, row) -> row.salary - row.absent > 0.004 }
        if (due.isNotEmpty()) {
            if (co.ledger(payFrom) == null) bad("Choose the bank or cash account salaries are paid from.")
            if (due.any { it.second.deduction > 0 } && co.ledger(advances) == null) bad("Choose the ledger advance recoveries go to.")
        }
        val rows = due.map { (staff, row) ->
            val v = VoucherRec(
                store.nextId(), "SALARY", co.nextNumber("SALARY"), date, partyId = staff.id,
                narration = "Salary for ${monthLabel(month)} - ${staff.name}",
            )
            v.lines += AcLine(co.salaryLedger(store).id, money(row.salary - row.absent), true)
            if (row.deduction > 0) v.lines += AcLine(advances, row.deduction, false, staff.id)
            if (row.net > 0) v.lines += AcLine(payFrom, row.net, false)
            co.vouchers += v
            co.payroll.booked.getOrPut(month.toString()) { mutableMapOf() }[staff.id] = v.id
            PayrollBookedResponse.BookedRow(v.id, staff.id, staff.name, row.net)
        }
        PayrollBookedResponse(rows.size, rows)
    }

    // Dr the advances ledger (tagged to the staff member) / Cr the pay-from account.
    api("payrollGiveAdvance") {
        allow(*PAYROLL_EDITORS)
        val r = body<PayrollActionRequest>(); val co = company; val p = co.payroll
        val staff = co.staffOf(r.staff.firstOrNull() ?: bad("Choose a staff member."))
        val amount = money(num(r.amount, "amount"))
        if (amount <= 0) bad("Enter the advance amount.")
        val advances = co.ledger(r.dedledger.takeIf { it > 0 } ?: p.advancesId) ?: bad("Set up the advances ledger first.")
        val payFrom = co.ledger(r.payfrom.takeIf { it > 0 } ?: p.payFromId) ?: bad("Choose the bank or cash account the advance is paid from.")
        val v = VoucherRec(
            store.nextId(), "PAYMENT", co.nextNumber("PAYMENT"), parseDate(r.date), partyId = advances.id,
            narration = "Advance to ${staff.name}",
        )
        v.lines += AcLine(advances.id, amount, true, staff.id)
        v.lines += AcLine(payFrom.id, amount, false)
        co.vouchers += v
        PayrollGiven(true, v.id)
    }

    // Finds the advances ledger (the one set, or one under Loans & Advances named like it) or makes it.
    api("payrollAdvancesLedger") {
        allow(*PAYROLL_EDITORS)
        val co = company
        val l = co.ledger(co.payroll.advancesId)
            ?: co.ledgersUnder("Loans & Advances").firstOrNull { it.name.contains("advance", ignoreCase = true) }
            ?: LedgerRec(store.nextId(), "Staff Advances", (co.groupNamed("Loans & Advances") ?: bad("The Loans & Advances group is missing.")).id)
                .also { co.ledgers += it }
        co.payroll.advancesId = l.id
        AdvancesLedger(l.id)
    }
}

/** A month as yyyy-MM; blank = this month. */
fun monthOf(s: String): YearMonth =
    if (s.isBlank()) YearMonth.now() else runCatching { YearMonth.parse(s.trim().take(7)) }.getOrNull() ?: bad("Invalid month: $s")

fun CompanyRec.staffLedgers() = ledgersUnder(STAFF_GROUP)

fun CompanyRec.staffOf(id: Int): LedgerRec =
    ledger(id)?.takeIf { groupIsUnder(it.groupId, STAFF_GROUP) } ?: notFound("No staff member with id $id.")

/** The salary expense ledger ("Salary"/"Salaries"), made under Indirect Expenses when there is none. */
private fun CompanyRec.salaryLedger(store: Store): LedgerRec =
    ledgers.firstOrNull { (it.name.equals("Salary", true) || it.name.equals("Salaries", true)) && natureOf(it) == "Expenses" }
        ?: LedgerRec(store.nextId(), if (ledgerNamed("Salary") == null) "Salary" else "Salaries", groupNamed("Indirect Expenses")!!.id)
            .also { ledgers += it }

/** The salary voucher booked for the staff member in the month, if it still exists. */
fun CompanyRec.bookedVoucher(month: YearMonth, staffId: Int): VoucherRec? =
    payroll.booked[month.toString()]?.get(staffId)?.let { voucher(it) }

/** Lines tagged to the staff member's advance, dated up to [to], by date. */
fun CompanyRec.advanceLines(staffId: Int, to: LocalDate? = null) =
    vouchers.filter { to == null || !it.date.isAfter(to) }.sortedWith(compareBy({ it.date }, { it.id }))
        .flatMap { v -> v.lines.filter { it.staffId == staffId }.map { v to it } }

fun CompanyRec.advanceOwed(staffId: Int, to: LocalDate? = null) =
    money(advanceLines(staffId, to).sumOf { (_, l) -> if (l.dr) l.amount else -l.amount })

/**
 * One staff member's month: salary, attendance (blank = present), absent deduction at salary ÷ the
 * month's days per A, advance owed, recovery (the saved deduction, at most what is owed and what is
 * earned), net. A booked month shows the booked recovery and net.
 */
fun CompanyRec.payrollRow(staff: LedgerRec, month: YearMonth): PayrollRow {
    val days = month.lengthOfMonth()
    val att = payroll.attendance[month.toString()]?.get(staff.id).orEmpty()
    val cnt = PayrollCounts(att.count { it == 'P' }, att.count { it == 'A' }, att.count { it == 'L' }, 0)
        .let { it.copy(unmarked = days - it.present - it.absent - it.leave) }
    val salary = money(payroll.salary[staff.id] ?: 0.0)
    val absent = money(salary / days * cnt.absent)
    val booked = bookedVoucher(month, staff.id)
    val owedTo = booked?.date?.let { maxOf(it, month.atEndOfMonth()) } ?: month.atEndOfMonth()
    val owed = advanceOwed(staff.id, owedTo)
    val deduction: Double; val net: Double
    if (booked != null) {
        deduction = money(booked.lines.filter { it.staffId == staff.id && !it.dr }.sumOf { it.amount })
        net = money(booked.lines.filter { it.staffId == 0 && !it.dr }.sumOf { it.amount })
    } else {
        deduction = money(minOf(payroll.deduction[staff.id] ?: 0.0, owed, salary - absent).coerceAtLeast(0.0))
        net = money(salary - absent - deduction)
    }
    return PayrollRow(staff.id, staff.name, salary, absent, owed, deduction, net, att, cnt, booked?.let { PayrollBooked(it.id, it.number) })
}

fun CompanyRec.payrollRoster(month: YearMonth, canEdit: Boolean): PayrollRoster {
    val rows = staffLedgers().map { payrollRow(it, month) }
    val accounts = { names: List<String> -> names.flatMap { ledgersUnder(it) }.map { PayrollAccount(it.id, it.name) } }
    val totals = PayrollTotals(
        money(rows.sumOf { it.salary }), money(rows.sumOf { it.absent }), money(rows.sumOf { it.deduction }),
        money(rows.sumOf { it.net }), money(rows.filter { it.booked != null }.sumOf { it.net }), money(rows.sumOf { it.owed }),
    )
    return PayrollRoster(
        month.toString(), monthLabel(month), month.lengthOfMonth(), 0, canEdit,
        PayrollConfig(payroll.payFromId, payroll.advancesId, accounts(listOf("Cash-in-Hand", "Bank Accounts")), accounts(listOf("Loans & Advances"))),
        rows, totals, "print.php?view=payslip&month=$month",
    )
}

/** Advances given (D) and recovered (C) with the running balance. */
fun CompanyRec.advanceLedgerOf(staffId: Int): AdvanceLedger {
    val staff = staffOf(staffId)
    var bal = 0.0
    val rows = advanceLines(staff.id).map { (v, l) ->
        bal = money(bal + if (l.dr) l.amount else -l.amount)
        AdvanceRow(v.id, v.number, iso(v.date), v.narration, if (l.dr) "D" else "C", l.amount, bal)
    }
    return AdvanceLedger(
        staff.id, staff.name, money(rows.filter { it.drCr == "D" }.sumOf { it.amount }),
        money(rows.filter { it.drCr == "C" }.sumOf { it.amount }), bal, rows,
    )
}
