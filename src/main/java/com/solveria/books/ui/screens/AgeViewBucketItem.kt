/*
 * Renders the ageing bucket at a given index, matching the (scope, index) shape of an indexed lazy
 * list item.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solveria.books.api.AgeBucket
import com.solveria.books.ui.money

internal class AgeViewBucketItem(private val items: List<AgeBucket>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val bucket = items[index]
        // Only a count of exactly 1 takes the singular: 1 gives "1 bill", while 0 gives "0 bills"
        // and 3 gives "3 bills".
        Line(bucket.label, if (bucket.count == 1) "1 bill" else "${bucket.count} bills", listOf(money(bucket.amount)))
    }
  }
