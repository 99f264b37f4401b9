/*
 * Draws the stock row picked by index and hands its name, unit and three quantities, each
 * formatted to two decimals, to Line.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.StockRow
import java.util.Locale

// Lazy list item for one stock row: inward, outward and closing quantity.
class StockRowItem(
    private val items: List<StockRow>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Locale.US fixes the decimal separator as a dot, so 12.5 shows as "12.50" on any device.
        Line(
            row.name,
            row.unit,
            listOf(
                "%.2f".format(Locale.US, row.inward),
                "%.2f".format(Locale.US, row.outward),
                "%.2f".format(Locale.US, row.closingQty)),
        )
    }
}
