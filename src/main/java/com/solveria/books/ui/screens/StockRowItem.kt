package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.solveria.books.api.StockRow
import java.util.Locale

// Lazy list item for one stock row: inward, outward and closing quantity.
class StockRowItem(
    private val items: List<StockRow>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Must stay paired with endReplaceGroup below; an early return between them would leave
        // the group open.
        composer.startReplaceGroup(827379730)
        val items = this.items[index]
        // Locale.US keeps a dot separator on every device: 3.5 shows as "3.50".
        Line(
            label = items.name,
            sub = items.unit,
            cells = listOf(
                "%.2f".format(Locale.US, items.inward),
                "%.2f".format(Locale.US, items.outward),
                "%.2f".format(Locale.US, items.closingQty))
        )
        composer.endReplaceGroup()
    }
}
