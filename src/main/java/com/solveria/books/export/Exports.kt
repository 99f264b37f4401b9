package com.solveria.books.export

import com.solveria.books.api.Insights
import com.solveria.books.print.dmy

/** Print pages of the app's own views, as paths relative to the server origin. */
object Exports {
    /**
     * The insights print page for the period [insights] covers (dates as dd-mm-yyyy). A blank date is
     * left out; the server then fills it from the current financial year, as it does for the view.
     */
    fun insightsPdf(insights: Insights): String {
        val dates = listOf("from" to insights.from, "to" to insights.to)
            .filter { it.second.isNotBlank() }
            .joinToString("") { "&${it.first}=${dmy(it.second)}" }
        return "print.php?view=insights$dates"
    }
}
