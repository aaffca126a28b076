/*
 * Drives the app through MainActivity under Robolectric against a local RecognitionServer, with
 * each test playing a user's taps and the system's activity results. Launching stores the
 * activity, and the pick, photo and share checks then read and answer its started intents through
 * shadowOf. Tests that need a finished job go through openPage, which waits while repeated job
 * fetches move it from queued to processing to its final state. Server-side checks go through
 * AppApi with the same context, so they use the app's device token and see only that device's
 * jobs.
 */
package ru.obtelin.todobichi

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RecognitionServer

/** The app's jobs, started from MainActivity as a user starts them, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own server on a free port.
     * The property is set here, before anything is launched, so an override made by one test does
     * not carry into the next.
     */
    private val server = RecognitionServer().also { System.setProperty("api.base.url", it.url) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var activity: Activity
    private val texts = mapOf("todo" to "ᠲᠣᠳᠣ", "latin" to "todo bicig", "kalmyk" to "тодо бичг")

    // Robolectric gives each test a new data folder, while FileProvider keeps the roots it found in a
    // static cache for the life of the process.
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After fun stopServer() = server.stop()

    // Starts the app as the launcher does, from the manifest's launcher intent.
    private fun launch() {
        // onActivity fills the lateinit activity, so launch must run before pick or any other
        // shadowOf(activity) call.
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).onActivity { activity = it }
    }

    // A 1×1 PNG carrying the page's text in tEXt chunks, as the stand-in's recognition reads it.
    private fun png(texts: Map<String, String>): ByteArray {
        // Each chunk is a 4-byte length, a 4-byte type, the data and a CRC32 over type plus data,
        // so its size is 12 + data.size; an empty IEND is 12 bytes.
        fun chunk(type: String, data: ByteArray) = ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data)
            .putInt(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()).array()
        // DeflaterOutputStream with its default Deflater writes a zlib stream, which is the form
        // IDAT data takes.
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(ByteArray(4)) } }.toByteArray()
        // The tEXt chunks sit between IHDR and IDAT. Each one is the key, a zero byte, then the
        // text as UTF-8, which is how RecognitionServer.pageText splits and decodes it.
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(2).array()) +
            texts.map { (key, text) -> chunk("tEXt", key.toByteArray() + 0 + text.toByteArray()) }.fold(ByteArray(0), ByteArray::plus) +
            chunk("IDAT", pixels) + chunk("IEND", ByteArray(0))
    }

    // A file under cacheDir/camera, offered through the app's FileProvider as a picker would offer it.
    private fun page(name: String, bytes: ByteArray): Uri {
        // FileProvider gives a URI only for files under one of its configured roots, so the file
        // goes under cacheDir/camera, which is where the photo URIs in
        // photoIsSavedUnderCacheCameraAndUploaded point.
        val file = File(context.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(context, "ru.obtelin.todobichi.provider", file)
    }

    private fun pick(uri: Uri?, result: Int = Activity.RESULT_OK) {
        compose.onNodeWithText("Выбрать из галереи").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.intent.action to request.intent.type)
        shadowOf(activity).receiveResult(request.intent, result, Intent().setData(uri))
    }

    // Waits for the text, moving the app's clock on while it is not there, so that polling goes on.
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15000) {
        // A miss moves the compose clock on by 100 ms, which lets the app's timed polling run.
        // Substring matching serves partial labels such as "· Готово" or a server address inside
        // an error.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty().also { if (!it) compose.mainClock.advanceTimeBy(100) }
    }

    // Uploads a page from the gallery and follows its detail by polling until it has ended.
    private fun openPage(name: String, bytes: ByteArray) {
        launch()
        pick(page(name, bytes))
        // The server returns a new job as queued and moves it one step on each fetch by id, so
        // these waits follow queued, processing and then the final state in turn.
        waitForText("Ожидает обработки…")
        waitForText("Распознаём рукопись…")
        waitForText("Удалить страницу")
    }

    /**
     * The server lists only jobs whose token matches the request's X-Device-Token, so this sees
     * the jobs of the app's current token.
     */
    private fun serverJobs() = runBlocking { AppApi(context).list() }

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

    @Test
    fun galleryPageIsUploadedAndFollowedToItsThreeTexts() {
        openPage("page.png", png(texts))
        compose.onNodeWithText("page.png").assertIsDisplayed()
        compose.onNodeWithText("Результат распознавания").assertIsDisplayed()
        compose.onNodeWithText("Латиница").performClick()
        compose.onNodeWithText("todo bicig").assertIsDisplayed()
        compose.onNodeWithText("Кириллица").performClick()
        compose.onNodeWithText("тодо бичг").assertIsDisplayed()
    }

    @Test
    fun photoIsSavedUnderCacheCameraAndUploaded() {
        launch()
        compose.onNodeWithText("Сделать фото").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(uri.toString(), uri.toString().startsWith("content://ru.obtelin.todobichi.provider/camera/page-"))
        // The test writes the image into the EXTRA_OUTPUT URI itself, doing what a camera app
        // would, before returning RESULT_OK with no data.
        context.contentResolver.openOutputStream(uri)!!.use { it.write(png(emptyMap())) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitForText("Ожидает обработки…")
        // The uploaded filename must be the last segment of the camera URI, for example page-….
        assertEquals(uri.lastPathSegment, serverJobs().single().filename)
    }

    @Test
    fun cancelledPickAndPhotoDoNothing() {
        launch()
        pick(null, Activity.RESULT_CANCELED)
        compose.onNodeWithText("Сделать фото").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("Сделать фото").assertIsDisplayed()
        assertEquals(0, serverJobs().size)
    }

    @Test
    fun imageOver25MbIsRefused() {
        launch()
        // 25 × 1024 × 1024 + 1 is 26,214,401 bytes, one byte over the limit. The refusal happens
        // before any upload, so the server holds no job.
        pick(page("huge.png", ByteArray(25 * 1024 * 1024 + 1)))
        waitForText("Изображение больше 25 МБ")
        compose.onNodeWithText("Сделать фото").assertIsDisplayed()
        assertEquals(0, serverJobs().size)
    }

    @Test
    fun nonImageUploadEndsFailedWithItsError() {
        // These bytes fail the server's PNG and JPEG header checks, so the second fetch ends the
        // job as failed with that error text.
        openPage("notes.txt", "not a page".toByteArray())
        compose.onNodeWithText("Файл не является изображением PNG или JPEG").assertIsDisplayed()
        // A job that succeeded comes with "error": null, which is no error.
        assertNull(ScanJob.parse(JSONObject("""{"id":"1","status":"done","error":null,"image_url":"/i"}""")).error)
    }

    @Test
    fun pageWithoutTextSaysSo() {
        // The first three bytes pass the server's JPEG check, and pageText runs only for PNG, so
        // the job ends done with no full_text.
        openPage("blank.jpg", byteArrayOf(-1, -40, -1, -32, 0, 16))
        compose.onNodeWithText("Текст на странице не обнаружен").assertIsDisplayed()
    }

    @Test
    fun detailShowsThePageImage() {
        openPage("page.png", png(texts))
        compose.waitUntil(15000) { compose.onAllNodesWithContentDescription("Исходное изображение рукописи").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun historyListsRefreshesAndOpensJobs() {
        launch()
        compose.onNodeWithText("История").performClick()
        waitForText("Здесь будут задачи после первого сохранения распознавания.")
        // This creates the job outside the UI with the app's own context and token, so the list
        // shows it only after Обновить.
        val job = runBlocking { AppApi(context).create(context.contentResolver, page("first.png", png(texts))) }
        compose.onNodeWithText("Обновить").performClick()
        waitForText("first.png")
        val date = OffsetDateTime.parse(job.createdAt).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        // The job is still queued because only a fetch by id moves a job forward, and listing does
        // not.
        compose.onNodeWithText("$date · В очереди").assertIsDisplayed()
        compose.onNodeWithText("first.png").performClick()
        compose.onNodeWithText("СТРАНИЦА РУКОПИСИ").assertIsDisplayed()
    }

    @Test
    fun failedHistoryLoadKeepsTheListAndShowsWhy() {
        runBlocking { AppApi(context).create(context.contentResolver, page("first.png", png(texts))) }
        launch()
        compose.onNodeWithText("История").performClick()
        waitForText("first.png")
        // Once stopped, the server refuses the refresh. The error text, matched on its address,
        // must appear while the entry loaded earlier stays on screen.
        server.stop()
        compose.onNodeWithText("Обновить").performClick()
        waitForText("127.0.0.1", substring = true)
        compose.onNodeWithText("first.png").assertIsDisplayed()
    }

    @Test
    fun switchGoesToCyrillicThenLatin() {
        openPage("page.png", png(texts))
        // The first press must show Cyrillic and the second Latin, starting from the default tab.
        compose.onNodeWithText("Л↔К").performScrollTo().performClick()
        compose.onNodeWithText("тодо бичг").assertIsDisplayed()
        compose.onNodeWithText("Л↔К").performScrollTo().performClick()
        compose.onNodeWithText("todo bicig").assertIsDisplayed()
    }

    @Test
    fun copyPutsTheShownTextOnTheClipboardUnderItsTab() {
        openPage("page.png", png(texts))
        compose.onNodeWithText("Латиница").performClick()
        compose.onNodeWithText("Копировать").performScrollTo().performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip's label is the name of the tab whose text was copied.
        assertEquals("Латиница" to "todo bicig", clip.description.label to clip.getItemAt(0).text)
    }

    @Test
    fun shareSendsTheShownTextThroughTheChooser() {
        openPage("page.png", png(texts))
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "ᠲᠣᠳᠣ"), listOf(chooser.action, send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun deleteRemovesThePageFromServerAndHistory() {
        openPage("page.png", png(texts))
        // Opened again from the history once that has reloaded, so no earlier reload lands after the delete.
        compose.onNodeWithText("← Назад").performClick()
        compose.onNodeWithText("История").performClick()
        // Waiting for the reloaded list to show the job as done means the later delete is the last
        // request to touch it.
        waitForText("· Готово", substring = true)
        compose.onNodeWithText("page.png").performClick()
        compose.onNodeWithText("Удалить страницу").performScrollTo().performClick()
        waitForText("Здесь будут задачи после первого сохранения распознавания.")
        assertEquals(0, serverJobs().size)
    }

    @Test
    fun backLeavesTheDetailForTheScanScreen() {
        openPage("page.png", png(texts))
        compose.onNodeWithText("← Назад").performClick()
        compose.onNodeWithText("Сделать фото").assertIsDisplayed()
    }

    @Test
    fun deviceTokenIsKeptAndKeepsDevicesApart() {
        runBlocking { AppApi(context).create(context.contentResolver, page("first.png", png(texts))) }
        val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        val token = preferences.getString("token", null)!!
        // The token is 64 lowercase hex characters kept under "token" in the "device" preferences.
        assertTrue(token, token.matches(Regex("[0-9a-f]{64}")))
        assertEquals("first.png", serverJobs().single().filename)
        assertEquals(token, preferences.getString("token", null))
        preferences.edit().clear().commit()
        // Clearing the preferences makes the next call create a fresh token, and no jobs are
        // stored under it. That is why the inequality check comes after this list call.
        assertEquals(0, serverJobs().size)
        assertNotEquals(token, preferences.getString("token", null))
    }

    @Test
    fun serverDetailShowsWhenDeletingAPageThatIsGone() {
        openPage("page.png", png(texts))
        // The job is deleted behind the open detail, so the app's own delete gets the server's 404
        // and must show its detail text.
        runBlocking { AppApi(context).delete(serverJobs().single().id) }
        compose.onNodeWithText("Удалить страницу").performScrollTo().performClick()
        waitForText("Задача не найдена")
        compose.onNodeWithText("← Назад").assertIsDisplayed()
    }

    @Test
    fun errorWithoutDetailShowsTheStatusCode() {
        // Requests now go under a prefix the server has no context for, so the JDK server answers
        // 404 without the JSON detail that handle writes, and the app must fall back to showing
        // the status code.
        System.setProperty("api.base.url", server.url + "/elsewhere")
        launch()
        compose.onNodeWithText("История").performClick()
        waitForText("Ошибка сервера: 404")
    }
}
