package ru.obtelin.todobichi

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val Navy = Color(0xFF123E72)
internal val Ink = Color(0xFF173550)
internal val Teal = Color(0xFF158CA1)
private val Pale = Color(0xFFF1F8FA)
private val Line = Color(0xFFDCE9EE)

@Composable
fun TodoApp() {
    val context = LocalContext.current
    // Built once per composition and given the application context, so it does not hold on to the
    // activity.
    val api = remember { AppApi(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than plain delegates so the upload and refresh
    // helpers can write them from outside this function.
    val screenState = remember { mutableStateOf("scan") }
    var screen by screenState
    val jobsState = remember { mutableStateOf<List<ScanJob>>(emptyList()) }
    val jobs by jobsState
    val selectedState = remember { mutableStateOf<ScanJob?>(null) }
    var selected by selectedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // TakePicture reports only success, so the target URI is remembered here for its callback to
    // upload.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload(scope, busyState, messageState, api, context, selectedState, screenState, jobsState, uri)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cameraUri?.let {
            upload(scope, busyState, messageState, api, context, selectedState, screenState, jobsState, it)
        }
    }

    // Keyed on screen, so the list reloads every time history is opened.
    LaunchedEffect(screen) { if (screen == "history") refresh(scope, api, jobsState, messageState) }
    // Keyed on id and status: after a change such as queued to processing, the loop exits and the
    // effect restarts for the new status, polling until done or failed.
    LaunchedEffect(selected?.id, selected?.status) {
        val job = selected ?: return@LaunchedEffect
        if (job.status != "queued" && job.status != "processing") return@LaunchedEffect
        // Poll the server until the job leaves its current status.
        while (true) {
            // Waits before each request, so the first check comes 2.5 s after the job is selected.
            delay(2500)
            try {
                val fresh = api.get(job.id)
                if (fresh.status != job.status) {
                    selected = fresh
                    if (fresh.status == "done" || fresh.status == "failed") refresh(scope, api, jobsState, messageState)
                    break
                }
            } catch (e: Exception) {
                // Any error stops polling. The fallback text is used when the exception carries no
                // message.
                message = e.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442"
                break
            }
        }
    }

    // Back from detail always returns to scan, not history.
    Scaffold(topBar = { AppHeader(screen == "detail") { screen = "scan" } }, bottomBar = {
        if (screen != "detail") NavigationBar(containerColor = Color.White) { NavRow(screen) { screen = it } }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(Color.White)) {
            message?.let { Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF0ED)) { Text(it, Modifier.padding(14.dp), color = Navy) } }
            when (screen) {
                "scan" -> ScanScreen(busy, { gallery.launch("image/*") }) {
                    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                    val file = File.createTempFile("page-", ".jpg", dir)
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws.
                    cameraUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                    camera.launch(cameraUri!!)
                }
                "history" -> HistoryScreen(jobs, { refresh(scope, api, jobsState, messageState) }) {
                    selected = it
                    screen = "detail"
                }
                "detail" -> selected?.let { job ->
                    DetailScreen(job, { busy = true; scope.launch { poll(api, job.id, scope, jobs, { selected = job },
                        { selected = it }, { message = it }) { busy = it } } }, busy) {
                        api.deliver(job.id, null, null)
                    }
                }
            }
        }
    }
}
