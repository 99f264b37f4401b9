/*
 * Exercises sign-in, companies, team membership and password change against a TestServer through
 * the app's ApiClient. Each call that should fail goes through refused, which requires an
 * ApiException with the given HTTP status and returns its message for checks on the text. The
 * session token on t.session decides who is calling, so tests that act as another user save and
 * restore it.
 */
package com.solveria.books.server

import com.solveria.books.api.ApiException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsApiTest {
    private val t = TestServer()
    private val api = t.api

    @After fun stop() = t.close()

    /**
     * runCatching catches the expected failure. A call that succeeds makes e null, and the first
     * assertion then fails with "got null".
     */
    private fun refused(status: Int, block: () -> Unit): String {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected ApiException, got $e", e is ApiException)
        assertEquals(status, (e as ApiException).status)
        return e.message!!
    }

    @Test
    fun signInChecksThePassword() {
        // signIn logs in as the test owner and leaves the token on the shared session, which the
        // later api calls then use.
        val r = t.signIn()
        assertTrue(r.token.isNotBlank())
        assertEquals("Owner", r.user.name)
        assertEquals("Owner", api.companies().user.name)
        // A wrong password gives 401 with a fixed message.
        assertEquals("Wrong email or password.", refused(401) { api.login(t.email, "nope") })
    }

    @Test
    fun companiesAreCreatedListedAndUpdated() {
        // The company's state and state code are filled in from the GSTIN, so "27…" gives
        // Maharashtra and "27".
        val id = t.signInWithCompany(gstin = "27AAPFU0939F1ZV")
        val listed = api.companies().companies.single()
        assertEquals(id, listed.id)
        assertEquals("owner", listed.role)
        assertTrue(listed.owner)
        val p = api.company(id)
        assertEquals("Maharashtra", p.state)
        assertEquals("27", p.stateCode)

        // The state and code are sent blank, so the server fills them in again from the new "29…"
        // GSTIN, giving Karnataka and "29".
        assertTrue(api.updateCompany(p.copy(name = "Acme Retail", gstin = "29AAPFU0939F1ZV", state = "", stateCode = "")).updated)
        val q = api.company(id)
        assertEquals("Acme Retail", q.name)
        assertEquals("Karnataka", q.state)
        assertEquals("29", q.stateCode)
        // The seeded chart carries the groups the screens filter on.
        val groups = t.server.store.company(id)!!.groups.map { it.name }
        assertTrue(groups.containsAll(listOf("Sundry Debtors", "Sundry Creditors", "Sales Accounts", "Purchase Accounts")))
    }

    @Test
    fun teamInviteRoleAndRemove() {
        val id = t.signInWithCompany()
        // The invite result carries the generated password, and the test later uses it to sign in
        // as the new member.
        val inv = api.inviteMember(id, "clerk@example.com", "accountant")
        assertTrue(inv.created)
        val member = api.team(id).members.single()
        assertEquals("accountant", member.role)
        assertTrue(api.setMemberRole(id, member.userId, "viewer").updated)
        assertEquals("viewer", api.team(id).members.single().role)
        // The owner can't be changed or removed.
        refused(400) { api.setMemberRole(id, t.owner.id, "viewer") }
        refused(400) { api.removeMember(id, t.owner.id) }

        // The new member signs in with the password given once; a viewer can't manage the team.
        val ownerToken = t.session.token
        t.signIn("clerk@example.com", inv.password)
        // The member was made a viewer, so canManage is false and inviting is refused with 403.
        assertFalse(api.team(id).canManage)
        refused(403) { api.inviteMember(id, "x@example.com", "editor") }

        t.session.token = ownerToken
        assertTrue(api.removeMember(id, member.userId).removed)
        assertTrue(api.team(id).members.isEmpty())
        // A company call without a company is refused.
        refused(409) { api.team(0) }
    }

    @Test
    fun passwordChangeChecksTheCurrentOne() {
        t.signIn()
        // The current password is checked first, and a wrong one gives 400 with this message.
        assertEquals("The current password is wrong.", refused(400) { api.changePassword("wrong", "newpass1", "newpass1") })
        // A confirmation that differs from the new password is also refused with 400.
        refused(400) { api.changePassword(t.password, "newpass1", "other") }
        assertTrue(api.changePassword(t.password, "newpass1", "newpass1").ok)
        // After the change the old password is refused with 401, and the new one signs in.
        refused(401) { api.login(t.email, t.password) }
        t.signIn(password = "newpass1")
    }
}
