/*
 * Shows the firm's companies and two full-screen sub-views: a form that creates or edits a
 * company, and a team manager for one company. CompaniesScreen keeps which view is showing in
 * local state: the profile being edited, the creating flag and the company whose team is open.
 * When one of these is set, it returns early into CompanyForm or TeamScreen, so the list is not
 * composed. Data comes from the view model's companies and team state flows, and each is drawn as
 * loading, error or content. Every action calls a view-model method with a callback that closes
 * the view, shows a message or reloads the team.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solveria.books.api.Company
import com.solveria.books.api.CompanyProfile
import com.solveria.books.api.TeamMember
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.PickOption
import com.solveria.books.ui.PickerDialog
import com.solveria.books.ui.gstStateOptions
import java.time.LocalDate

// The firm's companies; editing a company or looking at its team takes over the whole screen.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompaniesScreen(model: AppViewModel, onOpenDashboard: () -> Unit) {
    // collectAsState recomposes on each emission. The state's loading, error and data fields
    // decide which branch of the when below is drawn.
    val state by model.companies.collectAsState()
    // A non-null profile both opens the form and is the form's input, so setting it back to null
    // closes the form.
    var editing by remember { mutableStateOf<CompanyProfile?>(null) }
    // Always set together with editing: true from the FAB and false from a row's edit icon. The
    // form reads it to choose between create and update.
    var creating by remember { mutableStateOf(false) }
    // When non-null, the team view for that company replaces the list.
    var teamFor by remember { mutableStateOf<Company?>(null) }

    // Keyed on Unit, so the load runs once when this screen enters composition. The effect sits
    // before the early returns, so it stays composed while the form or team view shows and does
    // not run again when they close.
    LaunchedEffect(Unit) { model.loadCompanies(true) }

    // The form is checked first, so it wins if both sub-views were set. onCancel and onSaved both
    // just clear editing. The return ends this pass before the list's Scaffold is built.
    editing?.let { profile ->
        CompanyForm(model, profile, creating, onCancel = { editing = null }, onSaved = { editing = null })
        return
    }
    // Reached only when no form is open.
    teamFor?.let { company ->
        TeamScreen(model, company, onBack = { teamFor = null })
        return
    }

    // The FAB opens the form on a new CompanyProfile with both dates at fyDefault. For example, a
    // tap in July 2026 goes back three months to April and gives "2026-04-01". Other fields keep
    // CompanyProfile's defaults.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Companies") }) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New company") },
                icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                onClick = {
                    creating = true
                    editing = CompanyProfile(
                        fyStart = fyDefault(), booksFrom = fyDefault(),
                    )
                },
            )
        },
    ) { padding ->
        val s = state
        // The same modifier goes to the loading, error, empty and list views, so each fills the
        // area between the Scaffold's bars.
        val mod = Modifier.fillMaxSize().padding(padding)
        when {
            // The spinner shows only while nothing has loaded yet. A reload that already has data
            // falls through to the old list. Because this case is tested first, loading with no
            // data beats an error.
            s.loading && s.data == null -> LoadingView(mod)
            // Retry repeats the first load with the same argument.
            s.error != null -> ErrorView(s.error ?: "", mod) { model.loadCompanies(true) }
            else -> {
                // orEmpty turns a missing data object into an empty list, so it reaches EmptyView
                // just like a firm with no companies.
                val companies = s.data?.companies.orEmpty()
                if (companies.isEmpty()) {
                    EmptyView(
                        "No company yet",
                        "Create the first one here, or on the website.",
                        mod, Icons.Rounded.Business,
                    )
                } else {
                    // Rows are keyed on company id. LazyColumn throws if two items share a key, so
                    // ids must be unique in the list.
                    LazyColumn(modifier = mod) {
                        items(companies, key = { it.id }) { company ->
                            ListItem(
                                headlineContent = { Text(company.name) },
                                modifier = Modifier.clickable {
                                    // Runs before onOpenDashboard, so the choice is handed to the
                                    // model ahead of navigation.
                                    model.selectCompany(company)
                                    onOpenDashboard()
                                },
                                trailingContent = {
                                    Row {
                                        // Only switches local state; TeamScreen loads the team
                                        // itself.
                                        IconButton(onClick = { teamFor = company }) {
                                            Icon(Icons.Rounded.Group, contentDescription = "Team")
                                        }
                                        // List rows are Company values, so the full profile is
                                        // fetched first. The form opens only inside the callback.
                                        // A null result leaves the list as it is, with no message.
                                        IconButton(onClick = {
                                            model.loadCompanyProfile(company.id) { p ->
                                                if (p != null) {
                                                    // Cleared before editing is set, so the form opens
                                                    // in update mode even after an earlier create.
                                                    creating = false
                                                    editing = p
                                                }
                                            }
                                        }) {
                                            Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                                        }
                                    }
                                },
                            )
                            // Drawn inside each item, so every row, including the last, gets a
                            // divider.
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

// April 1 that starts the running financial year (January to March still belong to the one begun last April).
private fun fyDefault(): String = LocalDate.now().minusMonths(3).withMonth(4).withDayOfMonth(1).toString()

/**
 * Edits a copy of the profile in local fields. Saving builds a new CompanyProfile and sends it to
 * createCompany or updateCompany, depending on creating. The fields are remembered under
 * profile.id: a profile with another id resets them, while recomposition keeps typed text. The
 * saving flag blocks a second send and swaps the FAB icon for a spinner. saveError shows a
 * validation or request message above the fields. onSaved runs only on success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompanyForm(
    model: AppViewModel,
    profile: CompanyProfile,
    creating: Boolean,
    onCancel: () -> Unit,
    onSaved: () -> Unit,
) {
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    var address by remember(profile.id) { mutableStateOf(profile.address) }
    var state by remember(profile.id) { mutableStateOf(profile.state) }
    var stateCode by remember(profile.id) { mutableStateOf(profile.stateCode) }
    var gstin by remember(profile.id) { mutableStateOf(profile.gstin) }
    var pan by remember(profile.id) { mutableStateOf(profile.pan) }
    var email by remember(profile.id) { mutableStateOf(profile.email) }
    var phone by remember(profile.id) { mutableStateOf(profile.phone) }
    // Blank dates get the April 1 default only for a new company; an existing one stays blank. For
    // example, opening the form in January 2026 fills in "2025-04-01".
    var fyStart by remember(profile.id) { mutableStateOf(profile.fyStart.ifBlank { if (creating) fyDefault() else "" }) }
    var booksFrom by remember(profile.id) { mutableStateOf(profile.booksFrom.ifBlank { if (creating) fyDefault() else "" }) }

    // Not keyed on the profile; only this form's own dialog toggles it.
    var pickingState by remember { mutableStateOf(false) }
    // True from the moment a request is sent until its callback runs.
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // Choosing an option and dismissing both clear the flag. Choosing sets state to the option's
    // label and leaves the stateCode field as typed.
    if (pickingState) {
        PickerDialog(
            "Choose a state",
            gstStateOptions(state),
            { opt ->
                state = opt.label
                pickingState = false
            },
            { pickingState = false },
        )
    }

    // GSTIN keeps only letters and digits, upper-cased.
    fun cleanGstin(): String = gstin.filter { it.isLetterOrDigit() }.uppercase()
    // Steps run in order: the busy guard, the name check, marking busy, building the profile, then
    // the request. A blank name returns before saving is set, so the user can fix it and retry.
    // For example, a name of "   " shows the message and sends nothing.
    fun save() {
        // A tap while the request runs would send it again.
        if (saving) return
        if (name.isBlank()) { saveError = "Give the company a name."; return }
        saving = true
        saveError = null
        // Keeps the original id, so an update targets the same company. Text fields are trimmed.
        // The GSTIN is cleaned, so "ab-12 cd" becomes "AB12CD". PAN is upper-cased. Both dates go
        // out exactly as typed, with no format check.
        val p = CompanyProfile(
            profile.id, name.trim(), address.trim(),
            state.trim(), stateCode.trim(),
            cleanGstin(), pan.trim().uppercase(), email.trim(),
            phone.trim(), fyStart, booksFrom, true,
        )
        // Shared by both requests. It always clears saving; a null error calls onSaved, and
        // anything else is shown while the typed values stay in place.
        val done: (String?) -> Unit = { err ->
            saving = false
            if (err == null) {
                onSaved()
            } else {
                saveError = err
            }
        }
        // createCompany's callback passes an extra first value, which is ignored here; only the
        // error decides the outcome.
        if (creating) model.createCompany(p) { _, err -> done(err) } else model.updateCompany(p, done)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (creating) "New company" else "Edit") },
                navigationIcon = { IconButton(onClick = { onCancel() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(if (creating) "Create" else "Save") },
                icon = {
                    if (saving) {
                        // Shows while a request runs. The FAB stays tappable, but save() returns
                        // early.
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimaryContainer)
                    } else {
                        Icon(Icons.Rounded.Check, contentDescription = null)
                    }
                },
                onClick = { save() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cleared at the start of the next save that passes the name check.
            saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Company name") }, singleLine = true)
            OutlinedTextField(value = address, onValueChange = { address = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Address") }, minLines = 2)

            // State comes from a picker rather than being typed.
            OutlinedButton(onClick = { pickingState = true }, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) lets the label take the button's width. When no state is set, the
                // prompt shows instead.
                Text(state.ifBlank { "Choose a state…" }, modifier = Modifier.weight(1f))
            }
            // The number keyboard is only a hint; any text is kept and is trimmed on save.
            OutlinedTextField(value = stateCode, onValueChange = { stateCode = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("State code") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

            // The field holds the raw input; cleaning happens only when the profile is built.
            OutlinedTextField(value = gstin, onValueChange = { gstin = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("GSTIN") }, singleLine = true)
            OutlinedTextField(value = pan, onValueChange = { pan = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("PAN") }, singleLine = true)

            // Financial year start and the date the books begin, side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both dates are free text, and the placeholder only shows while a field is empty.
                // weight(1f) on each splits the row evenly.
                OutlinedTextField(value = fyStart, onValueChange = { fyStart = it }, modifier = Modifier.weight(1f),
                    label = { Text("Financial year from") }, placeholder = { Text("2026-04-01") }, singleLine = true)
                OutlinedTextField(value = booksFrom, onValueChange = { booksFrom = it }, modifier = Modifier.weight(1f),
                    label = { Text("Books from") }, placeholder = { Text("2026-04-01") }, singleLine = true)
            }
            OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))

            // This form leaves a blank state blank when saving; it fills nothing in from the
            // GSTIN.
            Text(
                "Leave the state blank and the GSTIN decides it — the same way the website fills it in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clears the room the FAB needs, so the last field never sits under it.
            Spacer(Modifier.height(72.dp))
        }
    }
}

/**
 * Lists the owner and members from model.team. When team.canManage is true, it also offers role
 * changes, removal and invites. Each action calls the view model with this company's id and a
 * callback that writes note and, on success, reloads the team. The role, removal and password
 * dialogs each show while their nullable state is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamScreen(model: AppViewModel, company: Company, onBack: () -> Unit) {
    // Draws whatever the shared team flow holds; the effect below asks for this company's team.
    val state by model.team.collectAsState()

    var email by remember { mutableStateOf("") }
    // Defaults to "editor". It must equal a ROLES key for a check mark to show.
    var role by remember { mutableStateOf("editor") }
    var inviting by remember { mutableStateOf(false) }
    // Holds the password returned for a newly created account. While non-null, a dialog shows
    // until Done or dismissal.
    var generated by remember { mutableStateOf<String?>(null) }
    // One status line shared by every action; each result replaces the last.
    var note by remember { mutableStateOf<String?>(null) }

    // The member whose role dialog is open.
    var changingRole by remember { mutableStateOf<TeamMember?>(null) }
    // The member awaiting removal confirmation.
    var removing by remember { mutableStateOf<TeamMember?>(null) }

    // Keyed on company.id, so opening another company's team loads again.
    LaunchedEffect(company.id) { model.loadTeam(company.id) }

    // Each role in the picker carries a line saying what it allows.
    changingRole?.let { member ->
        PickerDialog(
            "Role for ${member.name.ifBlank { member.email }}",
            ROLES.map { (r, desc) -> PickOption(0, r, desc) },
            { opt ->
                val m = changingRole ?: return@PickerDialog
                // The member is captured first, then the dialog closes before the request starts,
                // so it does not stay open while waiting.
                changingRole = null
                // Options carry the role key as their label, so picking "viewer" sends "viewer".
                model.setMemberRole(company.id, m.userId, opt.label) { err ->
                    note = err ?: "Role updated."
                    if (err == null) model.loadTeam(company.id)
                }
            },
            { changingRole = null },
        )
    }

    // Dismissing or pressing Cancel clears removing without calling the model.
    removing?.let { member ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove ${member.name.ifBlank { member.email }}?") },
            text = { Text("They lose access to ${company.name}. Their work on the books stays where it is.") },
            confirmButton = {
                TextButton(onClick = {
                    val m = removing ?: return@TextButton
                    removing = null
                    model.removeMember(company.id, m.userId) { err ->
                        note = err ?: "${m.email} removed."
                        // Reloads only on success. The note names the email of the captured
                        // member.
                        if (err == null) model.loadTeam(company.id)
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Team") },
            navigationIcon = { IconButton(onClick = { onBack() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } }) },
    ) { padding ->
        val s = state
        val mod = Modifier.fillMaxSize().padding(padding)
        when {
            // Same precedence as the companies list: a first load shows the spinner, then errors,
            // then content.
            s.loading && s.data == null -> LoadingView(mod)
            s.error != null -> ErrorView(s.error ?: "", mod) { model.loadTeam(company.id) }
            else -> {
                // With no data, no load running and no error, the Scaffold body stays empty.
                val team = s.data ?: return@Scaffold
                Column(
                    modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(company.name, style = MaterialTheme.typography.titleMedium)
                    note?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    // Composed inside the column, but it appears as a dialog over the screen,
                    // showing the password exactly as returned.
                    generated?.let {
                        AlertDialog(
                            onDismissRequest = { generated = null },
                            title = { Text("Generated password") },
                            text = { Text(it) },
                            confirmButton = { TextButton(onClick = { generated = null }) { Text("Done") } },
                        )
                    }

                    // Appears only when the team has an owner. canManage is false, so the row has
                    // no controls.
                    team.owner?.let { o ->
                        SectionHead("Owner")
                        TeamRow(name = o.name.ifBlank { o.email }, email = o.email, role = "Owner", canManage = false)
                    }

                    SectionHead("Members")
                    // Shown when there are no members; the forEach below then draws nothing.
                    if (team.members.isEmpty()) {
                        Text("Nobody else works on these books yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Each role's first letter is upper-cased for display, so "accountant" shows
                    // as "Accountant". The member itself goes to the dialogs.
                    team.members.forEach { m ->
                        TeamRow(
                            name = m.name.ifBlank { m.email },
                            email = m.email,
                            role = m.role.replaceFirstChar { it.uppercase() },
                            canManage = team.canManage,
                            onEdit = { changingRole = m },
                            onRemove = { removing = m },
                        )
                    }

                    // Invite controls show only to someone who can manage the team.
                    if (team.canManage) {
                        SectionHead("Invite someone")
                        OutlinedTextField(
                            value = email, onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // One button per ROLES entry in a single row. Each has weight(1f), so
                            // all six share the width equally.
                            ROLES.forEach { (r, _) ->
                                OutlinedButton(onClick = { role = r }, modifier = Modifier.weight(1f)) {
                                    // The check mark marks the role the next invite will use.
                                    val sel = if (role == r) "✓ " else ""
                                    Text("$sel${r.replaceFirstChar { it.uppercase() }}")
                                }
                            }
                        }
                        // A blank email stops with a note and sends nothing. Otherwise inviting
                        // disables the button until the callback runs.
                        OutlinedButton(
                            onClick = {
                                if (email.isBlank()) { note = "Enter an email address to invite."; return@OutlinedButton }
                                inviting = true
                                note = null
                                model.inviteMember(company.id, email.trim(), role) { m, err ->
                                    inviting = false
                                    // On error the typed email stays, so the invite can be
                                    // retried.
                                    if (err != null) note = err else {
                                        note = when {
                                            // The created flag picks the wording. If no member
                                            // comes back, the note falls back to the typed email,
                                            // which is still set at this point.
                                            m != null && m.created -> "Account created for ${m.email}."
                                            else -> "Invited ${m?.email ?: email}."
                                        }
                                        // A null or blank password leaves generated null, so no
                                        // dialog opens.
                                        generated = m?.password?.takeIf { it.isNotBlank() }
                                        // Cleared only after the note above has used it.
                                        email = ""
                                        model.loadTeam(company.id)
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !inviting,
                        ) { Text(if (inviting) "Inviting…" else "Invite") }
                        Text(
                            "An existing account joins this company straight away; a new one is created and its password shown once here.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(
                            "Only the company owner can manage who works on these books.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * A section title with top padding to separate it from the rows above.
 */
@Composable
private fun SectionHead(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * One person's row: the name, an optional email line, the role text and, when canManage is true,
 * edit and remove buttons. Both callbacks are optional; a button whose callback is null does
 * nothing when tapped.
 */
@Composable
private fun TeamRow(
    name: String,
    email: String,
    role: String,
    canManage: Boolean,
    onEdit: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name column take the free space and pushes the role and buttons
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyLarge)
                // The email only shows when it adds something beyond the name line.
                if (email.isNotBlank() && email != name) {
                    // A member with a blank name is shown by email as the name, so the email
                    // equals the name and this line is hidden.
                    Text(
                        email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(role, style = MaterialTheme.typography.bodyMedium)
            if (canManage) {
                IconButton(onClick = { onEdit?.invoke() }) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Change role")
                }
                TextButton(onClick = { onRemove?.invoke() }) { Text("Remove") }
            }
        }
        // Closes every row, the owner's included.
        HorizontalDivider()
    }
}

// The roles a member can be given, with what each may do.
internal val ROLES = listOf(
    "admin" to "Everything, including the team",
    "accountant" to "Books and reports",
    "cashier" to "Vouchers and receipts",
    "storekeeper" to "Stock and items",
    "editor" to "Enter and change vouchers",
    "viewer" to "Read only",
)
