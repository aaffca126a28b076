package ru.obtelin.todobichi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Single entry point; the whole UI is the composable tree.
 */
class MainActivity : ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { RukovitelyTheme { TodobichiApp() } } } }
