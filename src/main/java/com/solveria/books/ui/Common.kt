package com.solveria.books.ui

import java.time.LocalDate
import java.util.Locale

// ---- formatting ----

/** Rupee amount rounded to the paisa, with Indian lakh grouping. */
fun money(amount: Double): String {
    // kotlin.math.round sends ties to the even neighbour, so exact half-paisa values may round
    // down.
    val rounded = kotlin.math.round(amount * 100) / 100
    val raw = String.format(Locale.US, "%.2f", rounded)
    // The sign is set aside for grouping and restored before the rupee sign: -1234.5 gives
    // -₹1,234.50.
    val neg = raw.startsWith("-")
    val body = if (neg) raw.substring(1) else raw
    val intPart = body.substringBefore('.')
    val decPart = body.substringAfter('.', "00")
    val grouped = groupIndian(intPart)
    return (if (neg) "-" else "") + "₹" + grouped + "." + decPart
}

/** The formatted amount when debit and credit format alike, otherwise both sides. */
internal fun rowMoney(debit: Double, credit: Double): String {
    val d = money(debit)
    val c = money(credit)
    // The two sides are compared as text, so amounts differing by under a paisa show once.
    return if (d == c) d else "$d Dr · $c Cr"
}

/** Indian digit grouping: the last three digits, then pairs before them (12,34,567). */
private fun groupIndian(digits: String): String {
    if (digits.length <= 3) return digits
    val last3 = digits.takeLast(3)
    val rest = digits.dropLast(3)
    val sb = StringBuilder()
    var n = rest.length
    // Example: 1234567 keeps 567, then the rest, 1234, splits into 12,34, giving 12,34,567.
    while (n > 2) {
        sb.insert(0, "," + rest.substring(n - 2, n))
        n -= 2
    }
    if (n > 0) sb.insert(0, rest.substring(0, n))
    return "$sb,$last3"
}

// ---- date-range presets ----

/**
 * The preset date ranges, in display order, derived from [now]:
 *  - 12m — from the first day of the month 12 months back through today;
 *  - all — from 1970-01-01 through today;
 *  - fy — the current financial year, 1 Apr YYYY to 31 Mar YYYY+1;
 *  - lfy — the financial year before it.
 */
fun quickRanges(now: LocalDate = LocalDate.now()): List<QuickRange> {
    val today = now.toString()
    val twelveMonths = now.minusMonths(12).withDayOfMonth(1).toString()
    // The financial year starts in April, so from January to March it began in the previous
    // calendar year.
    val fyYear = if (now.monthValue >= 4) now.year else now.year - 1
    return listOf(
        QuickRange("12m", "Last 12 months", twelveMonths, today),
        QuickRange("all", "All", "1970-01-01", today),
        QuickRange("fy", "This FY", "%04d-04-01".format(Locale.US, fyYear), "%04d-03-31".format(Locale.US, fyYear + 1)),
        QuickRange("lfy", "Last FY", "%04d-04-01".format(Locale.US, fyYear - 1), "%04d-03-31".format(Locale.US, fyYear)),
    )
}

/** A whole value prints without ".0" (12); others keep up to 4 decimals with trailing zeros
 *  trimmed (0.5). */
fun numText(value: Double): String =
    if (value == kotlin.math.floor(value) && kotlin.math.abs(value) < 1e15) {
        value.toLong().toString()
    } else {
        // 2.00004 formats as 2.0000 and trims to 2.
        String.format(Locale.US, "%.4f", value).trimEnd('0').trimEnd('.')
    }
