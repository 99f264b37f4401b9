// Stands in for the Solveria Books server's account API: sign-in, passwords, companies and their
// teams. Handlers of the replacement server, registered by installAccounts().
package com.solveria.books.server

import com.solveria.books.api.CompaniesResponse
import com.solveria.books.api.Company
import com.solveria.books.api.CompanyCreated
import com.solveria.books.api.CompanyProfile
import com.solveria.books.api.CompanyUpdated
import com.solveria.books.api.LoginRequest
import com.solveria.books.api.LoginResponse
import com.solveria.books.api.MemberInviteRequest
import com.solveria.books.api.MemberInvited
import com.solveria.books.api.MemberRemoved
import com.solveria.books.api.MemberRoleRequest
import com.solveria.books.api.MemberUpdated
import com.solveria.books.api.PasswordChanged
import com.solveria.books.api.PasswordRequest
import com.solveria.books.api.TeamMember
import com.solveria.books.api.TeamPerson
import com.solveria.books.api.TeamResponse
import com.solveria.books.api.User
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun BooksServer.installAccounts() {
    api("login") {
        val req = body<LoginRequest>()
        val u = store.userByEmail(req.email)?.takeIf { it.checks(req.password) } ?: fail(401, "Wrong email or password.")
        val t = store.issueToken(u.id)
        store.members.filter { it.userId == u.id }.forEach { it.lastLoginAt = nowStamp() }
        setSessionCookie(t.token)
        LoginResponse(t.token, Store.TOKEN_TTL, User(u.id, u.name, u.email))
    }

    api("logout") {
        user
        token?.let { store.tokens[it]?.revoked = true }
        buildJsonObject { put("ok", true) }
    }

    api("changePassword") {
        val req = body<PasswordRequest>()
        val u = user
        if (!u.checks(req.current)) bad("The current password is wrong.")
        if (req.password.isBlank()) bad("Enter a new password.")
        if (req.password != req.password2) bad("The new passwords don't match.")
        u.setPassword(req.password)
        PasswordChanged(true)
    }

    api("companies") {
        val u = user
        CompaniesResponse(
            User(u.id, u.name, u.email),
            store.members.filter { it.userId == u.id }.mapNotNull { m -> store.company(m.companyId)?.let { it.dto(m) } },
        )
    }

    api("company") {
        val (co, m) = companyFor(intParam("id"))
        co.profile(m.owner)
    }

    api("createCompany") {
        val u = user
        val p = body<CompanyProfile>()
        if (p.name.isBlank()) bad("Give the company a name.")
        val co = store.newCompany(p, u.id)
        CompanyCreated(true, co.dto(store.membership(u.id, co.id)!!))
    }

    api("updateCompany") {
        val p = body<CompanyProfile>()
        val (co, m) = companyFor(p.id)
        if (m.role !in MANAGERS) fail(403, "Only the owner or an admin can change the company.")
        if (p.name.isBlank()) bad("Give the company a name.")
        co.name = p.name.trim(); co.address = p.address
        co.gstin = p.gstin.trim().uppercase(); co.pan = p.pan.trim().uppercase()
        co.state = p.state.trim().ifEmpty { stateOfGstin(co.gstin) }
        co.stateCode = p.stateCode.trim().ifEmpty { stateCodeOf(co.state) }
        co.email = p.email; co.phone = p.phone
        if (p.fyStart.isNotBlank()) co.fyStart = p.fyStart.trim()
        co.booksFrom = p.booksFrom.trim()
        CompanyUpdated(true, co.id)
    }

    api("team") {
        val co = company
        val owner = store.user(co.ownerId)
        TeamResponse(
            co.id, role, role in MANAGERS,
            owner?.let { TeamPerson(it.id, it.name, it.email) },
            store.membersOf(co.id).filter { !it.owner }.mapNotNull { m ->
                store.user(m.userId)?.let { TeamMember(it.id, it.name, it.email, m.role, m.invitedAt, m.lastLoginAt) }
            },
        )
    }

    api("inviteMember") {
        manageTeam()
        val req = body<MemberInviteRequest>()
        val email = req.email.trim()
        if (email.isEmpty() || '@' !in email) bad("Enter an email address to invite.")
        val role = memberRole(req.role)
        var u = store.userByEmail(email)
        var password = ""
        if (u == null) {
            password = randomToken(5)
            u = store.addUser(email, email.substringBefore('@'), password)
        } else if (store.membership(u.id, company.id) != null) {
            bad("$email is already on the team.")
        }
        store.members += MemberRec(u.id, company.id, role)
        MemberInvited(true, u.email, password.isNotEmpty(), password)
    }

    api("setMemberRole") {
        manageTeam()
        val req = body<MemberRoleRequest>()
        val m = teamMember(req.member)
        if (m.owner) bad("The owner's role can't be changed.")
        m.role = memberRole(req.role)
        MemberUpdated(true)
    }

    api("removeMember") {
        manageTeam()
        val m = teamMember(intParam("member"))
        if (m.owner) bad("The owner can't be removed.")
        store.members -= m
        MemberRemoved(true)
    }
}

private val MANAGERS = setOf("owner", "admin")

private fun CompanyRec.dto(m: MemberRec) =
    Company(id, name, address, state, stateCode, gstin, pan, email, phone, fyStart, booksFrom, m.role, m.owner)

/** A company by id with the caller's membership: 404 when there is none, 403 when not a member. */
private fun Call.companyFor(id: Int): Pair<CompanyRec, MemberRec> {
    val u = user
    val co = store.company(id) ?: notFound("Company not found.")
    return co to (store.membership(u.id, co.id) ?: fail(403, "You are not a member of ${co.name}."))
}

private fun Call.manageTeam() {
    if (role !in MANAGERS) fail(403, "Only the owner or an admin can manage the team.")
}

private fun Call.teamMember(userId: Int) = store.membership(userId, company.id) ?: notFound("No such member.")

private fun memberRole(role: String): String {
    val r = role.trim().lowercase()
    if (r == "owner" || r !in ROLES) bad("Unknown role: $role")
    return r
}
