/*
 * Builds the app's root UI: a modal sidebar drawer wrapping a navigation host that declares every
 * screen route, with a lock overlay drawn over both while the view model reports locked. The view
 * model, nav controller, drawer state and coroutine scope are created once here and handed to the
 * screens, so all screens share one session and one drawer. The current route, read from the back
 * stack, decides whether drawer gestures are on. Sidebar picks go through goTo so each destination
 * keeps one instance with saved state, while sign-out clears the whole stack back to login.
 */
package com.solveria.books

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solveria.books.ui.AppDrawer
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.LockScreen
import com.solveria.books.ui.theme.SolveriaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first frame already draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            SolveriaTheme {
                App()
            }
        }
    }
}


@Composable
fun App(model: AppViewModel = viewModel()) {
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Collected as state so route is recomputed after every navigation, which re-evaluates
    // gesturesEnabled and the drawer's active item.
    val entry by navController.currentBackStackEntryAsState()
    val route = entry?.destination?.route

    // auto-lock when the app goes to the background
    val locked by model.locked.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so the observer is re-registered if the owner changes, and onDispose
    // detaches it from the old lifecycle.
    DisposableEffect(lifecycleOwner) {
        // Locking happens only on ON_STOP and only when needsLock() is true; the only way back out
        // here is the lock screen's onUnlock or sign-out.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && model.needsLock()) model.setLocked(true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverRemover(lifecycleOwner, observer)
    }

    // Enabled only while the drawer is open, so back closes the drawer first; when it is closed,
    // back falls through to the nav controller.
    BackHandler(enabled = drawerState.isOpen) {
        closeSidebar(scope, drawerState)
    }

    // Box draws its children in order, so the lock screen added last sits on top of the drawer and
    // every screen.
    Box {
    // Missing session values fall back: no company name shows a fixed label, no GSTIN an empty
    // string. "companies" is pushed normally so back returns from it; other picks use goTo.
    ModalNavigationDrawer(
        drawerState = drawerState,
        // sidebar navigates only on the main app screens (never during login or a
        // full-screen overlay), but swipe-to-close always works once it is open.
        gesturesEnabled = drawerState.isOpen || route in SIDEBAR_ROUTES,
        drawerContent = {
            AppDrawer(
                currentRoute = route,
                companyName = model.session.companyName ?: "SOLVERIA Books",
                userName = model.session.userName,
                companyGstin = model.session.companyGstin ?: "",
                onSelect = { dest ->
                    closeSidebar(scope, drawerState)
                    if (dest == "companies") navController.navigate(dest) else goTo(navController, dest)
                },
                onSignOut = {
                    closeSidebar(scope, drawerState)
                    model.signOut {
                        // popUpTo(0) with inclusive pops the entire back stack, so back from login
                        // cannot reach a signed-in screen.
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    }
                }
            )
        }
    ) {
        NavHost(navController = navController, startDestination = model.startDestination) {
            composable("login") { with(LoginContent(model, navController)) { Content(it) } }
            composable("companies") { with(CompaniesRoute(model, navController)) { Content(it) } }
            // Only sidebar screens receive the scope and drawer state; login, companies, voucher
            // and invoice screens cannot open the drawer.
            composable("dashboard") { DashboardComposable(model, navController, scope, drawerState)(this, it) }
            composable("reports") { ReportsComposable(model, navController, scope, drawerState)(this, it) }
            composable("insights") { InsightsComposable(model, navController, scope, drawerState)(this, it) }
            composable("vouchers") { VouchersDestination(model, navController, scope, drawerState)(this, it) }
            composable("masters") { MastersDestination(model, navController, scope, drawerState)(this, it) }
            composable("quotations") { QuotationsDestination(model, navController, scope, drawerState)(this, it) }
            composable("settings") { SettingsDestination(model, navController, scope, drawerState)(this, it) }
            composable("daybook") { with(DayBookContent(model, navController, scope, drawerState)) { Content(it) } }
            composable("payroll") { with(PayrollContent(model, navController, scope, drawerState)) { Content(it) } }
            composable("payments") { with(PaymentsRegisterContent(model, navController, scope, drawerState)) { Content(it) } }
            composable("purchases") { with(PurchasesRegisterContent(model, navController, scope, drawerState)) { Content(it) } }
            composable("salaries") { with(RegisterRoute(model, navController, scope, drawerState)) { Content(it) } }
            composable("gst") { with(GstRoute(model, navController, scope, drawerState)) { Content(it) } }
            composable("guide") { with(GuideRoute(model, navController, scope, drawerState)) { Content(it) } }
            // type is a required path segment while party and settle are optional;
            // "newVoucher/sales" yields party "-1" and settle "-1".
            composable(
                "newVoucher/{type}?party={party}&settle={settle}",
                arguments = listOf(
                    navArgument("party") { defaultValue = "-1" },
                    navArgument("settle") { defaultValue = "-1" },
                )
            ) { with(NewVoucherRoute(model, navController)) { Content(it) } }
            // No navArgument is declared for id, so it arrives as a string.
            composable("editVoucher/{id}") { with(VoucherEditRoute(model, navController)) { Content(it) } }
            composable("invoice/{id}") { InvoiceViewComposable(model, navController)(this, it) }
        }
    }
    if (locked) {
        LockScreen(
            userName = model.session.userName,
            onUnlock = { model.setLocked(false) },
            onSignOut = { model.signOut { navController.navigate("login") { popUpTo(0) { inclusive = true } } } }
        )
    }
    }
}

/** Navigate to a sidebar destination, reusing a single instance. */
internal fun goTo(nav: NavHostController, dest: String) {
    // From dashboard → vouchers, picking reports pops vouchers (saving its state) and leaves
    // dashboard → reports; picking vouchers again restores that saved state instead of starting
    // fresh.
    nav.navigate(dest) {
        popUpTo("dashboard") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Screens that show the sidebar / can be opened from it. */
internal val SIDEBAR_ROUTES = setOf(
    "dashboard", "vouchers", "reports", "masters", "quotations", "payroll",
    "payments", "purchases", "salaries", "gst", "insights", "settings", "daybook", "guide"
)

/**
 * Drawer open and close are suspending animations, so they are launched in the composition scope
 * rather than called directly.
 */
internal fun openSidebar(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.open() }
}

/**
 * Fire-and-forget: callers navigate right away without waiting for the close animation to finish.
 */
internal fun closeSidebar(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}

/** Open a voucher from a list, replacing the list on the stack. */
fun openVoucher(nav: NavHostController, voucherId: Int) {
    // Popping first makes the invoice replace the list, so back from the invoice returns to
    // whatever was below the list.
    nav.popBackStack()
    nav.navigate("invoice/$voucherId")
}
