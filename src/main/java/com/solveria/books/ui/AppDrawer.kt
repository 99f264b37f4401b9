/*
 * Builds the app's navigation drawer as one scrollable column: a header with company and user
 * details, a fixed dashboard entry, three collapsible groups of destinations, and a sign-out
 * entry. The destinations come from the top-level HOME and GROUPS values. An entry is highlighted
 * when its route string equals currentRoute, and clicking it reports that route through onSelect.
 * Each group keeps its own expanded flag, which starts true and is held by rememberSaveable so it
 * outlasts recomposition and configuration changes. The drawer holds no navigation state itself:
 * the caller owns the current route and acts on onSelect and onSignOut.
 */
package com.solveria.books.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The dashboard is kept outside GROUPS, so it is always visible and cannot be collapsed away.
 */
private val HOME = Dest("dashboard", "Dashboard", Icons.Rounded.Home)

/**
 * Selection compares routes by plain string equality, so two destinations sharing a route would
 * both show as selected at once.
 */
private val GROUPS = listOf(
    Group(
        "book", "Book", listOf(
            Dest("vouchers", "Vouchers", Icons.AutoMirrored.Rounded.ReceiptLong),
            Dest("payments", "Payments", Icons.Rounded.AccountBalanceWallet),
            Dest("purchases", "Purchases", Icons.Rounded.ShoppingCart),
            Dest("salaries", "Salaries", Icons.Rounded.Savings),
            Dest("quotations", "Quotations", Icons.Rounded.Description),
            Dest("payroll", "Payroll", Icons.Rounded.Payments),
            Dest("daybook", "Day book", Icons.AutoMirrored.Rounded.EventNote),
        ),
    ),
    Group(
        "analysis", "Analysis", listOf(
            Dest("reports", "Reports", Icons.Rounded.BarChart),
            Dest("gst", "GST returns", Icons.Rounded.Receipt),
            Dest("insights", "Insights", Icons.AutoMirrored.Rounded.TrendingUp),
        ),
    ),
    Group(
        "setup", "Setup", listOf(
            Dest("masters", "Masters", Icons.AutoMirrored.Rounded.MenuBook),
            Dest("settings", "Settings", Icons.Rounded.Settings),
            Dest("guide", "User guide", Icons.Rounded.HelpOutline),
            Dest("companies", "Switch company", Icons.Rounded.Business),
        ),
    ),
)

/** Grouped, collapsible navigation drawer. */
@Composable
fun AppDrawer(
    currentRoute: String?,
    companyName: String,
    userName: String?,
    companyGstin: String,
    onSelect: (String) -> Unit,
    onSignOut: () -> Unit,
) {
    // The sheet's colour comes from the theme, so it follows light and dark schemes.
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(),
        drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Scrolling lets every group stay expanded on short screens. The sign-out entry scrolls
        // with the list instead of being pinned to the bottom.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Header(companyName, userName, companyGstin)

            // Top-level destination
            Item(HOME, currentRoute == HOME.route) { onSelect(HOME.route) }

            // Collapsible groups
            GROUPS.forEach { group ->
                GroupBlock(group, currentRoute, onSelect)
            }

            // The spacer, divider and spacer sequence visually separates the account action from
            // the navigation entries above.
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(8.dp))
            // Sign-out is an action rather than a destination, so it is never highlighted and
            // calls onSignOut instead of onSelect.
            NavigationDrawerItem(
                label = { Text("Sign out") },
                selected = false,
                onClick = onSignOut,
                icon = { Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = null) },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}

// Brand + active company
@Composable
private fun Header(companyName: String, userName: String?, companyGstin: String) {
    // The header is not clickable; it only shows which company is active.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 16.dp),
    ) {
        // The fixed brand label stays above the company name whatever company is open.
        Text(
            "Acme Ledger",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(6.dp))
        Text(companyName, style = MaterialTheme.typography.headlineSmall)
        // Null or blank parts are dropped before joining. For example, userName "admin" with a
        // blank GSTIN gives "admin", and with GSTIN X present gives "admin  ·  GSTIN X".
        val signedIn = listOfNotNull(
            userName?.takeIf { it.isNotBlank() },
            companyGstin.takeIf { it.isNotBlank() }?.let { "GSTIN $it" },
        ).joinToString("  ·  ")
        // When both parts are missing, the spacer and the text are both skipped, so the header
        // leaves no empty gap.
        if (signedIn.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                signedIn,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            )
        }
    }
}

@Composable
private fun GroupBlock(group: Group, currentRoute: String?, onSelect: (String) -> Unit) {
    // The group id is an input to rememberSaveable, so giving a group a different id resets its
    // state to expanded.
    var expanded by rememberSaveable(group.id) { mutableStateOf(true) }
    // The whole header row is the toggle target, not just the arrow icon, which gives a larger
    // touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(start = 34.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            group.title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // The description names both the action and the group, for example "Collapse Book", so
        // screen readers can tell the groups apart.
        Icon(
            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = (if (expanded) "Collapse " else "Expand ") + group.title,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The expand and fade animations run together, and the reverse pair runs on collapse. Items
    // are removed from composition once hidden.
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        Column {
            // Each item decides its own highlight by comparing its route with currentRoute, so at
            // most the matching entries light up.
            group.items.forEach { dest ->
                Item(dest, currentRoute == dest.route) { onSelect(dest.route) }
            }
        }
    }
}

@Composable
private fun Item(dest: Dest, selected: Boolean, onClick: () -> Unit) {
    // The icons have no content description because the label text already names the entry. Only
    // the selected-state colours are overridden; the unselected colours keep the library defaults.
    NavigationDrawerItem(
        label = { Text(dest.label) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(dest.icon, contentDescription = null) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
            selectedIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
            selectedTextColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
