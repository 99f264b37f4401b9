package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.solveria.books.api.TrialBalance

/**
 * Lazy list item showing the trial balance period from balance.from to balance.to.
 */
internal class TbPeriodItem(
    private val balance: TrialBalance
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        Period(from = balance.from, to = balance.to)
    }
}
