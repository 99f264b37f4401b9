/*
 * Drives the settings screen under Robolectric against the test server and checks each save
 * through the API afterwards. A temporary updates folder is made for each test instance and handed
 * to AppRule, so the update test can drop versioned APK files there; @After deletes it. Hand-overs
 * to other apps are read from the activity's shadow: started waits for the next started intent
 * while idling the main looper, and read maps a FileProvider uri back to its cache bytes. Fields
 * are found by label and scrolled into view before typing.
 */
package com.solveria.books.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen's jobs, the backup and app-update hand-overs, and the user guide. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Declared before app, because AppRule takes it as an argument and initialisers run in order.
     */
    private val updates: File = Files.createTempDirectory("updates").toFile()
    private val app = AppRule(updatesDir = updates)
    @get:Rule val chain: RuleChain = app.chain
    /**
     * Deletes the folder and every APK a test wrote, and runs after a failed test as well.
     */
    @After fun removeUpdates() { updates.deleteRecursively() }

    /**
     * A getter, so the compose rule's activity is read when used, after the rule has started it.
     */
    private val activity get() = app.compose.activity
    private fun click(text: String) = app.waitFor(text).performScrollTo().performClick()
    /**
     * performTextReplacement replaces the field's whole content, so reloaded values do not mix
     * with the new one; index picks among several fields with the same label.
     */
    private fun type(label: String, value: String, index: Int = 0) =
        app.compose.onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(value)
    /** The cache file behind one of the app's FileProvider uris (each cache-path is named as its folder). */
    private fun read(uri: Uri): ByteArray {
        assertEquals("com.solveria.books.fileprovider", uri.authority)
        // uri.path is joined onto cacheDir as it is, so a path like /exports/x reads
        // cacheDir/exports/x.
        return File(activity.cacheDir, uri.path!!).readBytes()
    }

    private fun openFromDrawer(item: String) {
        // Waits for the dashboard first, so the Menu button exists before it is tapped.
        app.waitFor("Sales this month", substring = true)
        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.waitFor(item).performClick()
    }

    private fun openSettings() {
        openFromDrawer("Settings")
        app.waitFor("Save company and invoice details")
    }

    /** Waits for the app to hand an activity over, and returns it. */
    private fun started(): Intent {
        // Inside the loop, peekNextStartedActivity leaves the intent queued; nextStartedActivity
        // at the end takes it.
        val shadow = shadowOf(activity)
        try {
            // The hand-over is posted to the main looper from the IO call's result, so run the looper while waiting.
            app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadow.peekNextStartedActivity() != null }
        } catch (e: ComposeTimeoutException) {
            // Prints the unmerged tree, so the failure shows texts that merged nodes would hide.
            throw AssertionError("Nothing was handed over from:\n" + app.compose.onRoot(useUnmergedTree = true).printToString(), e)
        }
        return shadow.nextStartedActivity
    }

    @Test fun savesProfileUpiBankTermsAndSeriesShowingARefusedSeriesMessage() {
        openSettings()
        type("Phone", "9820012345")
        type("UPI ID", "acme@upi")
        type("Bank", "State Bank")
        type("Terms", "Pay within 15 days.")
        click("Save company and invoice details")
        app.waitFor("Settings saved.")
        // The saved values are read back from the server, not from the screen.
        val s = app.t.api.settings()
        assertEquals("9820012345", s.company.phone)
        assertEquals("acme@upi", s.upi.vpa)
        assertEquals("State Bank", s.bank.name)
        assertEquals("Pay within 15 days.", s.terms)
        // The save reloads the settings, which resets the form: type into the reloaded one.
        app.waitLoaded { settings.value.loading }

        // The first series is SALES; no number is used yet, so the next must be above 0.
        type("Next number", "0")
        click("Save number series")
        // The refusal is matched only by its end, as a substring.
        app.waitFor("must be above 0, the last one used.", substring = true)
        type("Prefix", "AC/")
        type("Next number", "50")
        click("Save number series")
        app.waitFor("Number series saved.")
        val sales = app.t.api.settings().series.first { it.type == "SALES" }
        // Prefix and next number are compared as a pair, so a failure shows both.
        assertEquals("AC/" to 50, sales.prefix to sales.next)
    }

    @Test fun changesPasswordAndTheLockFollowsTheSwitch() {
        openSettings()
        type("Current password", app.t.password)
        type("New password", "n3w-secret")
        type("New password again", "n3w-secret")
        click("Change password")
        app.waitFor("Password changed.")
        // A fresh login with the new password proves that the change reached the server.
        assertTrue(app.t.api.login(app.t.email, "n3w-secret").token.isNotBlank())

        // The lock switch is taken as the one toggleable node on screen; onNode fails if there are
        // none or several.
        val lock = app.compose.onNode(isToggleable()).performScrollTo()
        lock.performClick()
        // Polled for up to 5 seconds until the session's flag flips.
        app.compose.waitUntil(5_000) { app.t.session.biometricLock }
        lock.performClick()
        app.compose.waitUntil(5_000) { !app.t.session.biometricLock }
    }

    @Test fun uploadsThePickedLogoAndRemovesIt() {
        // A 4×4 RGB PNG encoded in memory; the server must later return exactly these bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The picker is the system's: it answers with a content uri served from the chosen file.
        val picked = File(activity.filesDir, "logo.png").apply { writeBytes(png) }
        val uri = Uri.parse("content://com.example.gallery/images/logo.png")
        // Every open of the uri gets a fresh stream on the file, so the app can read it more than
        // once.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { picked.inputStream() }
        openSettings()
        click("Upload logo")
        val shadow = shadowOf(activity)
        // The picker request is peeked, not removed, and answered with RESULT_OK and the uri as
        // data, as a picker would.
        val request = shadow.peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        app.waitFor("Logo saved.")
        assertArrayEquals(png, app.t.api.logo())

        click("Remove")
        app.waitFor("Logo removed.")
        app.waitFor("No logo yet.")
        // Once the logo is removed, the API gives null.
        assertNull(app.t.api.logo())
    }

    @Test fun backupIsSharedAsTheServersJson() {
        openSettings()
        click("Back up and share")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Both documents drop exported_at before comparing, so two backups taken at different
        // moments can still be equal.
        val json = { b: ByteArray -> JsonObject(Json.parseToJsonElement(b.decodeToString()).jsonObject - "exported_at") }
        // A second backup fetched from the API must match the shared file.
        assertEquals(json(app.t.api.backup().bytes), json(read(uri)))
    }

    @Test fun updateIsDownloadedAndVerifiedBeforeTheInstallerIsHandedIt() {
        val apk = "release 1.6".toByteArray()
        // Naming the file 1.6-7.apk is what makes the check offer version 1.6.
        File(updates, "1.6-7.apk").writeBytes(apk)
        openSettings()
        click("Check")
        app.waitFor("Version 1.6 is out")
        app.waitFor("Download and install").performClick()
        app.waitFor("Downloaded — finish the install on the next screen.")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // The installer must get exactly the bytes placed in the updates folder.
        assertArrayEquals(apk, read(view.data!!))

        // A download that doesn't match the published checksum is not handed to the installer.
        val next = File(updates, "1.7-8.apk").apply { writeBytes("release 1.7".toByteArray()) }
        click("Check")
        app.waitFor("Version 1.7 is out")
        // Rewriting the file after the check, before the download, makes the downloaded bytes
        // differ from what the check published.
        next.writeBytes("tampered".toByteArray())
        app.waitFor("Download and install").performClick()
        app.waitFor("Download failed — The download did not match the server's checksum.")
        // Nothing at all was started after the failed download.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun guideOpensFromTheDrawerWithItsSections() {
        openFromDrawer("User guide")
        app.waitFor("Signed in to Acme Traders", substring = true)
        app.waitFor("Trial balance, profit and loss, balance sheet", substring = true)
        // The section lies further down, so the scrollable container scrolls until a node with
        // that text is composed.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Move between the companies", substring = true))
        app.waitFor("Move between the companies", substring = true)
    }
}
