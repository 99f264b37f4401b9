// Stands in for a device: the "start" command. It starts the replacement server on a loopback port, points the
// app's server setting at it, then starts MainActivity under Robolectric and prints the text of the first screen.
package com.solveria.books.server

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.solveria.books.MainActivity
import com.solveria.books.api.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** mvn -q -DskipTests test-compile exec:exec@start */
fun main() {
    System.setProperty("start", "1")
    val r = JUnitCore().run(Launch::class.java)
    r.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
open class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the server (one user, owner@example.com / secret123) and the app; returns the first screen's texts. */
    fun firstScreen(): List<String> {
        val server = BooksServer()
        server.store.addUser("owner@example.com", "Owner", "secret123")
        try {
            FakeAndroidKeyStore.install()
            Session(RuntimeEnvironment.getApplication()).baseUrl = server.baseUrl
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                val text = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
                return compose.onAllNodes(text, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            }
        } finally {
            server.stop()
        }
    }

    @Test fun run() {
        if (System.getProperty("start") == null) return
        println(firstScreen().joinToString("\n"))
    }
}
