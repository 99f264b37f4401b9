package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.solveria.books.api.TBRow
import com.solveria.books.ui.money

// Lazy list item for one trial balance row: debit and credit amounts.
class TbRowItem(
    private val items: List<TBRow>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Paired with endReplaceGroup below; both must run on every call to keep groups balanced.
        composer.startReplaceGroup(388886975)
        val items = this.items[index]
        // Debit, then credit, matching the column order of the totals row.
        Line(
            label = items.name,
            sub = items.group,
            cells = listOf(money(amount = items.dr), money(amount = items.cr)))
        composer.endReplaceGroup()
    }
}
