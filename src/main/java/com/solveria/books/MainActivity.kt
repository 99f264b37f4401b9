package com.solveria.books

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.solveria.books.ui.theme.SolveriaTheme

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
