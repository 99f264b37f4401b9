/*
 * Draws the dashboard: an app bar, a "New invoice" button, and a pull-to-refresh list with this
 * month's sales, two amount cards and shortcut cards. DashboardScreen collects the view model's
 * dashboard state, asks for a forced load when it enters composition, and chooses loading, error
 * or content from whether data is present. The private helpers each draw one piece, and navigation
 * and sign-out leave through the callbacks the caller passes in. Printing and sharing go through a
 * function built from the session's token and company id.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solveria.books.print.rememberPrintShare
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.Refreshable
import com.solveria.books.ui.money

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    vm: AppViewModel,
    onNewSale: () -> Unit,
    onDayBook: () -> Unit,
    onOpenNav: () -> Unit,
    onLogout: () -> Unit
) {
    // Each new emission of the dashboard state triggers a recomposition, so the branches below
    // always read the latest value.
    val ui by vm.dashboard.collectAsState()
    // With a Unit key, this runs once each time the screen enters composition, not on every
    // recomposition. It uses the same forced load as pull-to-refresh and retry.
    LaunchedEffect(Unit) { vm.loadDashboard(force = true) }

    // Used as the app bar title when the session has no company name.
    val company = vm.session.companyName ?: "SOLVERIA Books"
    // The function returned here takes a title and a path, as AppBarActions shows.
    val printShare = rememberPrintShare(vm.session.token, vm.session.companyId)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppBarTitle(company) },
                navigationIcon = { AppBarNavigation(onOpenNav) },
                actions = { AppBarActions(printShare, vm, onLogout) }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNewSale,
                icon = { Icon(Icons.Rounded.Add, null) },
                text = { Text("New invoice") }
            )
        }
    ) { pad ->
        val full = Modifier.fillMaxSize()
        // The pull indicator shows only while reloading over data already on screen. For example,
        // loading with no data gives false, and the `when` below shows LoadingView instead.
        val refreshing = ui.loading && ui.data != null
        Refreshable(
            refreshing = refreshing,
            onRefresh = { vm.loadDashboard(force = true) },
            modifier = Modifier.fillMaxSize().padding(pad)
        ) {
            // Copied into locals because `ui` is a delegated property, which cannot be smart-cast;
            // this lets `data` be used as non-null in the else branch.
            val current = ui
            val data = current.data
            // The order of the branches matters. With no data, loading wins over an error. Once
            // data exists, it stays on screen even while a reload runs or an error is set.
            when {
                current.loading && data == null -> LoadingView()
                current.error != null && data == null -> ErrorView(current.error) { vm.loadDashboard(true) }
                // Not loading, no error and no data: nothing is drawn until a load sets data or an
                // error.
                data == null -> {}
                else -> {
                    LazyColumn(
                        modifier = full,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Shows the month's sales total, invoice count and month label from the
                        // loaded data.
                        item { Hero(data.salesMonth, data.invoicesMonth, data.month) }
                        item {
                            // Both cards use weight(1f), so each gets half of the row width left
                            // after the 12dp gap.
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                StatCard(Modifier.weight(1f), "Outstanding", money(data.receivable), Icons.Rounded.Schedule)
                                StatCard(Modifier.weight(1f), "Collected", money(data.cashBank), Icons.Rounded.CheckCircle)
                            }
                        }
                        item {
                            // Tapping the card calls onDayBook.
                            InfoActionCard("Day book", Icons.Rounded.EventNote) { onDayBook() }
                        }
                        item {
                            // Opens the same sidebar as the menu icon.
                            InfoActionCard("More", Icons.Rounded.Apps) { onOpenNav() }
                        }
                        // The extra 80dp at the end lets the last card scroll clear of the
                        // floating "New invoice" button.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Hero(sales: Double, invoices: Int, month: String) {
    // Every text and icon in the hero uses this colour. Secondary items lower its alpha to
    // 0.7–0.75 so the amount stands out.
    val onHero = MaterialTheme.colorScheme.onPrimaryContainer
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the label take the free width, which pushes the icon to the
                // right edge.
                Text(
                    "Sales this month",
                    style = MaterialTheme.typography.labelLarge,
                    color = onHero.copy(alpha = 0.75f),
                    modifier = Modifier.weight(1f)
                )
                Icon(Icons.AutoMirrored.Rounded.TrendingUp, null, tint = onHero.copy(alpha = 0.7f), modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.height(10.dp))
            // Kept to one line, so a long formatted amount is cut with an ellipsis instead of
            // wrapping.
            Text(
                money(sales),
                style = MaterialTheme.typography.headlineMedium,
                color = onHero,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // With 3 invoices and a month value m, this reads "3 invoice(s)  ·  m".
            Text(
                "$invoices invoice(s)  ·  $month",
                style = MaterialTheme.typography.bodySmall,
                color = onHero.copy(alpha = 0.7f)
            )
        }
    }
}

/** The company name, on one line. */
@Composable
private fun AppBarTitle(company: String) {
    // A long company name is cut with an ellipsis so the actions stay visible.
    Text(company, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The menu icon that opens the sidebar. */
@Composable
private fun AppBarNavigation(onMenu: () -> Unit) {
    IconButton(onClick = onMenu) { Icon(Icons.Rounded.Menu, contentDescription = "Menu") }
}

/** Print / share this month's figures, and sign out (the session is cleared before [onSignedOut]). */
@Composable
private fun AppBarActions(printShare: (String, String) -> Unit, vm: AppViewModel, onSignedOut: () -> Unit) {
    // The first argument is the title "Dashboard" and the second is the path
    // "print.php?view=dashboard".
    IconButton(onClick = { printShare("Dashboard", "print.php?view=dashboard") }) {
        Icon(Icons.Rounded.Print, contentDescription = "Print")
    }
    // onSignedOut is only called from inside the callback given to signOut, so navigation waits
    // for signOut to call it back.
    IconButton(onClick = { vm.signOut { onSignedOut() } }) {
        Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "Sign out")
    }
}

/** A small card with an icon, a label and an amount. */
@Composable
private fun StatCard(modifier: Modifier, label: String, value: String, icon: ImageVector) {
    // The caller's modifier carries the row weight, so the card's width comes from the Row in
    // DashboardScreen.
    Card(modifier) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.height(8.dp))
            Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Amounts are kept to one line and cut with an ellipsis when the half-width card is
            // too narrow.
            Text(value, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A full-width tappable card with an icon and a title. */
@Composable
private fun InfoActionCard(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Passing onClick to Card makes the whole card the tap target, not just the icon or title.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the title fill the middle, which pins the arrow icon to the end of
            // the row.
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
