/*
 * Builds the home-screen widget's views from the snapshot saved on the device. onUpdate, whether
 * called by the system or by WidgetStore's repaint, loads the snapshot once and gives every widget
 * id the same views from render. render makes a tap open MainActivity, then shows either the
 * placeholder panel or the figures panel, hiding the other with GONE.
 */
package com.solveria.books.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.solveria.books.MainActivity
import com.solveria.books.R
import com.solveria.books.api.Dashboard
import com.solveria.books.ui.money
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Books home-screen widget: month sales and invoice count, receivable, payable and
 * cash/bank for one company.
 * Reads the cached snapshot only: no network.
 */
class BooksWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Null when no snapshot file exists or it cannot be read or decoded, since load swallows
        // failures.
        val snap = WidgetStore.load(context)
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, render(context, snap))
    }

    private fun render(context: Context, snap: WidgetSnapshot?): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_books)

        // Tap opens the app.
        v.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )

        // Locked / cleared / not yet opened: name nothing, show nothing.
        if (snap == null || snap.locked) {
            v.setViewVisibility(R.id.widget_figures, android.view.View.GONE)
            v.setViewVisibility(R.id.widget_placeholder, android.view.View.VISIBLE)
            // Blanks the save time so the placeholder view shows no timestamp.
            v.setTextViewText(R.id.widget_asof, "")
            v.setTextViewText(
                R.id.widget_placeholder,
                if (snap == null) "Open SOLVERIA Books once and these figures appear here."
                else "Locked — open the app to see your figures.",
            )
            // Returns early, so company and figures are never set while locked or empty.
            return v
        }

        val d = snap.dashboard
        v.setViewVisibility(R.id.widget_placeholder, android.view.View.GONE)
        v.setViewVisibility(R.id.widget_figures, android.view.View.VISIBLE)

        v.setTextViewText(R.id.widget_company, snap.company)
        // Formats savedAt as hours and minutes in the device locale, with no date; a save at 14:05
        // reads "as of 14:05".
        v.setTextViewText(
            R.id.widget_asof,
            "as of ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(snap.savedAt))}",
        )

        v.setTextViewText(R.id.widget_sales, money(d.salesMonth))
        // With invoicesMonth 3 this reads "3 invoice(s)  ·  " followed by d.month as stored.
        v.setTextViewText(R.id.widget_caption, "${d.invoicesMonth} invoice(s)  ·  ${d.month}")

        v.setTextViewText(R.id.widget_receivable, money(d.receivable))
        v.setTextViewText(R.id.widget_payable, money(d.payable))
        v.setTextViewText(R.id.widget_cash, money(d.cashBank))
        return v
    }
}
