package ru.obtelin.todobichi

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RecognitionServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppTest {
    companion object {
        val server = RecognitionServer().also { System.setProperty("api.base.url", it.url) }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: Activity

    // Starts the app as the launcher does, from the manifest's launcher intent.
    private fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).onActivity { activity = it }
    }

    @Test
    fun startShowsScanScreenAndNavigationSwitches() {
        launch()
        compose.onNodeWithText("ТОДО БИЧИГ").assertIsDisplayed()
        compose.onNodeWithText("Сделать фото").assertIsDisplayed()
        compose.onNodeWithText("Выбрать из галереи").assertIsDisplayed()
        compose.onNodeWithText("История").performClick()
        compose.onNodeWithText("Мои страницы").assertIsDisplayed()
        compose.onNodeWithText("Сканировать").performClick()
        compose.onNodeWithText("Сделать фото").assertIsDisplayed()
    }
}
